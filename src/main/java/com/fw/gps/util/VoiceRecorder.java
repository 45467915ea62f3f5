package com.fw.gps.util;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Every take is written to the same SendVoice.amr file, so each new take replaces the previous
 * one.
 */
public class VoiceRecorder {

	private MediaRecorder recorder;

	private String folderPath = Application.getAppContext().getFilesDir().getAbsolutePath() + "/TestRecord";

	private String fileName;

	private boolean recording = false;

	/**
	 * Must be called before each start(), because stop() releases the MediaRecorder.
	 */
	public void prepare() {
		File path = new File(folderPath);
		if (!path.exists()) {
			path.mkdir();
		}
		fileName = "SendVoice";
		recorder = new MediaRecorder();
		
		recorder.setOutputFile(folderPath + "/" + fileName + ".amr");
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

	}

	public String getFileName() {
		return fileName + ".amr";
	}

	public void start() {
		if (!recording) {
			try {
				recorder.prepare();
				recorder.start();
				// Set only when prepare and start succeed: stop() has a take to stop, and a
				// failed recorder is released here instead.
				recording = true;
			} catch (RuntimeException e) {
				e.printStackTrace();
				recorder.release();
			} catch (IOException e) {

				e.printStackTrace();
				recorder.release();
			}
		}
	}

	public synchronized void stop() {
		if (recording) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// a take stopped before any audio came in has no data; it is still released
				e.printStackTrace();
			}
			recorder.release();
			recording = false;
		}
	}
	
	public void deleteFile(){
		File file = new File(folderPath + "/" + fileName + ".amr");
		if (file.exists()) {
			file.delete();
			
		}
	}

	/**
	 * Returns 0 when not recording. Otherwise it is the peak since the previous call. It and stop()
	 * hold the lock, so the timer thread never reads a recorder that stop() has released.
	 */
	public synchronized double getAmplitude() {
		if (!recording) {
			return 0;
		}
		return recorder.getMaxAmplitude();
	}
}
