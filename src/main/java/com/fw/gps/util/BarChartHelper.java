package com.fw.gps.util;

import com.github.mikephil.charting.charts.BarChart;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds one bar series with its x labels to a BarChart.
 */
public class BarChartHelper {
	private BarChart chart;
	private List<String> xValues = new ArrayList<String>();

	public BarChartHelper(BarChart chart) {
		this.chart = chart;
	}

	// touch on or off; the charts are display-only
	public void setEnabled(boolean enabled) {
		chart.setEnabled(enabled);
	}

	// label of bar i
	public void setXValues(List<String> xValues) {
		// Kept by reference and handed to the chart only inside setData. Labels set later show
		// only once data is set again.
		this.xValues = xValues;
	}

	public void setData(List<Float> x, List<Float> y, String label, int color) {
		chart.setData(xValues, x, y, label, color);
	}

	public void clear() {
		chart.clear();
	}
}
