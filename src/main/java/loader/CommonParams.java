/*
 * Builds the two parameters that describe the client, appversion and device, as a new map or as
 * name/value pairs; callers add them to their own request parameters.
 */
package loader;

import android.content.Context;
import android.os.Build;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.sydatro.App;

/**
 * The parameters every account request carries about the client: the app's version name
 * ("appversion") and the device model ("device").
 */
public class CommonParams {

	public static Map<String, String> asMap(Context context) {
		// LinkedHashMap keeps appversion before device, the order asPairs and any form built from
		// the map follow. Each call returns a new map the caller may change.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("appversion", AppUtil.getVersionName(context));
		// Neither value is ever null: the version name falls back to "" and so does a null model.
		params.put("device", Build.MODEL == null ? "" : Build.MODEL);
		return params;
	}

	/** The same parameters, for the running app. */
	public static Map<String, String> getCommonParams() {
		return asMap(App.getInstance());
	}

	/** The same parameters as form pairs. */
	public static List<NameValuePair> asPairs() {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : getCommonParams().entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return pairs;
	}
}
