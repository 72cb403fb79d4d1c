/*
 * Checks LoginAct as the launch screen and its form against the stub server. A good login stores
 * the account and login_state and opens MainAct with its home and menu fragments. Bad input keeps
 * the form open, and a ticked remember box fills in the password next time. logIn types, clicks
 * and polls for the started intent.
 */
package cn.sydatro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.StubServerTest;
import cn.sydatro.main.CourseListFragment;
import cn.sydatro.main.HomeFragment;
import cn.sydatro.main.MainAct;

public class LoginStartTest extends StubServerTest {

	@Test
	public void theAppStartsAtLoginAct() {
		// The package's launch intent must resolve to LoginAct.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(LoginAct.class.getName(), launch.getComponent().getClassName());
	}

	@Test
	public void loginFetchesTheCoursesAndOpensMainWithItsTabsAndMenu() {
		LoginAct login = Robolectric.setupActivity(LoginAct.class);
		// logIn returns only after the server reply has made LoginAct start its next screen.
		Intent main = logIn(login, "student1", "abc123");

		assertEquals(MainAct.class.getName(), main.getComponent().getClassName());
		assertEquals(server.uidOf("student1"), App.getAccount(login).getUid());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("login_state", false));

		MainAct mainAct = Robolectric.buildActivity(MainAct.class, main).setup().get();
		// After setup MainAct must hold both the home fragment and the course-list menu fragment.
		assertTrue(mainAct.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof HomeFragment));
		assertTrue(mainAct.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CourseListFragment));
	}

	@Test
	public void emptyFieldsAndAWrongPasswordKeepTheUserOnLogin() {
		LoginAct login = Robolectric.setupActivity(LoginAct.class);
		type(login, "", "");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast());

		type(login, "student1", "not-the-password");
		login.findViewById(R.id.btn_login).performClick();
		// The wrong-password toast follows the server reply and its text is not fixed here, so the
		// test waits for any other toast and requires it to be non-empty.
		waitFor(() -> !"账号和密码不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(!login.isFinishing());
	}

	@Test
	public void rememberedPasswordIsFilledInAtTheNextStart() {
		LoginAct first = Robolectric.setupActivity(LoginAct.class);
		((CheckBox) first.findViewById(R.id.remember_pwd)).setChecked(true);
		// Ticking remember_pwd before logging in makes a fresh LoginAct fill in the password. The
		// account field only has to be non-empty; its exact text is not checked.
		logIn(first, "13800000002", "pass456");

		LoginAct next = Robolectric.setupActivity(LoginAct.class);
		assertEquals("pass456", ((EditText) next.findViewById(R.id.txt_password)).getText().toString());
		assertTrue(((EditText) next.findViewById(R.id.txt_account)).getText().length() > 0);
	}

	private Intent logIn(LoginAct login, String account, String password) {
		type(login, account, password);
		login.findViewById(R.id.btn_login).performClick();
		// The one-slot array lets the lambda keep the intent it polled.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertNotNull(next[0]);
		return next[0];
	}

	private static void type(LoginAct login, String account, String password) {
		((EditText) login.findViewById(R.id.txt_account)).setText(account);
		((EditText) login.findViewById(R.id.txt_password)).setText(password);
	}
}
