/*
 * Reports one study stretch of a course to the study-record endpoint. report turns the stretch
 * into form parameters: the course, learnType, and start and end times given in epoch
 * milliseconds. It hands them to the inherited send. The context, course and learnType fields come
 * from CourseTracker.
 */
package loader;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import cn.sydatro.domain.Course;

/**
 * Keeps the study record of a course (what the study history lists): each stretch from start to
 * stop is reported with the course, the way of learning (learnType) and its start and end time.
 */
public class CourseTracker2 extends CourseTracker {

	static final String URL = "http://api2.study-app.example/Api/addstudyrecord.ashx";

	public CourseTracker2(Context context, String learnType) {
		super(context, learnType);
	}

	/**
	 * The tracked course is whatever the inherited course field holds when this is called.
	 */
	@Override
	Course trackedCourse() {
		return course;
	}

	@Override
	void report(Course tracked, long begin, long endTime) {
		// A new format is made per call, since SimpleDateFormat is not thread-safe. It uses the
		// device's default time zone, so the server receives local wall-clock times.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("courseid", String.valueOf(tracked.getCourseId()));
		params.put("coursename", tracked.getCourseName());
		params.put("learntype", learnType);
		// Both times go through one format, so they share zone and precision: whole seconds, with
		// milliseconds dropped.
		params.put("starttime", format.format(new Date(begin)));
		params.put("endtime", format.format(new Date(endTime)));
		send(context, URL, params, "CourseTracker2");
	}
}
