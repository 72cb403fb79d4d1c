/*
 * Holds process-wide state: a cached signed-in account stored as JSON in a private preferences
 * file, the screens that finishActivities closes, and the course, unit, paper, question and
 * comment the study screens work on. onCreate sets the singleton, reads the channel from manifest
 * meta-data and builds the shared image loader. getAccount loads the account on first use,
 * saveAccount replaces and stores it, and release drops the cached account and study state so that
 * the next getAccount reads storage again.
 */
package cn.sydatro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import cn.sydatro.domain.Account;
import cn.sydatro.domain.Comment;
import cn.sydatro.domain.Course;
import cn.sydatro.domain.Question;
import cn.sydatro.domain.TestPaper;
import cn.sydatro.domain.TestPaperNew;
import cn.sydatro.domain.Unit;
import loader.ApiRequester;

/**
 * The application: the signed-in account, the open screens, and what the study screens are
 * working on (course, unit, paper, question).
 */
public class App extends Application {

	private static final String ACCOUNT_PREFS = "account";
	private static final String ACCOUNT_KEY = "account";

	/**
	 * Set in onCreate; getInstance and the null-context path of getAccount rely on it.
	 */
	private static App instance;
	/**
	 * Cached account; null means not read yet, and release sets it back to null.
	 */
	private static Account account;
	/**
	 * Screens registered by addActivity; the lifecycle callback drops destroyed ones.
	 */
	private static final List<Activity> activities = new ArrayList<Activity>();

	/** The distribution channel (manifest meta-data BANGKAO_CHANNEL). */
	public static String marketName = "";
	/** Loads network images through the app's request queue. */
	public static ImageLoader imageLoader;

	public Course currentCourse;
	public Unit currentUnit;
	public TestPaper testPaper;
	public TestPaperNew testPaperNew;
	public boolean isFreshPaper;
	public Question currentQuestion;
	public Comment currentComment;
	/** When set, choosing an exam does not report the project to the server. */
	public boolean skipProjectSync;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		marketName = readChannel();
		imageLoader = new ImageLoader(ApiRequester.getQueue(this), new BitmapCache());
		// Only onActivityDestroyed does work: it removes the screen, so the list does not keep a
		// destroyed activity.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				activities.remove(activity);
			}
		});
	}

	public static App getInstance() {
		return instance;
	}

	private String readChannel() {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// A missing meta-data bundle or key yields ""; the value is turned to text with
			// String.valueOf, so a numeric channel such as 12 becomes "12".
			if (info.metaData != null && info.metaData.get("BANGKAO_CHANNEL") != null) {
				return String.valueOf(info.metaData.get("BANGKAO_CHANNEL"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The signed-in account, read from storage on first use; an empty account when nobody has
	 * signed in. Some callers hold no context yet (null): the application's storage is read then.
	 */
	public static synchronized Account getAccount(Context context) {
		if (account == null) {
			// A null context reads the application's preferences; it is the same file either way.
			SharedPreferences prefs = (context != null ? context : instance).getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
			String json = prefs.getString(ACCOUNT_KEY, null);
			if (!TextUtils.isEmpty(json)) {
				try {
					// Malformed JSON is logged and treated as no stored account.
					account = new Gson().fromJson(json, Account.class);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
			}
			// Never returns null: nothing stored, or JSON that cannot be read, gives a new empty
			// Account.
			if (account == null) {
				account = new Account();
			}
		}
		return account;
	}

	/** Makes the account the signed-in one and stores it. */
	public static synchronized void saveAccount(Context context, Account newAccount) {
		// Memory is updated at once; apply writes to storage in the background.
		account = newAccount;
		context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE).edit()
				.putString(ACCOUNT_KEY, new Gson().toJson(newAccount, Account.class)).apply();
	}

	/** Keeps the screen so that {@link #finishActivities()} can close it. */
	public static void addActivity(Activity activity) {
		// Adding the same screen twice keeps a single entry.
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	/** Closes every kept screen. */
	public static void finishActivities() {
		// Works on a copy and clears the list first, so screens removing themselves through
		// onActivityDestroyed do not disturb the loop; screens already finishing are left alone.
		List<Activity> open = new ArrayList<Activity>(activities);
		activities.clear();
		for (Activity activity : open) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/** Forgets what is held in memory: the account (read again from storage) and the study state. */
	public static synchronized void release() {
		account = null;
		if (instance != null) {
			instance.currentCourse = null;
			instance.currentUnit = null;
			instance.testPaper = null;
			instance.testPaperNew = null;
			instance.isFreshPaper = false;
			instance.currentQuestion = null;
			instance.currentComment = null;
		}
	}

	private static class BitmapCache implements ImageLoader.ImageCache {

		/**
		 * Capacity is counted in bytes by sizeOf: 4*1024*1024 = 4194304. A 512×512 ARGB_8888
		 * bitmap takes 1048576 bytes, so about four fit before the least recently used one is
		 * evicted.
		 */
		private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};

		@Override
		public Bitmap getBitmap(String url) {
			return cache.get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			cache.put(url, bitmap);
		}
	}
}
