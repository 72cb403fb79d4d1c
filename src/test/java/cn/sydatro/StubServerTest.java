/*
 * Shared base for Robolectric tests that run the real app against a local stub server. The server
 * starts once per test class, its URL goes into the api.server property, and pending requests are
 * cancelled before every test. startAfresh restarts the server and resets the app's static state.
 * The helpers log in through the real screens, wait for answers by pumping the main looper in
 * waitFor, and read or click list rows and dialogs.
 */
package cn.sydatro;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.sydatro.account.LoginAct;
import cn.sydatro.main.CourseListFragment;
import cn.sydatro.main.HomeFragment;
import cn.sydatro.main.MainAct;
import cn.sydatro.pc.PendingCourseHolder;
import loader.ApiRequester;
import stubserver.StubServer;

/** Base of the tests that drive the app against the stub server (api.server points at it). */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {
	/** The seed's accounts: the student owns courses 101 and an expired 102; the newcomer has bought nothing. */
	protected static final String STUDENT = "student1";
	protected static final String STUDENT_PWD = "abc123";
	protected static final String STUDENT_UID = "10001";
	protected static final String NEWCOMER = "13800000002";
	protected static final String NEWCOMER_PWD = "pass456";
	protected static final String NEWCOMER_UID = "10002";

	/**
	 * Static and replaced by startAfresh, so all tests of a class share one server unless one
	 * restarts it.
	 */
	protected static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = StubServer.start();
		// Set before any test of the class runs and cleared in stopServer, so the address does not
		// carry into another class.
		System.setProperty("api.server", server.url());
	}

	/** The request queue outlives a test: answers still on their way must not reach the next test's screens. */
	@Before
	public void dropPendingRequests() {
		ApiRequester.cancelAll();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty("api.server");
	}

	/** Runs the main looper until the condition holds (Volley delivers there), failing after ten seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs what has been posted to the main looper, then checks. The condition is tested
			// before the deadline, so one that becomes true on the last pass still succeeds.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for the app");
			}
			try {
				// A short sleep lets the network threads make progress between passes.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A new stub server with its seed data, and the static state a newly started app has. */
	protected static void startAfresh() {
		server.stop();
		server = StubServer.start();
		System.setProperty("api.server", server.url());
		// After the server restarts, the app singleton and the static fields below go back to
		// their first values. No config, course or mode from an earlier test carries over.
		App.release();
		HomeFragment.courseConfig = null;
		HomeFragment.notPurchased = false;
		HomeFragment.expired = false;
		HomeFragment.menuMode = 0;
		CourseListFragment.currentExam = null;
		CourseListFragment.displayedCourses.clear();
		PendingCourseHolder.pendingCourse = null;
		MainAct.examChanged = false;
		MainAct.newQuestionMode = true;
	}

	/** Types the account and password into a new login screen and taps login. */
	protected static LoginAct submitLogin(String user, String password) {
		LoginAct login = Robolectric.setupActivity(LoginAct.class);
		setText(login, R.id.txt_account, user);
		setText(login, R.id.txt_password, password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/** Logs in through the login screen as the user does; returns the intent of the main screen it starts. */
	protected static Intent loginIntent(String user, String password) {
		LoginAct login = submitLogin(user, password);
		Intent main = nextStarted(login, MainAct.class);
		// Cleared so that a later nextStarted on the same login screen is not answered by this
		// main-screen start.
		forgetStarts(login);
		return main;
	}

	/** Logs in and opens the main screen, once its course and the course's config are loaded. */
	protected static ActivityController<MainAct> loginToMain(String user, String password) {
		ActivityController<MainAct> main = Robolectric.buildActivity(MainAct.class, loginIntent(user, password)).setup();
		// Also requires the config's courseid to match the current course, so a config for another
		// course does not end the wait.
		waitFor(() -> App.getInstance().currentCourse != null && HomeFragment.courseConfig != null
				&& HomeFragment.courseConfig.optInt("courseid") == App.getInstance().currentCourse.getCourseId());
		return main;
	}

	/** Logs in and opens the main screen, once its home grid is built. */
	protected static MainAct loginToHome(String user, String password) {
		MainAct main = loginToMain(user, password).get();
		waitFor(() -> main.homePage.menuGrid.getAdapter() != null && main.homePage.menuGrid.getAdapter().getCount() > 0);
		return main;
	}

	/** Waits until the screen has started an activity of this class, and returns its intent. */
	protected static Intent nextStarted(Activity activity, Class<? extends Activity> expected) {
		waitFor(() -> {
			// peek leaves the start in the list, and only a start of the expected class is then
			// taken with getNextStartedActivity. A different start at the head makes the wait time
			// out.
			Intent intent = shadowOf(activity).peekNextStartedActivity();
			return intent != null && expected.getName().equals(intent.getComponent().getClassName());
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Robolectric keeps every start in one list per kind; drops the starts made so far. */
	protected static void forgetStarts(Activity activity) {
		// The loop bodies are empty: each call removes one start until both lists are empty.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		while (shadowOf(activity).getNextStartedActivityForResult() != null) {
		}
	}

	protected static SharedPreferences userPrefs(Context context, String uid) {
		return context.getSharedPreferences("user_" + uid, Context.MODE_PRIVATE);
	}

	protected static void setText(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String textIn(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The text of this view in each row of the list. */
	protected static List<String> column(AdapterView<?> list, int id) {
		List<String> texts = new ArrayList<String>();
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// getView with no convertView builds a fresh row, so texts are read from new views,
			// not the ones on screen.
			texts.add(textIn(adapter.getView(i, null, (ViewGroup) list), id));
		}
		return texts;
	}

	protected static void clickRow(AdapterView<?> list, int position) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		// Fails the test with a message instead of letting getView throw on a missing row.
		if (position >= adapter.getCount()) {
			fail("no row " + position);
		}
		// The click goes through the list's item-click listener with a freshly built row view.
		list.performItemClick(adapter.getView(position, null, (ViewGroup) list), position, adapter.getItemId(position));
	}

	/** The first text shown in each row of the list. */
	protected static List<String> rows(AdapterView<?> list) {
		List<String> texts = new ArrayList<String>();
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			texts.add(firstText(adapter.getView(i, null, list)));
		}
		return texts;
	}

	/** The first text that shows in the view, or null. */
	protected static String firstText(View view) {
		// Depth first, parent before children; visibility is not checked, so hidden texts count.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			return ((TextView) view).getText().toString();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = firstText(((ViewGroup) view).getChildAt(i));
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	/** Clicks the row whose first text is this one. */
	protected static void clickRow(AdapterView<?> list, String text) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// The first matching row wins; the failure below lists every row's first text.
			if (text.equals(firstText(row))) {
				list.performItemClick(row, i, adapter.getItemId(i));
				return;
			}
		}
		fail("no row " + text + " in " + rows(list));
	}

	protected static boolean dialogShowing() {
		// Only the most recent dialog is looked at; an older one still open is not.
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	/** The message of the confirm dialog on screen, or null. */
	protected static String confirmMessage() {
		// A dialog without that view gives null as well.
		TextView message = dialogShowing() ? (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_message) : null;
		return message == null ? null : message.getText().toString();
	}

	/** Clicks this view of the dialog on screen. */
	protected static void clickInDialog(int id) {
		assertTrue("no dialog on screen", dialogShowing());
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}
}
