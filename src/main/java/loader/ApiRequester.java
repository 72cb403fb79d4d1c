/*
 * Sends HTTP requests through one lazily created Volley queue. The public helpers build a
 * TextRequest or JsonObjectRequest, and add tags it with the listener's hash code, turns off
 * caching and retries, and queues it. The queue's HurlStack passes each URL through rewrite just
 * before sending, so the api.server property is read per request. cancel and cancelAll drop queued
 * or running requests by tag or all at once, and parseJson turns a text answer into a JSON object.
 */
package loader;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import cn.sydatro.App;

/**
 * The app's one Volley request queue and the requests sent through it. Each request is tagged
 * with its listener's hash code, so {@link #cancel(int)} with that code drops it.
 * <p>
 * When the system property {@code api.server} is set (for example "http://127.0.0.1:8080"), every
 * URL's scheme, host and port are replaced by it; unset, URLs go out as written.
 */
public class ApiRequester {

	/** The system property naming the server that takes the place of every URL's own. */
	public static final String SERVER_PROPERTY = "api.server";

	/** The errcode of an answer to a request whose session the server no longer knows. */
	public static final int ERRCODE_SESSION_EXPIRED = 40051;

	/**
	 * One attempt of 15 s per request; add sets zero retries.
	 */
	private static final int TIMEOUT_MS = 15000;

	/**
	 * Created once by getQueue and shared by every request; access is guarded by the class lock in
	 * getQueue.
	 */
	private static RequestQueue queue;

	/** The queue, created on first use from the given context's application. */
	public static synchronized RequestQueue getQueue(Context context) {
		if (queue == null) {
			// The application context keeps the queue, which lives as long as the process, from
			// holding on to a screen.
			queue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
				@Override
				public String rewriteUrl(String originalUrl) {
					return rewrite(originalUrl);
				}
			}));
		}
		return queue;
	}

	private static RequestQueue getQueue() {
		return getQueue(App.getInstance());
	}

	/** Puts the api.server setting in place of the URL's scheme, host and port. */
	static String rewrite(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (TextUtils.isEmpty(server) || url == null) {
			return url;
		}
		int schemeEnd = url.indexOf("://");
		// A URL without a scheme has no host to replace and goes out unchanged.
		if (schemeEnd < 0) {
			return url;
		}
		int pathStart = schemeEnd + 3;
		while (pathStart < url.length() && "/?#".indexOf(url.charAt(pathStart)) < 0) {
			pathStart++;
		}
		while (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		return server + url.substring(pathStart);
	}

	/**
	 * Sends the params as a form POST (a GET when there are none); the listener gets the body
	 * as a String.
	 */
	public static <T> void request(String url, Map<String, String> params, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		// A null map means GET, while an empty map still means POST with an empty form. The
		// listener is handed the body String whatever T it declares.
		int method = params == null ? Request.Method.GET : Request.Method.POST;
		add(new TextRequest(method, url, params, listener, errorListener), listener);
	}

	/** Sends the params in the query string of a GET. */
	public static void get(String url, Map<String, String> params, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		// The params go into the URL, so the request itself carries none.
		add(new TextRequest(Request.Method.GET, withQuery(url, params), null, listener, errorListener), listener);
	}

	/** Sends the params as a form POST. */
	public static void post(String url, Map<String, String> params, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		add(new TextRequest(Request.Method.POST, url, params, listener, errorListener), listener);
	}

	/** POSTs the object as a JSON body; the answer is parsed as a JSON object. */
	public static void postJson(String url, JSONObject params, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// Volley's JsonObjectRequest sends the object as the body and parses the answer; its
		// listener becomes the tag, as in the other helpers.
		add(new JsonObjectRequest(Request.Method.POST, url, params, listener, errorListener), listener);
	}

	/**
	 * The JSON object in an answer body, which some endpoints send URL-encoded; null when the
	 * body is no JSON object either way.
	 */
	public static JSONObject parseJson(String body) {
		if (body == null) {
			return null;
		}
		try {
			// The plain body is tried first; only when it is not a JSON object is it URL-decoded
			// and tried again. Example: %7B%22a%22%3A1%7D decodes to {"a":1}.
			return new JSONObject(body);
		} catch (JSONException e) {
			try {
				return new JSONObject(URLDecoder.decode(body, "UTF-8"));
			} catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e2) {
				return null;
			}
		}
	}

	/** Cancels the requests whose listener has this hash code. */
	public static void cancel(final int tag) {
		getQueue().cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				// setTag stored the boxed hash code, so an Integer comparison matches it. Requests
				// with no listener have no tag and never match; every request whose listener
				// shares the hash code does.
				return Integer.valueOf(tag).equals(request.getTag());
			}
		});
	}

	/** Cancels every request still waiting or running. */
	public static void cancelAll() {
		getQueue().cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
	}

	private static void add(Request<?> request, Object listener) {
		// Without a listener the request gets no tag, and only cancelAll can drop it.
		if (listener != null) {
			request.setTag(listener.hashCode());
		}
		// Answers are never stored in or served from Volley's cache, so each call reaches the
		// server.
		request.setShouldCache(false);
		request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		getQueue().add(request);
	}

	private static String withQuery(String url, Map<String, String> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		StringBuilder builder = new StringBuilder(url);
		// '&' when the URL already has a query, so its existing parameters are kept.
		builder.append(url.indexOf('?') < 0 ? '?' : '&');
		boolean first = true;
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (!first) {
					builder.append('&');
				}
				first = false;
				// Keys and values are form-encoded as UTF-8 in the map's own iteration order.
				// Example: "u?a=1" with {b: "x y"} gives "u?a=1&b=x+y"; a null value gives just
				// "b=".
				builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
				if (entry.getValue() != null) {
					builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this is not expected to
			// happen.
			throw new IllegalStateException(e);
		}
		return builder.toString();
	}

	/** A request whose answer is text, read as UTF-8 unless the server names another charset. */
	private static class TextRequest extends Request<String> {

		private final Map<String, String> params;
		private final Response.Listener<?> listener;

		TextRequest(int method, String url, Map<String, String> params, Response.Listener<?> listener,
				Response.ErrorListener errorListener) {
			super(method, url, errorListener);
			this.params = params;
			this.listener = listener;
		}

		@Override
		protected Map<String, String> getParams() {
			if (params == null) {
				return null;
			}
			// Volley refuses null values in a form body.
			Map<String, String> form = new HashMap<String, String>();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getKey() != null) {
					// Entries with a null key are dropped; example: {a: null, null: "x"} sends
					// only a= with an empty value.
					form.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
				}
			}
			return form;
		}

		@Override
		protected Response<String> parseNetworkResponse(NetworkResponse response) {
			String text;
			try {
				// parseCharset reads the charset from Content-Type and falls back to UTF-8; a
				// charset name the platform lacks falls back to the platform default below.
				text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				text = new String(response.data);
			}
			return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		protected void deliverResponse(String response) {
			// Volley calls this on the main thread, so the listener may touch views; with no
			// listener the answer is read and dropped.
			if (listener != null) {
				((Response.Listener) listener).onResponse(response);
			}
		}
	}
}
