// Plain stand-in for the Baidu map SDK class com.baidu.mapapi.map.offline.MKOLSearchRecord.
package com.baidu.mapapi.map.offline;

public class MKOLSearchRecord {
	public int cityID;
	public String cityName;
	public long size;
}
