package com.fw.gps.util;

import com.fw.gps.hldw2.gpshome.R;

/**
 * Marker icon and heading name of a device. Course is in degrees, bucketed into 8 sectors of 45
 * degrees centred on N, NE, E, SE, S, SW, W, NW as PanoView does; status 0 not enabled, 1 moving,
 * 2 stationary, 3 offline, 4 arrears, any other code offline.
 */
public class DeviceIcons {
	/**
	 * Rows are status 0..4 and columns are the sector from sector(). Both orders must match the
	 * class comment.
	 */
	private static final int[][] ICONS = {
		{R.drawable.device_0_0, R.drawable.device_0_1, R.drawable.device_0_2, R.drawable.device_0_3,
			R.drawable.device_0_4, R.drawable.device_0_5, R.drawable.device_0_6, R.drawable.device_0_7},
		{R.drawable.device_1_0, R.drawable.device_1_1, R.drawable.device_1_2, R.drawable.device_1_3,
			R.drawable.device_1_4, R.drawable.device_1_5, R.drawable.device_1_6, R.drawable.device_1_7},
		{R.drawable.device_2_0, R.drawable.device_2_1, R.drawable.device_2_2, R.drawable.device_2_3,
			R.drawable.device_2_4, R.drawable.device_2_5, R.drawable.device_2_6, R.drawable.device_2_7},
		{R.drawable.device_3_0, R.drawable.device_3_1, R.drawable.device_3_2, R.drawable.device_3_3,
			R.drawable.device_3_4, R.drawable.device_3_5, R.drawable.device_3_6, R.drawable.device_3_7},
		{R.drawable.device_4_0, R.drawable.device_4_1, R.drawable.device_4_2, R.drawable.device_4_3,
			R.drawable.device_4_4, R.drawable.device_4_5, R.drawable.device_4_6, R.drawable.device_4_7}};

	private static final int[] COURSES = {R.string.course_n, R.string.course_ne, R.string.course_e,
		R.string.course_se, R.string.course_s, R.string.course_sw, R.string.course_w, R.string.course_nw};

	// 0..22.5 and above 337.5 is N; a negative course falls to NW, as in PanoView.
	private static int sector(int course) {
		if (course < 0)
			return 7;
		// Course 0 gives ceil(-0.5) = -0.0, which casts to 0 (N). 22 gives 0 (N), 23 gives 1 (NE),
		// 337 gives 7 (NW). Anything above 337.5, including values past 360, gives 0.
		return course > 337.5 ? 0 : (int) Math.ceil((course - 22.5) / 45);
	}

	public static int getIconResId(int course, int status) {
		// Any status outside 0..4 uses row 3, the offline icons.
		return ICONS[status >= 0 && status <= 4 ? status : 3][sector(course)];
	}

	public static int getCourseResId(int course) {
		return COURSES[sector(course)];
	}
}
