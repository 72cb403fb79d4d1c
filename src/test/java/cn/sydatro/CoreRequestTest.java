/*
 * Checks the request path against the stub server. A login post with a wrong encrypted password
 * must reach the server and come back on the main looper. The answer must carry a non-zero errcode
 * and a message.
 */
package cn.sydatro;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import loader.ApiRequester;
import loader.CryptoUtil;

public class CoreRequestTest extends StubServerTest {

	/** The placeholder host is rewritten to the stub server, and the answer arrives on the main looper. */
	@Test
	public void requestReachesTheServerNamedByApiServer() throws Exception {
		// One-element arrays, because the anonymous listener can only capture effectively final
		// locals but must hand its results back.
		final JSONObject[] answer = new JSONObject[1];
		final boolean[] onMain = new boolean[1];
		Map<String, String> params = new HashMap<>();
		params.put("user", "student1");
		params.put("pwd", CryptoUtil.encrypt("wrong-password", "<encryption-key>"));
		// Called first so the queue is set up with the Robolectric application before post sends.
		ApiRequester.getQueue(org.robolectric.RuntimeEnvironment.getApplication());
		ApiRequester.post("http://api.account.example/Api/applogin.ashx", params, new com.android.volley.Response.Listener<String>() {
			public void onResponse(String body) {
				onMain[0] = Looper.myLooper() == Looper.getMainLooper();
				answer[0] = ApiRequester.parseJson(body);
			}
		}, null);

		// With no error listener, a failed request leaves answer empty and the wait fails after
		// ten seconds.
		waitFor(() -> answer[0] != null);
		assertTrue(onMain[0]);
		assertNotEquals(0, answer[0].getInt("errcode"));
		assertTrue(answer[0].getString("errmsg").length() > 0);
	}
}
