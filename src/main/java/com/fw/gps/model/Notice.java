/*
 * Plain public-field holder for one announcement: id, title, content, time, link, extra.
 */
package com.fw.gps.model;

/**
 * 公告实体对象
 */
public class Notice {
	public int id;
	public String title;
	public String content;
	public String time;
	public String url;
	public String extra;
}
