/*
 * Keeps the app's settings in the SharedPreferences file named "config", one key per setting, with
 * a getter and setter for each. Callers share one object through getInstance, which builds it
 * under a lock on first use. Each setter commits at once, so a getter called next sees the new
 * value. A getter returns a fixed default when its key was never written.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppConfig {
    /**
     * Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
     */
    private SharedPreferences prefs;

    /**
     * Set by the first getInstance call and kept for the life of the process, so the context from
     * that first call is the one it keeps. The public constructor makes separate objects over the
     * same file.
     */
    private static AppConfig instance;
    /**
     * Makes the null check and the creation in getInstance a single step, so two threads can't
     * each build an instance.
     */
    private static Lock lock = new ReentrantLock();

    /**
     * Held only in memory on this object and never written to the preferences, so it starts as
     * false in each new process.
     */
    public boolean loggingEnabled;

    public AppConfig(Context context) {
        prefs = context.getSharedPreferences("config", 0);
    }

    public static AppConfig getInstance(Context context) {
        lock.lock();

        if (instance == null) {
            instance = new AppConfig(context);
        }

        lock.unlock();

        return instance;
    }

    public int getMapType() {
        return prefs.getInt("mapType", 0);
    }

    public void setMapType(int mapType) {
        // commit() writes synchronously before it returns; its boolean result is ignored here and
        // in every setter below.
        prefs.edit().putInt("mapType", mapType).commit();
    }

    public int getUserId() {
        return prefs.getInt("userId", 0);
    }
    
    public void setUserId(int userId) {
        prefs.edit().putInt("userId", userId).commit();
    }

    public String getUserName() {
        return prefs.getString("userName", "");
    }
    
    public void setUserName(String userName) {
        prefs.edit().putString("userName", userName).commit();
    }
    
    public String getTimeZone() {
        return prefs.getString("timeZone", "");
    }
    
    public void setTimeZone(String timeZone) {
        prefs.edit().putString("timeZone", timeZone).commit();
    }

    public int getSelectedDevice() {
        return prefs.getInt("selectedDevice", 0);
    }

    public void setSelectedDevice(int deviceId) {
        prefs.edit().putInt("selectedDevice", deviceId).commit();
    }

    public String getSelectedDeviceName() {
        return prefs.getString("selectedDeviceName", "");
    }

    public void setSelectedDeviceName(String deviceName) {
        prefs.edit().putString("selectedDeviceName", deviceName).commit();
    }
    
    public int getSelectedDeviceModel() {
        // This key starts with a capital S, unlike selectedDevice. Keys are case-sensitive, so the
        // getter and setter must keep the same spelling.
        return prefs.getInt("SelectedDeviceModel", 0);
    }
    
    public void setSelectedDeviceModel(int model) {
        prefs.edit().putInt("SelectedDeviceModel", model).commit();
    }

    public String getSelectedDeviceSn() {
        return prefs.getString("selectedDeviceSN", "");
    }

    public void setSelectedDeviceSn(String selectedDeviceSN) {
        prefs.edit().putString("selectedDeviceSN", selectedDeviceSN).commit();
    }
    
    public String getSelectedModelName() {
        return prefs.getString("SelectedModelName", "");
    }

    public void setSelectedModelName(String selectedModelName) {
        prefs.edit().putString("SelectedModelName", selectedModelName).commit();
    }
    
    public String getUserPass() {
        return prefs.getString("userPass", "");
    }

    public void setUserPass(String userPass) {
        prefs.edit().putString("userPass", userPass).commit();
    }

    public void setCommand(String command) {
        prefs.edit().putString("command", command).commit();
    }
    
    public boolean isLoginRemember() {
        return prefs.getBoolean("loginRemember", false);
    }

    public void setLoginRemember(boolean loginRemember) {
        prefs.edit().putBoolean("loginRemember", loginRemember).commit();
    }
    
    public int getLoginType() {
        // Defaults to 1, not 0, when no login type has been stored.
        return prefs.getInt("loginType", 1);
    }

    public void setLoginType(int loginType) {
        prefs.edit().putInt("loginType", loginType).commit();
    }
       
    public String getAlarmSet() {
        // Returns the string "0000" when unset, not an empty string; getDeviceListArray uses the
        // same default.
        return prefs.getString("alarmset", "0000");
    }

    public void setAlarmSet(String alarmsets) {
        prefs.edit().putString("alarmset", alarmsets).commit();
    }
    
    public String getDeviceListArray() {
        return prefs.getString("deviceListArray", "0000");
    }

    public void setDeviceListArray(String deviceListsArray) {
        prefs.edit().putString("deviceListArray", deviceListsArray).commit();
    }
    
    public String getPhoneNumber() {
        return prefs.getString("PhoneNumber", "");
    }

    public void setPhoneNumber(String phonenum) {
        prefs.edit().putString("PhoneNumber", phonenum).commit();
    }
    
    public boolean isAlarmAlert() {
        return prefs.getBoolean("AlarmAlert", false);
    }

    public void setAlarmAlert(boolean alarmAlert) {
        prefs.edit().putBoolean("AlarmAlert", alarmAlert).commit();
    }
    
    public boolean isAlertSound() {
        return prefs.getBoolean("AlertSound", false);
    }

    public void setAlertSound(boolean alertSound) {
        prefs.edit().putBoolean("AlertSound", alertSound).commit();
    }
    
    public boolean isAlertVibration() {
        return prefs.getBoolean("AlertVibration", false);
    }

    public void setAlertVibration(boolean alertVibration) {
        prefs.edit().putBoolean("AlertVibration", alertVibration).commit();
    }
    
    public void setVoiceShowDevice(int voiceShowDevice) {
        prefs.edit().putInt("VoiceShowDevice", voiceShowDevice).commit();
    }

    /**
     * The stored key is pre and key joined with no separator, so pre "ab" with key "c" names the
     * same entry as pre "a" with key "bc". An unset key reads as an empty string.
     */
    public String getPrefString(String pre, String key) {
        return prefs.getString(pre+key,"");
    }

    public void setPrefString(String pre, String key, String value) {
        prefs.edit().putString(pre+key, value).commit();
    }

}
