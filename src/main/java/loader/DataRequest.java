/*
 * Runs the main screen's server calls for App.currentCourse. loadCourseConfig posts the session
 * and course and stores the answer in the shared HomeFragment.courseConfig. cancel drops that
 * request through the listener held in pendingListener. openPurchase chooses between the upgrade
 * screen and the package list. canLearn is a static gate the screen checks before opening a
 * module; it reads the same current course and the account's available courses.
 */
package loader;

import android.content.Intent;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.domain.Account;
import cn.sydatro.domain.Course;
import cn.sydatro.main.HomeFragment;
import cn.sydatro.main.MainAct;
import cn.sydatro.pc.ChoiceCourseTypeAct;
import cn.sydatro.pc.PackageListActNew;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The home screen's requests for the current course (App.currentCourse): its module
 * configuration, and the way to the purchase page.
 */
public class DataRequest {

	private final MainAct activity;
	/**
	 * Set while a config request is out and cleared when its answer or error arrives. Its hash
	 * code is what cancel hands to ApiRequester.cancel.
	 */
	private Response.Listener<String> pendingListener;

	public DataRequest(MainAct activity) {
		this.activity = activity;
	}

	/**
	 * Loads the current course's module configuration (checkcourse_v7.ashx: "m" + module code →
	 * "0" hidden, "1" open, "2" trial/upgrade, "-1" expired, m6 "3" exam too far off; and
	 * "changekaoqitimes") into HomeFragment.courseConfig, then calls the listener with the answer.
	 * A failed check leaves courseConfig null.
	 */
	public void loadCourseConfig(final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
		Course course = App.getInstance().currentCourse;
		// With no current course nothing is sent and neither listener is ever called.
		if (course == null) {
			return;
		}
		final Account account = App.getAccount(activity);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", account.getSessionid());
		params.put("uid", account.getUid());
		params.put("courseid", String.valueOf(course.getCourseId()));
		// getIpAddress gives "" when it finds no IPv4 address, and that empty value is sent as is.
		params.put("ip", NetworkUtil.getIpAddress());
		params.put("definition", "ld");
		pendingListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				pendingListener = null;
				// Cleared before parsing. A body that is not JSON, or a non-zero errcode,
				// therefore leaves courseConfig null instead of an earlier course's config.
				HomeFragment.courseConfig = null;
				JSONObject json = ApiRequester.parseJson(response);
				if (json != null) {
					int errcode = json.optInt("errcode");
					if (errcode == 0) {
						HomeFragment.courseConfig = json;
					} else if (errcode == ApiRequester.ERRCODE_SESSION_EXPIRED) {
						activity.handleSessionExpired(account.getSessionid());
					} else {
						activity.showToast(json.optString("errmsg"));
					}
				}
				// The caller's listener gets the raw body in every case, including session expiry
				// and error codes, so it has to look at courseConfig itself.
				if (listener != null) {
					listener.onResponse(response);
				}
			}
		};
		ApiRequester.request("http://api.course-api.example/App/checkcourse_v7.ashx", params, pendingListener,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Cleared here too, so a later cancel does not try to drop a finished
						// request.
						pendingListener = null;
						if (errorListener != null) {
							errorListener.onErrorResponse(error);
						} else {
							activity.showToast(R.string.network_error);
						}
					}
				});
	}

	/**
	 * Opens the purchase page for the current course. The type says why: 99 (expired, 申请重学) buys
	 * from the package list; 4 and -1 (a class upgrade) from the upgrade packages of the course.
	 */
	public void openPurchase(int type) {
		// Every type other than 99 goes to the upgrade choice, with the current course passed as
		// "upcourse".
		if (type != 99) {
			activity.startActivity(new Intent(activity, ChoiceCourseTypeAct.class).putExtra("title", "班型升级")
					.putExtra("upcourse", App.getInstance().currentCourse));
			return;
		}
		openPurchasePage();
	}

	/** Opens the package list of the current exam, with the current course chosen. */
	public void openPurchasePage() {
		activity.startActivity(new Intent(activity, PackageListActNew.class));
	}

	/** Drops the configuration request still on its way; its listener is then not called. */
	public void cancel() {
		if (pendingListener != null) {
			ApiRequester.cancel(pendingListener.hashCode());
			pendingListener = null;
		}
	}

	/**
	 * Whether the home modules may be opened for the current course: one must be chosen, and it
	 * must be one of the account's available (bought, unexpired) courses. Otherwise the user is told
	 * why and false is returned.
	 */
	public static boolean canLearn(MainAct activity) {
		Course course = App.getInstance().currentCourse;
		if (course == null) {
			activity.showToast("请选择课程！");
			return false;
		}
		boolean owned = false;
		// Matched by course id, so a different Course object for the same course still counts as
		// owned.
		for (Course available : App.getAccount(activity).getAvailableCourses()) {
			if (available.getCourseId() == course.getCourseId()) {
				owned = true;
				break;
			}
		}
		// A locked course is refused even when it is owned.
		if (activity.isCourseLocked || !owned) {
			activity.showNotPurchasedTip();
			return false;
		}
		return true;
	}
}
