/*
 * Passes a URL, form parameters and listeners straight to ApiRequester.request, so these requests
 * share its queue and handling.
 */
package loader;

import com.android.volley.Response;

import java.util.HashMap;

/**
 * Plain text requests; they go out through {@link ApiRequester}'s queue.
 */
public class HttpHelper {

	public static void request(String url, HashMap<String, String> params, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		ApiRequester.request(url, params, listener, errorListener);
	}
}
