/*
 * Plain holder for one event, with a public field for each value in the order the comment below
 * lists them, and a getter for every field except isActive.
 */
package com.bralavio.ssjsdklib;

// 事件数据：id,type,title,content,month,day,hour,min,isActive
public class EventInfo {
	public int id;
	public int type;
	public String title;
	public String content;
	public int month;
	public int day;
	public int hour;
	public int min;
	public int isActive;

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMin() {
		return min;
	}
}
