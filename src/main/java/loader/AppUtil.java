/*
 * Gathers small app-wide helpers: reading the installed version name, closing all screens and
 * killing the process, and cancelling every request through ApiRequester.
 */
package loader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import cn.sydatro.App;

/**
 * App-wide actions: version name, leaving the app, dropping pending work.
 */
public class AppUtil {

	/** The versionName of the installed app, or "" when it cannot be read. */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// Never returns null, so callers can put the result straight into request parameters.
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** Closes every open screen and ends the process. */
	public static void exitApp() {
		App.finishActivities();
		// Screens are finished first; killing the process ends it at once, so nothing after this
		// call runs.
		Process.killProcess(Process.myPid());
	}

	/** Drops every request still waiting in the queue. */
	public static void reset() {
		// Cancelled requests, running ones included, deliver nothing to their listeners.
		ApiRequester.cancelAll();
	}
}
