// Plain stand-in for the Baidu map SDK class com.baidu.mapapi.map.offline.MKOLUpdateElement.
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
	public static final int DOWNLOADING = 1;
	public static final int FINISHED = 4;
	public int cityID;
	public String cityName;
	public int ratio;
	public int status;
}
