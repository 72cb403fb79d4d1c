/*
 * Holds one course unit as plain fields. Gson fills them from the server, and code can also set
 * them by hand through the setters. Nothing is checked or converted.
 */
package cn.sydatro.domain;

import java.io.Serializable;

/**
 * A chapter (unit) of a course, read by Gson from getunit_v2's "val" entries ({"unitid", "title",
 * "content", "time", "quecount", "watchstate"}). A pre-exam talk (getcrosstalkunit) or a
 * knowledge point is kept as a unit whose id is the text id (unitIdStr).
 */
public class Unit implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 unless it is set or filled from the server's unitid.
	 */
	private int unitid;
	private String unitIdStr;
	private String title;
	private String content;
	private String time;
	private int quecount;
	/**
	 * Gson fills this field from the JSON key watchstate, and setWatchState writes the same field.
	 */
	private String watchstate;

	public int getUnitid() {
		return unitid;
	}

	public void setUnitid(int unitid) {
		this.unitid = unitid;
	}

	public String getUnitIdStr() {
		return unitIdStr;
	}

	public void setUnitIdStr(String unitIdStr) {
		this.unitIdStr = unitIdStr;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setWatchState(String watchState) {
		this.watchstate = watchState;
	}

	/** The number of questions in the unit. */
	public int getQuecount() {
		return quecount;
	}

	public void setQuecount(int quecount) {
		this.quecount = quecount;
	}
}
