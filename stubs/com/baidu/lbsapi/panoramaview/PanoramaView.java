// Plain stand-in for the Baidu panorama SDK class com.baidu.lbsapi.panoramaview.PanoramaView. No
// street imagery exists here: the view is a plain panel, and each setPanorama reports the start of
// a load and then an error, on the main thread.
package com.baidu.lbsapi.panoramaview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PanoramaView extends FrameLayout {
	public enum ImageDefinition {
		ImageDefinitionMiddle
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private PanoramaViewListener listener;
	private boolean showTopoLink;
	private ImageDefinition level;
	private double longitude, latitude;
	private float heading;

	public PanoramaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFF808080);
	}

	public void setShowTopoLink(boolean show) {
		showTopoLink = show;
	}

	public void setPanoramaImageLevel(ImageDefinition level) {
		this.level = level;
	}

	public void setPanoramaViewListener(PanoramaViewListener listener) {
		this.listener = listener;
	}

	public void setPanorama(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onLoadPanoramaBegin();
					listener.onLoadPanoramaError("no panorama");
				}
			}
		});
	}

	public void setPanoramaHeading(float heading) {
		this.heading = heading;
	}

	// Nothing renders in the background, so there is nothing to pause or resume.
	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
