/*
 * A custom view that draws a ring arc whose sweep is progress out of 100. It also starts or stops
 * a rotate animation loaded from resources.
 */
package com.fw.gps.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.fw.gps.hldw2.gpshome.R;

@SuppressLint("DrawAllocation")
public class MyRingProgressBar extends View {

	private Animation spinAnimation;
	private Paint paint;
	private int strokeWidth = 2;
	private int centerX;
	private RectF arcBounds;
	private int radius;
	private int maxProgress = 100;
	private int progress;

	public MyRingProgressBar(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		spinAnimation = AnimationUtils.loadAnimation(context,
				R.anim.cus_progress_rotate);

		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(0x2b, 0x44, 0x3b));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		centerX = getWidth() / 2;
		// The radius is inset by half the stroke so the stroke stays inside the view. For a width
		// of 100 the center is 50 and the radius 49.
		radius = centerX - strokeWidth / 2;
		if (progress > 0) {
			// The bounds are computed on the first draw with progress above 0 and then kept for
			// all later draws.
			if (arcBounds == null) {
				arcBounds = new RectF();
				arcBounds.left = centerX - radius;
				arcBounds.top = centerX - radius;
				arcBounds.right = centerX + radius;
				arcBounds.bottom = centerX + radius;
			}

			// The arc sweeps clockwise from the 3 o'clock position. A progress of 25 gives 90
			// degrees; a progress of 0 or less draws nothing.
			canvas.drawArc(arcBounds, 0, 360 * ((float) progress / maxProgress),
					false, paint);
		}
	}

	public void setProgress(int progress) {
		this.progress = progress;
		// postInvalidate allows progress to be set from a thread other than the UI thread.
		postInvalidate();
	}

	public void startSpinning() {
		startAnimation(spinAnimation);
	}

	public void stopSpinning() {
		clearAnimation();
	}
}
