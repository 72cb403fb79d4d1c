/*
 * Fragment base that passes toasts and dialogs to the host activity when it is a BaseActivity, and
 * runs server requests through ApiRequester. Each request gets its own RequestCallback, which
 * stays in requestListeners until it answers, so onDestroy can cancel whatever is still pending.
 * The callback parses the JSON body and sends it, according to its errcode, to the overridable
 * hooks.
 */
package cn.sydatro.question;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import cn.sydatro.main.BaseActivity;
import cn.sydatro.view.ConfirmDialog;
import loader.ApiRequester;

/**
 * Base of the fragments of the main screens: toasts and dialogs (through the host
 * {@link BaseActivity}), and requests whose JSON answers come back in
 * {@link #handleResponse(JSONObject, int)}.
 * <p>
 * A request is announced to {@link #onRequestStarted(int)}; when it ends, {@link #onSyncFinished(int)}
 * is told first. An answer with errcode 0 (or none) goes to handleResponse; another errcode is
 * shown as a toast (its errmsg) and reported to {@link #onRequestFailed(int)}, as is a network
 * failure; errcode 40051 (session expired) goes to {@link #handleSessionExpired(String)}. Answers
 * that arrive after the fragment left its activity are dropped.
 */
public class BaseCourseFragment extends Fragment {

	protected Context context;
	/**
	 * Both are set in onAttach and are null before the fragment is first attached.
	 */
	protected Activity activity;
	/** Log tag: the class's simple name. */
	protected String tag = getClass().getSimpleName();

	/**
	 * Callbacks of requests still in flight; each one removes itself when it answers.
	 */
	private final List<Object> requestListeners = new ArrayList<Object>();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		this.activity = getActivity();
	}

	@Override
	public void onDestroy() {
		for (Object listener : requestListeners) {
			// Each pending request is cancelled, keyed by its callback's hashCode; an answer that
			// still arrives is dropped by the isAdded check in the callback.
			ApiRequester.cancel(listener.hashCode());
		}
		requestListeners.clear();
		super.onDestroy();
	}

	private BaseActivity host() {
		// Null when detached or when the host is another kind of activity, and the helpers below
		// then do nothing.
		return getActivity() instanceof BaseActivity ? (BaseActivity) getActivity() : null;
	}

	/** Messages for this fragment. */
	public void handleMessage(Message msg) {
	}

	public void showToast(String text) {
		// No toast when detached or for empty text, so a missing errmsg shows nothing.
		if (getActivity() != null && !TextUtils.isEmpty(text)) {
			Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
		}
	}

	public void showToast(int resId) {
		if (getActivity() != null) {
			showToast(getActivity().getString(resId));
		}
	}

	public void showLoadingDialog(boolean cancelable) {
		if (host() != null) {
			host().showLoadingDialog(cancelable);
		}
	}

	public void dismissLoadingDialog() {
		if (host() != null) {
			host().dismissLoadingDialog();
		}
	}

	/** A message with an OK button that calls the listener. */
	public void showConfirmDialog(String message, ConfirmDialog.DialogButtonListener listener) {
		if (host() != null) {
			host().showConfirmDialog(message, listener);
		}
	}

	/** The server no longer knows the session: the host signs the user out. */
	public void handleSessionExpired(String sessionid) {
		if (host() != null) {
			host().handleSessionExpired(sessionid);
		}
	}

	public void sendRequest(String url, Map<String, String> params, int requestCode) {
		// Announced before the request is built; a null params map is sent as an empty one.
		onRequestStarted(requestCode);
		RequestCallback callback = new RequestCallback(requestCode);
		// Tracked before sending, so onDestroy can cancel it.
		requestListeners.add(callback);
		ApiRequester.request(url, params == null ? new HashMap<String, String>() : params, callback, callback);
	}

	public void request(String url, List<NameValuePair> params, int requestCode) {
		// LinkedHashMap keeps the pairs in order; a repeated name keeps its last value.
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (params != null) {
			for (NameValuePair pair : params) {
				map.put(pair.getName(), pair.getValue());
			}
		}
		sendRequest(url, map, requestCode);
	}

	/** A request with this code is about to go out. */
	protected void onRequestStarted(int requestCode) {
	}

	/** The request with this code has ended, whatever its outcome. */
	protected void onSyncFinished(int requestCode) {
	}

	/** The answer (errcode 0) of the request sent with this code. */
	protected void handleResponse(JSONObject json, int requestCode) throws Exception {
	}

	/** The request was refused by the server or got no usable answer; a toast has told why. */
	protected void onRequestFailed(int requestCode) {
	}

	private class RequestCallback implements Response.Listener<String>, Response.ErrorListener {

		private final int requestCode;

		RequestCallback(int requestCode) {
			this.requestCode = requestCode;
		}

		@Override
		public void onResponse(String body) {
			// Removed first on both paths, so the list only holds unanswered requests.
			requestListeners.remove(this);
			// A detached fragment ignores the answer, and onSyncFinished is then not called
			// either.
			if (!isAdded()) {
				return;
			}
			onSyncFinished(requestCode);
			JSONObject json = ApiRequester.parseJson(body);
			if (json == null) {
				showToast(R.string.unknown_json);
				onRequestFailed(requestCode);
				return;
			}
			// A missing errcode counts as 0, so such a body is treated as success.
			int errcode = json.optInt("errcode", 0);
			if (errcode == 0) {
				// An exception in handleResponse is printed and swallowed; onRequestFailed is not
				// called for it.
				try {
					handleResponse(json, requestCode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (errcode == ApiRequester.ERRCODE_SESSION_EXPIRED) {
				// The expired-session path calls neither handleResponse nor onRequestFailed, and
				// shows no toast.
				handleSessionExpired(App.getAccount(getActivity()).getSessionid());
			} else {
				showToast(json.optString("errmsg"));
				onRequestFailed(requestCode);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			requestListeners.remove(this);
			if (!isAdded()) {
				return;
			}
			onSyncFinished(requestCode);
			showToast(R.string.network_error);
			onRequestFailed(requestCode);
		}
	}
}
