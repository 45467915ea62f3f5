package com.fw.gps.model;

import android.view.View;

/**
 * One cell of Home's menu; textRes 0 marks a padding cell.
 */
public class MenuItem {
	/**
	 * iconRes and textRes hold resource ids, not drawables or strings.
	 */
	public int iconRes;
	public int textRes;
	public View.OnClickListener onClick;
}
