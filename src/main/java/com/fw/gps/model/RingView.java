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
	public double diameter;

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
		int diameterRing = (int) diameter;

		paint
				.setARGB(64, 0x42, 0x61, 0xB4);

		// A stroke of diameter-2 on a circle of radius diameter/2 fills from about radius 1 out to
		// about diameter-1; for diameter 40, radius 20 ±19 covers 1..39.
		paint.setStrokeWidth((int) diameter - 2);
		canvas.drawCircle(center, center, ((int) diameter) / 2, paint);

		paint.setARGB(255, 0x42, 0x61, 0xB4);
		paint.setStrokeWidth(2);

		// The solid ring sits at radius diameter-1, the outer edge of the filled band.
		canvas.drawCircle(center, center, diameterRing - 1, paint);
		super.onDraw(canvas);
	}
}
