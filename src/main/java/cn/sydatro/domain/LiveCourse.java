/*
 * Holds the lesson now broadcasting: title, stream address and its aly_* parts, channel, chat room
 * and schedule, all as strings. There are no setters, so values come only from parseJson or
 * deserialization. Each getter returns its field unchanged.
 */
package cn.sydatro.domain;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * The live lesson on air (the "living" object of the live class page): its stream address, the
 * stream's parts (aly_*), the channel and chat group of the lesson, and its date and times.
 */
public class LiveCourse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String liveaddress;
	private String channelnumber;
	private String chatroomid;
	private String aly_appname;
	private String aly_domain;
	private String aly_streamname;
	private String date;
	private String starttime;
	private String endtime;

	/** The live lesson of a JSON object (keys as the fields' names). */
	public static LiveCourse parseJson(String json) {
		// Creates a new Gson on each call. Keys must match the field names exactly, so liveaddress
		// works and liveAddress does not. Unknown keys are ignored, missing ones stay null, and
		// malformed text makes Gson throw.
		return new Gson().fromJson(json, LiveCourse.class);
	}

	public String getTitle() {
		return title;
	}

	public String getLiveAddress() {
		return liveaddress;
	}

	public String getChannelnumber() {
		return channelnumber;
	}

	public String getChatroomid() {
		return chatroomid;
	}

	public String getAly_appname() {
		return aly_appname;
	}

	public String getAly_domain() {
		return aly_domain;
	}

	public String getAly_streamname() {
		return aly_streamname;
	}

	public String getDate() {
		return date;
	}

	public String getStarttime() {
		return starttime;
	}

	public String getEndtime() {
		return endtime;
	}
}
