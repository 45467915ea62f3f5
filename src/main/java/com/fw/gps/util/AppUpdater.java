/*
 * Downloads an app package from a URL into a fixed file and hands it to the system installer.
 * startUpdate keeps the URL, shows a dialog with a progress bar and a cancel button, and starts a
 * worker thread that copies the response to disk in 1 KB chunks. The worker shares the progress
 * and cancelled fields with the UI side and reports through handler messages. The finish message
 * dismisses the dialog and launches the installer. Cancelling stops the loop after the current
 * chunk without sending the finish message, so no install follows.
 */
package com.fw.gps.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.fw.gps.hldw2.gpshome.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AppUpdater {
	private Thread downloadThread = null;
	private Dialog dialog;
	private ProgressBar progressBar;
	private Context context;
	private Resources resources;
	/**
	 * Set by the dialog's cancel button and read by the download loop once per chunk, so a cancel
	 * takes effect only after the chunk in flight.
	 */
	private Boolean cancelled = false; 

	private final String downloadDir;
	private final String apkPath;
	private final String logTag = "版本更新";
	/**
	 * Percent written by the worker and read by the handler. Messages carry only their type, so
	 * the bar shows whatever value is current when the message is handled.
	 */
	private int progress = 0;
	private final int msgProgress = 1;
	private final int msgFinish = 2;
	private String apkUrl;

	public AppUpdater(Context context) {
		this.context = context;
		resources = this.context.getResources();
		// From Android 7 the package stays in the app's own folder, where no other app can replace
		// it, and the installer reads it through a granted link; older installers take files only.
		downloadDir = Build.VERSION.SDK_INT < 24 ? "/sdcard/com.fw.gps.by/" : context.getFilesDir() + "/com.fw.gps.by/";
		apkPath = downloadDir + "Android.apk";
	}

	public void startUpdate(String apkUrl) {
		this.apkUrl = apkUrl;
		try {
			showProgressDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showProgressDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.soft_update);
			View view = LayoutInflater.from(context).inflate(R.layout.progress,
					null);
			progressBar = (ProgressBar) view.findViewById(R.id.updateProgress);
			builder.setView(view);
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							AppUpdater.this.dialog.dismiss();
							cancelled = true;
						}
					});
			dialog = builder.create();
			dialog.show();
			startDownload();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startDownload() {
		downloadThread = new Thread(downloadTask);
		downloadThread.start();
	}

	/**
	 * Created with no looper argument, so it runs on the thread that constructs the updater, which
	 * is where the dialog and install calls execute.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				switch (msg.what) {
				case msgProgress: {
					progressBar.setProgress(progress);
					break;
				}
				case msgFinish: {
					dialog.dismiss();
					installApk();
					break;
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	private Runnable downloadTask = new Runnable() {

		public void run() {
			URL url;
			try {
				url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				Log.e(logTag, "总字节数:" + length);
				InputStream is = conn.getInputStream();
				File dirFile = new File(downloadDir);
				if (!dirFile.exists()) {
					// mkdir creates only the last folder, so its parent must already exist.
					dirFile.mkdir();
				}

				File apkFile = new File(apkPath);
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				byte buf[] = new byte[1024];
				do {
					int numRead = is.read(buf);
					count += numRead;
					// Example: with a length of 2048 bytes, a first read of 1024 gives
					// 1024/2048*100 = 50.
					progress = (int) (((float) count / length) * 100);
					Log.e(logTag, "下载进度" + progress);
					handler.sendEmptyMessage(msgProgress);
					// End of stream is checked after the progress message is posted, so the last
					// update goes out before the finish message that triggers the install.
					if (numRead <= 0) {
						handler.sendEmptyMessage(msgFinish);
						break;
					}
					fos.write(buf, 0, numRead);
				} while (!cancelled);// 点击取消停止下载
				is.close();
				fos.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	};

	private void installApk() {
		try {
			File apkfile = new File(apkPath);
			// Without a downloaded file the method returns without telling the user.
			if (!apkfile.exists()) {
				return;
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Build.VERSION.SDK_INT < 24 ? Uri.parse("file://" + apkfile.toString())
					: FileProvider.getUriForFile(context, "com.fw.gps.hldw2.gpshome.update", apkfile),
					"application/vnd.android.package-archive");
			// Lets the installer open the content URI used from API 24 on.
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(i);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
