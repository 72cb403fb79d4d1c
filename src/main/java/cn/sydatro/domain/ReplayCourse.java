/*
 * Holds one lesson of a live course as plain strings, an int state and a flag, all set and read
 * through accessors with nothing checked or converted. It implements Serializable, so an instance
 * can be written and read back with Java serialization.
 */
package cn.sydatro.domain;

import java.io.Serializable;

/**
 * A lesson of a live course's lesson list: a replay once it has been held (its videocode is the
 * video to play), or a lesson still to come (state 1).
 */
public class ReplayCourse implements Serializable {

	/**
	 * Fixed at 1, so data written earlier is still read back as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String title;
	private String remark;
	private String channelnumber;
	private String videocode;
	/**
	 * Start, end and date are kept as text; nothing in this class parses them.
	 */
	private String starttime;
	private String endtime;
	private String date;
	/**
	 * Stays 0 unless setState is called.
	 */
	private int state;
	private String chatroomid;
	/**
	 * False until setPlaying(true) is called.
	 */
	private boolean playing;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getChannelnumber() {
		return channelnumber;
	}

	public void setChannelnumber(String channelnumber) {
		this.channelnumber = channelnumber;
	}

	public String getVideocode() {
		return videocode;
	}

	public void setVideocode(String videocode) {
		this.videocode = videocode;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getChatroomid() {
		return chatroomid;
	}

	public void setChatroomid(String chatroomid) {
		this.chatroomid = chatroomid;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}
}
