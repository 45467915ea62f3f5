// Stands in for MPAndroidChart's BarChart: a plain stand-in that draws one bar series (bar i at
// slot x[i], height y[i] scaled to the largest), its legend, and the slot labels below the bars.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BarChart extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private List<String> labels = new ArrayList<String>();
	private List<Float> x = new ArrayList<Float>();
	private List<Float> y = new ArrayList<Float>();
	private String legend = "";
	private int color;

	public BarChart(Context context) {
		super(context);
	}

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BarChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Unlike MPAndroidChart, which takes a BarData, this stub takes plain lists.
	 */
	public void setData(List<String> labels, List<Float> x, List<Float> y, String legend, int color) {
		this.labels = new ArrayList<String>(labels);
		this.x = new ArrayList<Float>(x);
		this.y = new ArrayList<Float>(y);
		this.legend = legend;
		this.color = color;
		invalidate();
	}

	public void clear() {
		labels.clear();
		x.clear();
		y.clear();
		legend = "";
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// No data draws nothing here; MPAndroidChart draws a no-data message.
		if (y.isEmpty())
			return;
		float text = 10 * getResources().getDisplayMetrics().density;
		float slot = (float) getWidth() / Math.max(labels.size(), y.size());
		float top = text * 1.5f, base = getHeight() - text * 1.5f;
		float max = Collections.max(y);
		paint.setTextSize(text);
		paint.setColor(color);
		canvas.drawText(legend, 0, text, paint);
		for (int i = 0; i < y.size(); i++) {
			float left = (x.get(i) + 0.2f) * slot;
			float h = max > 0 ? (base - top) * y.get(i) / max : 0;
			canvas.drawRect(left, base - h, left + 0.6f * slot, base, paint);
		}
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		// every step-th label, so that neighbours do not overlap
		int step = (int) Math.ceil(text * 3 / slot);
		for (int i = 0; i < labels.size(); i += step)
			canvas.drawText(labels.get(i), (i + 0.5f) * slot, getHeight() - text * 0.3f, paint);
		paint.setTextAlign(Paint.Align.LEFT);
	}
}
