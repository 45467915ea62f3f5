/*
 * Public-field holder for one tracked device or point: identity, time, address, coordinates,
 * online state and extra attributes.
 */
package com.fw.gps.model;

public class Position {
	public int id;
	public String name;
	public int type;
	public String time;
	public String address;
	public double latitude;
	public double longitude;
	public double altitude;
	public String remark;
	public boolean online;
	public String description;
	public int count;
	public int level;
	public String code;
}
