// Plain stand-in for the Baidu panorama SDK class com.baidu.lbsapi.BMapManager. The stand-ins need
// no key check, so init always succeeds and reports state 0 (granted) on the main thread.
package com.baidu.lbsapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BMapManager {
	public BMapManager(Context context) {
	}

	public boolean init(final MKGeneralListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onGetPermissionState(0);
			}
		});
		return true;
	}
}
