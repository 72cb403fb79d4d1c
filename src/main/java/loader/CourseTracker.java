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

	private static final String TAG = "CourseTracker";
	static final String URL = "http://api2.study-app.example/Api/addstudytime.ashx";

	private final Context context;
	private final String learnType;
	private Course course;
	private long startTime;

	public CourseTracker(Context context, String learnType) {
		this.context = context.getApplicationContext();
		this.learnType = learnType;
	}

	public void setCourse(Course course) {
		this.course = course;
	}

	/** Starts counting (again). */
	public void start() {
		startTime = System.currentTimeMillis();
	}

	/** Stops counting and reports the time since start. */
	public void stop() {
		if (startTime == 0) {
			return;
		}
		long seconds = (System.currentTimeMillis() - startTime) / 1000;
		startTime = 0;
		Course tracked = course != null ? course : App.getInstance().currentCourse;
		if (tracked == null || seconds < 1) {
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		params.put("courseid", String.valueOf(tracked.getCourseId()));
		params.put("learntype", learnType);
		params.put("studytime", String.valueOf(seconds));
		ApiRequester.post(URL, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Logger.debug(TAG, response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.debug(TAG, "study time not reported: " + error);
			}
		});
	}
}
