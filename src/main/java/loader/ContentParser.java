/*
 * Turns a question's content text into a flat map of its top-level keys; nested objects and arrays
 * stay as JSONObject and JSONArray values.
 */
package loader;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the "content" of a question (loadquestion): a JSON object in text, whose keys (Title,
 * Stem, Option, OptionID, Explanation ...) become the map's keys.
 */
public class ContentParser {

	/** The keys and values of the object; a JSON null is null; nothing when the text is no object. */
	public static Map<String, Object> parse(String content) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (TextUtils.isEmpty(content)) {
			return map;
		}
		try {
			JSONObject json = new JSONObject(content);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = json.get(key);
				// JSON null is stored as a Java null under its key. Example:
				// {"Title":"a","Explanation":null} gives Title → "a" and Explanation → null, with
				// containsKey still true.
				map.put(key, value == JSONObject.NULL ? null : value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}
}
