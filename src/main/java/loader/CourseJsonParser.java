/*
 * Reads a course-list answer into Course objects and stores them in the saved account.
 * parseCourses fills the available list and parseExpiredCourses the expired one; each loads the
 * account, replaces one list and saves it back.
 */
package loader;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.sydatro.App;
import cn.sydatro.domain.Account;
import cn.sydatro.domain.Course;

/**
 * Reads the user's course lists (mycourse.ashx, mycourse_expired.ashx) into the account and
 * saves it. Both answers carry {"courselist": [{"id": int, "title": String, "categoryid":
 * String}, ...]}.
 */
public class CourseJsonParser {

	/** The courses the user may study. */
	public static void parseCourses(Context context, JSONObject json) {
		Account account = App.getAccount(context);
		// The list is replaced, not merged; an answer with no courselist clears it.
		account.setAvailableCourses(readCourses(json));
		App.saveAccount(context, account);
	}

	/** The courses the user bought whose time has run out. */
	public static void parseExpiredCourses(Context context, JSONObject json) {
		Account account = App.getAccount(context);
		account.setUnAvailableCourses(readCourses(json));
		App.saveAccount(context, account);
	}

	private static List<Course> readCourses(JSONObject json) {
		List<Course> courses = new ArrayList<Course>();
		JSONArray array = json == null ? null : json.optJSONArray("courselist");
		if (array == null) {
			return courses;
		}
		for (int i = 0; i < array.length(); i++) {
			// Entries that are not objects are skipped, and missing fields read as 0 for id and ""
			// for the strings. Example: [{"id":7,"title":"A"}, 3] gives one course with id 7, name
			// A and category "".
			JSONObject item = array.optJSONObject(i);
			if (item == null) {
				continue;
			}
			Course course = new Course();
			course.setCourseId(item.optInt("id"));
			course.setCourseName(item.optString("title"));
			course.setCategoryid(item.optString("categoryid"));
			courses.add(course);
		}
		return courses;
	}
}
