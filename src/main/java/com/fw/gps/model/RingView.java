package com.fw.gps.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a translucent filled disc with a solid 2 px ring around it, centred at half the view width
 * in both x and y.
 */
@SuppressLint("DrawAllocation")
public class RingView extends View {

	private final Context context;
	private final Paint paint;
	public double radius;

	public RingView(Context context) {
		this(context, null);
	}

	public RingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int center = getWidth() / 2;
		int ringRadius = (int) radius;

		paint
				.setARGB(64, 0x42, 0x61, 0xB4);

		// A stroke of radius-2 on a circle of radius/2 fills from about 1 out to about radius-1;
		// for radius 40, 20 ±19 covers 1..39.
		paint.setStrokeWidth((int) radius - 2);
		canvas.drawCircle(center, center, ((int) radius) / 2, paint);

		paint.setARGB(255, 0x42, 0x61, 0xB4);
		paint.setStrokeWidth(2);

		// The solid ring sits at radius-1, the outer edge of the filled band.
		canvas.drawCircle(center, center, ringRadius - 1, paint);
		super.onDraw(canvas);
	}
}
