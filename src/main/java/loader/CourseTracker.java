/*
 * Measures one span of study time between start and stop and posts it in whole seconds, with the
 * course, the learn type and the user's session. The course is resolved at stop time, from
 * setCourse or else the app's current course; a span with no course or under one second is
 * dropped. send is shared: it adds sessionid and uid to the given map and only logs the answer.
 */
package loader;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import cn.sydatro.App;
import cn.sydatro.domain.Course;

/**
 * Counts the time spent learning a course in one way (learnType, e.g. "26" live classes): from
 * start to stop; at each stop the seconds are reported to the server. Without a course of its
 * own it counts for the app's current course.
 */
public class CourseTracker {

	static final String URL = "http://api2.study-app.example/Api/addstudytime.ashx";

	final Context context;
	final String learnType;
	Course course;
	/**
	 * 0 means not counting; start sets it and stop clears it.
	 */
	private long startTime;

	public CourseTracker(Context context, String learnType) {
		// The application context keeps the tracker from holding on to a screen.
		this.context = context.getApplicationContext();
		this.learnType = learnType;
	}

	public void setCourse(Course course) {
		this.course = course;
	}

	/** Starts counting (again). */
	public void start() {
		// Calling start again before stop restarts the span; the earlier time is not reported.
		startTime = System.currentTimeMillis();
	}

	/** Stops counting and reports the time since start (if a second or more, and there is a course). */
	public void stop() {
		if (startTime == 0) {
			return;
		}
		long endTime = System.currentTimeMillis();
		long begin = startTime;
		// Cleared before the checks, so a second stop reports nothing, even when this span was
		// dropped.
		startTime = 0;
		Course tracked = trackedCourse();
		if (tracked == null || endTime - begin < 1000) {
			return;
		}
		report(tracked, begin, endTime);
	}

	Course trackedCourse() {
		return course != null ? course : App.getInstance().currentCourse;
	}

	void report(Course tracked, long begin, long endTime) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("courseid", String.valueOf(tracked.getCourseId()));
		params.put("learntype", learnType);
		// Integer division truncates: 2999 ms reports 2, and 1000 ms, the shortest span sent,
		// reports 1.
		params.put("studytime", String.valueOf((endTime - begin) / 1000));
		send(context, URL, params, "CourseTracker");
	}

	/** Posts the params with the user's session; the answer is only logged. */
	static void send(Context context, String url, HashMap<String, String> params, final String tag) {
		// Writes into the caller's map, so the params passed in are changed.
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		ApiRequester.post(url, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Logger.debug(tag, response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.debug(tag, "not reported: " + error);
			}
		});
	}
}
