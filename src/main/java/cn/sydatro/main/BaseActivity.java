/*
 * Gives every screen the same request path. sendRequest opens the loading dialog when asked,
 * registers a RequestCallback and hands the form to ApiRequester; the callback parses the answer
 * and routes it by errcode to handleResponse, onRequestFailed or handleSessionExpired. Pending
 * callbacks are kept in requestListeners so onDestroy can cancel their requests by hashCode, and
 * answers that arrive after finish are dropped. The class also keeps the content root view, a
 * main-thread handler routed to handleMessage, and dialog helpers that do nothing once the
 * activity is finishing. Theme, text size and the current fragment are static fields shared by all
 * screens.
 */
package cn.sydatro.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.account.LoginAct;
import cn.sydatro.view.ConfirmDialog;
import cn.sydatro.view.TextDialogBuilder;
import cn.sydatro.view.LoadingDialog;
import loader.ApiRequester;

/**
 * Base of the app's screens: toasts, the loading dialog, confirm dialogs, and requests whose
 * JSON answers come back in {@link #handleResponse(JSONObject, int)}.
 * <p>
 * A request answer with errcode 0 (or none) goes to handleResponse. Any other errcode is shown
 * as a toast (its errmsg) and reported to {@link #onRequestFailed(int)}; errcode 40051 (session
 * expired) goes to {@link #handleSessionExpired(String)} instead. A network failure or an answer
 * that is not JSON is reported to {@link #onRequestError(int)}. The loading dialog is closed when
 * the request that opened it ends, and after every failure.
 */
public class BaseActivity extends FragmentActivity {

	/** 1 = day, 2 = night. */
	public static int themeMode = 1;
	/** Question text size: 1 small, 2 medium, 3 large. */
	public static int textSize = 2;
	/** A fragment that wants the activity results of the screen on top; set by whoever needs it. */
	public static Fragment currentFragment;

	/** Log tag: the class's simple name. */
	protected final String TAG = getClass().getSimpleName();

	/**
	 * Set to this in onCreate, so it is null before then.
	 */
	protected Context context;
	/** The root of the content view, once it is set. */
	protected View rootView;

	/** Messages sent here arrive in {@link #handleMessage(Message)}. */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Forwards to the overridable method on the main thread, so subclasses override
			// handleMessage instead of building their own handler.
			BaseActivity.this.handleMessage(msg);
		}
	};

	/**
	 * Created on first use and then reused, so one dialog serves every request of the screen.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Callbacks of requests still in flight. onDestroy cancels each one by its hashCode.
	 */
	private final List<Object> requestListeners = new ArrayList<Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// A layout id is inflated into the content frame, so the frame's first child is the
		// layout's root.
		rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		rootView = view;
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		rootView = view;
	}

	@Override
	protected void onDestroy() {
		// Requests still pending are cancelled so their answers never reach a destroyed screen.
		for (Object listener : requestListeners) {
			ApiRequester.cancel(listener.hashCode());
		}
		requestListeners.clear();
		// Passing null removes every queued message and runnable of the handler.
		handler.removeCallbacksAndMessages(null);
		// The dialog is closed before the window goes away; a dialog still showing at that point
		// would leak its window.
		dismissLoadingDialog();
		super.onDestroy();
	}

	/** Messages of {@link #handler}; 1000 shows its text as a toast. */
	protected void handleMessage(Message msg) {
		// Any other message code is ignored here; subclasses override this to handle their own
		// codes.
		if (msg.what == 1000) {
			showToast(String.valueOf(msg.obj));
		}
	}

	public void showToast(String text) {
		// Null or empty text shows nothing, so an answer without an errmsg gives no blank toast.
		if (!TextUtils.isEmpty(text)) {
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}
	}

	public void showToast(int resId) {
		showToast(getString(resId));
	}

	public void showLoadingDialog(boolean cancelable) {
		showLoading(null, cancelable);
	}

	/** The loading dialog with the given text (the default text when null). */
	public void showLoading(String text, boolean cancelable) {
		// A dialog cannot be shown once the activity is finishing.
		if (isFinishing()) {
			return;
		}
		if (loadingDialog == null) {
			loadingDialog = LoadingDialog.create(this);
		}
		// The text and the cancelable flag are set on every call, so a dialog already on screen
		// takes the latest values.
		loadingDialog.setLoadingText(text == null ? getString(R.string.core_loading) : text);
		loadingDialog.setCancelable(cancelable);
		// Calling again while the dialog is shown only updates it, and a single dismiss closes it
		// for every caller.
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/** A message with an OK button. */
	public void showDialog(String message) {
		showConfirmDialog(message, null);
	}

	/** A message with an OK button that calls the listener. */
	public void showConfirmDialog(String message, ConfirmDialog.DialogButtonListener listener) {
		showConfirmDialog(getString(R.string.app_alert), message, getString(R.string.app_confirm), listener, null, null);
	}

	/**
	 * A titled message with an OK button and, when cancelText is given, a cancel button. Either
	 * button closes the dialog before its listener (which may be null) is called.
	 */
	public void showConfirmDialog(String title, String message, String okText,
			ConfirmDialog.DialogButtonListener okListener, String cancelText,
			ConfirmDialog.DialogButtonListener cancelListener) {
		if (isFinishing()) {
			return;
		}
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton(okText, okListener);
		if (cancelText != null) {
			dialog.setNegativeButton(cancelText, cancelListener);
		}
		dialog.show();
	}

	/** Tells that a module of the question screens (1 有问必答, 2 考点精解) is not open for this course. */
	public void showModuleLockedTip(int module) {
		// Any module number other than 1 or 2 gets the generic wording "该".
		String name = module == 1 ? "有问必答" : module == 2 ? "考点精解" : "该";
		if (!isFinishing()) {
			TextDialogBuilder.create(this).setMessage("您的课程尚未开通" + name + "功能", Gravity.CENTER)
					.setPositiveButton(getString(R.string.app_confirm), null).show();
		}
	}

	/**
	 * The server no longer knows the session: unless a newer session is already in use, the user
	 * is signed out here and the login screen opens.
	 */
	public void handleSessionExpired(String sessionid) {
		String current = App.getAccount(this).getSessionid();
		// The call is ignored when the account has already moved on to a newer session. When
		// either id is null, the sign-out goes ahead.
		if (sessionid != null && current != null && !sessionid.equals(current)) {
			return;
		}
		// The saved login flag is cleared before the account is released.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("login_state", false).apply();
		showToast("登录已失效，请重新登录");
		App.release();
		Intent intent = new Intent(this, LoginAct.class);
		// NEW_TASK together with CLEAR_TASK starts the login screen in a fresh task and removes
		// every screen behind it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		App.finishActivities();
		finish();
	}

	/** A request without a code; its answer arrives with code 0. */
	public void sendRequest(String url, Map<String, String> params) {
		sendRequest(url, params, 0);
	}

	public void sendRequest(String url, Map<String, String> params, int requestCode) {
		sendRequest(url, params, requestCode, false, false);
	}

	/**
	 * Sends the params as a form; showLoading opens the loading dialog (cancelable or not) until
	 * the answer is in.
	 */
	public void sendRequest(String url, Map<String, String> params, int requestCode, boolean showLoading,
			boolean cancelable) {
		if (showLoading) {
			// RequestCallback closes this dialog on success only when this request opened it, and
			// on any failure whoever opened it.
			showLoadingDialog(cancelable);
		}
		RequestCallback callback = new RequestCallback(requestCode, showLoading);
		// Kept until the answer or the error arrives, so onDestroy can cancel the request.
		requestListeners.add(callback);
		// A null map is sent as an empty form.
		ApiRequester.request(url, params == null ? new HashMap<String, String>() : params, callback, callback);
	}

	public void sendListRequest(String url, List<NameValuePair> params, int requestCode) {
		sendRequest(url, toMap(params), requestCode);
	}

	public void sendFormRequest(String url, List<NameValuePair> params, int requestCode, boolean showLoading) {
		sendRequest(url, toMap(params), requestCode, showLoading, false);
	}

	private static Map<String, String> toMap(List<NameValuePair> pairs) {
		// Keeps the pairs in their order. A repeated name keeps only its last value.
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (pairs != null) {
			for (NameValuePair pair : pairs) {
				map.put(pair.getName(), pair.getValue());
			}
		}
		return map;
	}

	/** The answer (errcode 0) of the request sent with this code. */
	protected void handleResponse(JSONObject json, int requestCode) {
	}

	/** The server refused the request (a nonzero errcode); its errmsg has been shown. */
	protected void onRequestFailed(int requestCode) {
	}

	/** The request got no usable answer (network failure or not JSON). */
	protected void onRequestError(int requestCode) {
	}

	/**
	 * One instance per request, serving as both the success and the error listener.
	 */
	private class RequestCallback implements Response.Listener<String>, Response.ErrorListener {

		private final int requestCode;
		/**
		 * True when this request opened the loading dialog. Only then does a successful answer
		 * close it, so a dialog opened by another call stays on screen.
		 */
		private final boolean ownsLoading;

		RequestCallback(int requestCode, boolean ownsLoading) {
			this.requestCode = requestCode;
			this.ownsLoading = ownsLoading;
		}

		@Override
		public void onResponse(String body) {
			// Removed first, whatever happens next, so the list holds only requests that are still
			// waiting.
			requestListeners.remove(this);
			// A screen that is closing ignores the answer.
			if (isFinishing()) {
				return;
			}
			// A body that is not JSON counts as an error, not as a refusal.
			JSONObject json = ApiRequester.parseJson(body);
			if (json == null) {
				dismissLoadingDialog();
				showToast(R.string.unknown_json);
				onRequestError(requestCode);
				return;
			}
			// A missing errcode counts as 0, which means success.
			int errcode = json.optInt("errcode", 0);
			if (errcode == 0) {
				// The dialog is closed before handleResponse, so a subclass that sends a follow-up
				// request with loading can open it again.
				if (ownsLoading) {
					dismissLoadingDialog();
				}
				handleResponse(json, requestCode);
			} else if (errcode == ApiRequester.ERRCODE_SESSION_EXPIRED) {
				dismissLoadingDialog();
				// Passes the current session id, so the check in handleSessionExpired always lets
				// the sign-out go ahead.
				handleSessionExpired(App.getAccount(BaseActivity.this).getSessionid());
			} else {
				// A refusal closes the dialog even when another request opened it.
				dismissLoadingDialog();
				showToast(json.optString("errmsg"));
				onRequestFailed(requestCode);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			requestListeners.remove(this);
			if (isFinishing()) {
				return;
			}
			// Volley reports network failures and error statuses here, and the dialog is closed
			// whoever opened it.
			dismissLoadingDialog();
			showToast(R.string.network_error);
			onRequestError(requestCode);
		}
	}
}
