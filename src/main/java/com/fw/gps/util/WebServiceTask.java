/*
 * Runs one SOAP call on a worker thread and passes the string result to registered listeners. The
 * constructor names the method, and its message decides whether a loading dialog appears. call or
 * callWithDirectResult adds the parameters plus the key and starts the worker. The handlers are
 * field initializers, so they run on the thread that builds the task. The worker prepares its own
 * looper, posts the dialog, waits for invokeSoap, then notifies either through resultHandler or
 * directly on itself. A failed call reaches listeners as a null result.
 */
package com.fw.gps.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.hldw2.gpshome.R;

import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebServiceTask {

	public interface OnResultListener extends EventListener {
		void onResult(String methodName, int requestId, String result);
	};

	/**
	 * When true, listeners run on the worker thread instead of the constructing thread.
	 */
	private boolean notifyDirectly;
	private String apiKey = "YOUR_API_KEY";
	private String methodName;
	private SoapObject request;
	private SoapSerializationEnvelope envelope;
	private Context context;
	/**
	 * Written by the worker before resultHandler is posted, then read by that handler.
	 */
	private String result = null;
	private Thread thread = null;
	private int requestId;
	/**
	 * A serviceUrl system property overrides this default endpoint.
	 */
	private String serviceUrl = System.getProperty("serviceUrl", "http://api.tracker.example/openapiv3.asmx");
	private String message;
	private Dialog progressDialog;
	private Vector<OnResultListener> listeners = new Vector<OnResultListener>();
	private Lock listenerLock = new ReentrantLock();

	public void addListener(OnResultListener listener) {
		listenerLock.lock();
		try {
			listeners.addElement(listener);
		} finally {
			listenerLock.unlock();
		}
	}

	/**
	 * An exception from one listener is caught outside the loop, so the listeners after it are
	 * skipped.
	 */
	public void notifyListeners(String methodName, int requestId, String result) {
		try {
			Enumeration<OnResultListener> listenerEnum = listeners.elements();
			while (listenerEnum.hasMoreElements()) {
				OnResultListener listener = listenerEnum
						.nextElement();
				listener.onResult(methodName, requestId, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Runnable requestTask = new Runnable() {
		public void run() {
			Looper.prepare();
			// A null message means no dialog is shown or dismissed for this call.
			if (message != null)
				showDialogHandler.sendEmptyMessage(0);
			result = invokeSoap();
			if (!notifyDirectly)
				resultHandler.sendEmptyMessage(0);
			else
				notifyListeners(methodName, requestId, result);
			if (message != null)
				dismissDialogHandler.sendEmptyMessage(0);
			// Direct listeners run on this thread and may show toasts on its looper; call()
			// hands the result to the UI thread, so this looper has no more work and ends.
			if (!notifyDirectly)
				Looper.myLooper().quit();
			// In direct mode nothing here quits the looper, so the worker keeps serving its queue
			// after notifying.
			Looper.loop();
		}

	};

	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				notifyListeners(methodName, requestId, result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Shows a toast only when a dialog message was given. Silent calls fail without a toast, and
	 * listeners still receive null.
	 */
	private Handler errorHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (message != null)
					Toast.makeText(context, R.string.waring_internet_error,
							3000).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Handler showDialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = createProgressDialog(context, message);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Handler dismissDialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null)
					progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public WebServiceTask(Context context, int requestId, String message,
			String methodName) {
		super();
		this.methodName = methodName;
		request = new SoapObject("http://tempuri.org/", this.methodName);
		this.context = context;
		this.requestId = requestId;
		this.message = message;
	}

	/**
	 * With showDialog false the message stays null, so no dialog or error toast appears.
	 */
	public WebServiceTask(Context context, int requestId, boolean showDialog,
			String methodName) {
		super();
		this.methodName = methodName;
		request = new SoapObject("http://tempuri.org/", this.methodName);
		this.context = context;
		this.requestId = requestId;
		if (showDialog)
			this.message = (String) context.getResources().getText(
					R.string.loading);
	}

	/**
	 * The caller's map gains the Key entry. Properties are added in HashMap order, not insertion
	 * order, and they build up on the one request, so a second call on this instance also sends
	 * the first call's parameters.
	 */
	public void call(HashMap<String, Object> params) {
		// add api key
		params.put("Key", apiKey);
		// add params
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			request.addProperty(entry.getKey(), entry.getValue());
		}
		thread = new Thread(requestTask);
		thread.start();
	}

	public void callWithDirectResult(HashMap<String, Object> params) {
		notifyDirectly = true;
		// add api key
		params.put("Key", apiKey);
		// add params
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			request.addProperty(entry.getKey(), entry.getValue());
		}
		thread = new Thread(requestTask);
		thread.start();
	}

	/**
	 * Sends the request as .NET-style SOAP 1.1, with the method name appended to the namespace as
	 * the action. MarshalBase64 lets byte array parameters go out as base64. It returns the
	 * property named after the method plus Result, so GetList yields GetListResult. Any exception,
	 * including a fault body that is not a SoapObject or a missing property, posts the error toast
	 * and yields null.
	 */
	private String invokeSoap() {
		envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut = request;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		new MarshalBase64().register(envelope);
		HttpTransportSE transport = new HttpTransportSE(serviceUrl);
		transport.debug = true;
		try {

			// Request and response dumps are written only when logging is enabled in the app
			// config.
			if (AppConfig.getInstance(context).loggingEnabled)
				LogUtil.logLong("WebService.Get", envelope.bodyOut.toString());

			transport.call("http://tempuri.org/" + methodName, envelope);

			SoapObject object = (SoapObject) envelope.bodyIn;

			if (AppConfig.getInstance(context).loggingEnabled)
				LogUtil.logLong("WebService.Get", object.toString());

			return object.getProperty(methodName + "Result").toString();
		} catch (Exception e) {
			errorHandler.sendEmptyMessage(0);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds but does not show a non-cancelable dialog whose image runs the progress animation
	 * beside the tip text. showDialogHandler shows it on the constructing thread.
	 */
	public static Dialog createProgressDialog(Context context, String tip) {

		// 得到加载view
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.progressdialog, null);

		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);

		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.progressdialog);

		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(tip);

		// 创建自定义样式dialog
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setCancelable(false);// 不可取消
		loadingDialog.setContentView(layout, // 设置布局
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));

		return loadingDialog;

	}

}
