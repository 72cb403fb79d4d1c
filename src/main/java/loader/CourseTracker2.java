package loader;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import cn.sydatro.App;
import cn.sydatro.domain.Course;

/**
 * Keeps the study record of a course (what the study history lists): each stretch from start to
 * stop is reported with the course, the way of learning (learnType) and its start and end time.
 */
public class CourseTracker2 {

	private static final String TAG = "CourseTracker2";
	static final String URL = "http://api2.study-app.example/Api/addstudyrecord.ashx";

	private final Context context;
	private final String learnType;
	private Course course;
	private long startTime;

	public CourseTracker2(Context context, String learnType) {
		this.context = context.getApplicationContext();
		this.learnType = learnType;
	}

	public void setCourse(Course course) {
		this.course = course;
	}

	/** A stretch of study begins. */
	public void start() {
		startTime = System.currentTimeMillis();
	}

	/** The stretch ends and is reported (if it lasted a second or more and there is a course). */
	public void stop() {
		if (startTime == 0) {
			return;
		}
		long endTime = System.currentTimeMillis();
		long begin = startTime;
		startTime = 0;
		if (course == null || endTime - begin < 1000) {
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		params.put("courseid", String.valueOf(course.getCourseId()));
		params.put("coursename", course.getCourseName());
		params.put("learntype", learnType);
		params.put("starttime", format.format(new Date(begin)));
		params.put("endtime", format.format(new Date(endTime)));
		ApiRequester.post(URL, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Logger.debug(TAG, response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.debug(TAG, "study record not reported: " + error);
			}
		});
	}
}
