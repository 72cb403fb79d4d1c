/*
 * Runnable entry that drives the login screen under Robolectric. main runs this class through
 * JUnitCore, whose inherited setup starts the stub server. showLauncher prints the server address
 * and every visible text or hint on screen. The exit code is 0 only when the run succeeded.
 */
package cn.sydatro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;

import cn.sydatro.account.LoginAct;

/** The start: runs the stub server, launches the launcher under Robolectric and prints the texts it shows. */
public class Start extends StubServerTest {

	public static void main(String[] args) {
		// Set before JUnitCore starts, so Robolectric sees it when the runner is created.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void showLauncher() {
		LoginAct activity = Robolectric.setupActivity(LoginAct.class);
		System.out.println("api.server = " + System.getProperty("api.server"));
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// An invisible view ends the walk there, so none of its children are printed either.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text falls back to the hint in parentheses; a view with neither prints
			// nothing.
			String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "(" + text.getHint() + ")";
			if (!shown.isEmpty()) {
				System.out.println(view.getClass().getSimpleName() + ": " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
