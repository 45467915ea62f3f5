/*
 * Writes long text to the info log in chunks of up to 2000 characters. Full chunks get the tag
 * plus their index and the last one the bare tag, so 4500 characters log as tag0, tag1 and tag.
 */
package com.fw.gps.util;

import android.util.Log;

public class LogUtil {
	private static int maxChunkLength = 2000;

	public static void logLong(String tag, String text) {
		int length = text.length();
		int start = 0, end = maxChunkLength, i = 0;
		// 分段输出，每段最多 maxChunkLength 个字符，最多100段
		while (i < 100) {
			if (length <= end) {
				Log.i(tag, text.substring(start, length));
				break;
			}
			Log.i(tag + i, text.substring(start, end));
			start = end;
			end = end + maxChunkLength;
			i++;
		}
	}
}
