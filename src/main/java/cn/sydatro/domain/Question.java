/*
 * Represents one exam question, plus the parsing and marking that QuestionNew reuses. read copies
 * the common keys with empty or zero defaults. toArray turns option values given as arrays, array
 * text or comma text into string arrays. setUseranswer grades by comparing both answers after
 * normalize turns them into sorted id sets. Fields are package-private so the subclass can set
 * them directly.
 */
package cn.sydatro.domain;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.TreeSet;

/**
 * A question of a paper of the older question screen (TestPaper, QuestionAct), and the part
 * that the questions of the newer one (QuestionNew) share. isRight: "0" not answered, "1"
 * answered right, "2" answered wrong; setting the user's answer marks it.
 */
public class Question implements Serializable {

	private static final long serialVersionUID = 1L;

	String qid;
	int enginemode;
	String quetypename;
	String title;
	String stem;
	/**
	 * Both start as empty arrays, so their getters never return null, even before read runs.
	 */
	String[] option = new String[0];
	String[] optionIDs = new String[0];
	String answer;
	String explanation;
	String useranswer;
	String isright = "0";
	String zhishidian;
	String knowcontent;

	/** A question of the paper's "questionlist"; the stem given is used when it has none. */
	public static Question parse(JSONObject json, String groupStem) {
		Question question = new Question();
		question.read(json);
		// A missing or empty stem takes groupStem, which may itself be null.
		if (TextUtils.isEmpty(question.stem)) {
			question.stem = groupStem;
		}
		question.zhishidian = json.optString("zhishidian");
		question.knowcontent = json.optString("knowcontent");
		return question;
	}

	/** Takes the fields that every paper gives a question. */
	void read(JSONObject json) {
		qid = json.optString("qid");
		enginemode = json.optInt("enginemode");
		quetypename = json.optString("quetypename");
		title = json.optString("title");
		stem = json.optString("stem");
		option = toArray(json.opt("option"));
		optionIDs = toArray(json.opt("optionids"));
		answer = json.optString("answer");
		explanation = json.optString("explanation");
		useranswer = json.optString("useranswer");
		// A missing isright key gives "0"; a present value is kept as sent, without being checked
		// against the answer.
		isright = json.optString("isright", "0");
	}

	/**
	 * A list given as a JSON array (or the text of one); "null" or empty gives none, other text
	 * is split at commas.
	 */
	static String[] toArray(Object value) {
		// JSONObject.NULL is org.json's marker for a JSON null, so it is treated like a missing
		// value.
		if (value == null || value == JSONObject.NULL) {
			return new String[0];
		}
		JSONArray array = null;
		if (value instanceof JSONArray) {
			array = (JSONArray) value;
		} else {
			String text = String.valueOf(value).trim();
			if (TextUtils.isEmpty(text) || "null".equals(text)) {
				return new String[0];
			}
			// Text such as ["A","B"] is parsed as an array. If parsing fails, the stack trace is
			// printed and the text falls through to the comma split.
			if (text.startsWith("[")) {
				try {
					array = new JSONArray(text);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (array == null) {
				// Example: "A,B,C" gives [A, B, C]. Items are not trimmed, so "A, B" gives "A" and
				// " B".
				return text.split(",");
			}
		}
		String[] items = new String[array.length()];
		for (int i = 0; i < items.length; i++) {
			items[i] = array.optString(i);
		}
		return items;
	}

	/** Option ids as a set: "B, A" and "A,B" are the same answer. */
	static String normalize(String answer) {
		TreeSet<String> ids = new TreeSet<String>();
		if (answer != null) {
			for (String id : answer.split(",")) {
				if (id.trim().length() > 0) {
					ids.add(id.trim());
				}
			}
		}
		// Blanks are dropped, duplicates merged and ids sorted as strings, so " B, A,A" becomes
		// "A,B". A null answer gives "".
		return TextUtils.join(",", ids);
	}

	public String getQid() {
		return qid;
	}

	public int getEnginemode() {
		return enginemode;
	}

	public String getQuetypename() {
		return quetypename;
	}

	public String getTitle() {
		return title;
	}

	public String getStem() {
		return stem;
	}

	public String[] getOption() {
		return option;
	}

	public String[] getOptionIDs() {
		return optionIDs;
	}

	public String getAnswer() {
		return answer;
	}

	public String getExplanation() {
		return explanation;
	}

	public String getUseranswer() {
		return useranswer;
	}

	/** Keeps the user's answer and marks it right or wrong against the answer. */
	public void setUseranswer(String useranswer) {
		this.useranswer = useranswer;
		if (TextUtils.isEmpty(useranswer)) {
			isright = "0";
		} else {
			// Example: the answer "A,C" and the user answer "C,A" both normalize to "A,C", which
			// gives "1". An empty or null user answer resets the mark to "0".
			isright = normalize(useranswer).equals(normalize(answer)) ? "1" : "2";
		}
	}

	public String isRight() {
		return isright;
	}

	/** The knowledge point names, one a line. */
	public String getZhishidian() {
		return zhishidian;
	}

	/** The knowledge point codes, one a line. */
	public String getKnowcontent() {
		return knowcontent;
	}
}
