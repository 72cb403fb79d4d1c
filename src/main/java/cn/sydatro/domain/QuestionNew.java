package cn.sydatro.domain;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A question of a paper (TestPaperNew). The paper gives the outline (qid, struct, enginemode, type
 * name, answer, the user's answer, sub-questions); loadquestion fills in the text (title, stem,
 * options, explanation, knowledge points).
 * <p>
 * isRight: "0" not answered, "1" answered right, "2" answered wrong. Setting the user's answer
 * marks it against the answer.
 */
public class QuestionNew implements Serializable {

	private static final long serialVersionUID = 1L;

	private String qid;
	private String parentqid;
	private String unitId;
	private int struct;
	private int enginemode;
	private String quetypename;
	private String title;
	private String stem;
	private String[] option = new String[0];
	private String[] optionIDs = new String[0];
	private String optionList;
	private String answer;
	private String explanation;
	private String useranswer;
	private String isright = "0";
	private double fenzhi;
	private String collectstate;
	private String notecontent;
	private String statistics;
	private String videocode;
	private String zhishidian;
	private String knowcontent;
	private String qGuid;
	private String extent;
	private String thisType;
	private String pageCode;
	private String mark;
	private List<QuestionNew> subquestionList = new ArrayList<QuestionNew>();
	private int curSubQuestionIndex;
	private boolean hasLoadDetail;

	/** A question of the paper's "questionlist" (or of a "subquestionlist"). */
	public static QuestionNew parse(JSONObject json) {
		QuestionNew question = new QuestionNew();
		question.qid = json.optString("qid");
		question.parentqid = json.optString("parentqid");
		question.unitId = json.optString("unitid");
		question.struct = json.optInt("struct", 1);
		question.enginemode = json.optInt("enginemode");
		question.quetypename = json.optString("quetypename");
		question.title = json.optString("title");
		question.stem = json.optString("stem");
		question.option = toArray(json.opt("option"));
		question.optionIDs = toArray(json.opt("optionids"));
		question.answer = json.optString("answer");
		question.explanation = json.optString("explanation");
		question.useranswer = json.optString("useranswer");
		question.isright = json.optString("isright", "0");
		question.fenzhi = json.optDouble("fenzhi", 0);
		question.collectstate = json.optString("collectstate");
		question.videocode = json.optString("videocode");
		JSONArray subs = json.optJSONArray("subquestionlist");
		if (subs != null) {
			for (int i = 0; i < subs.length(); i++) {
				JSONObject sub = subs.optJSONObject(i);
				if (sub != null) {
					question.subquestionList.add(parse(sub));
				}
			}
		}
		return question;
	}

	/**
	 * A list given as a JSON array (or the text of one); "null" or empty gives none, other text
	 * is split at commas.
	 */
	static String[] toArray(Object value) {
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
			if (text.startsWith("[")) {
				try {
					array = new JSONArray(text);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (array == null) {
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
		return TextUtils.join(",", ids);
	}

	public String getQid() {
		return qid;
	}

	public String getParentqid() {
		return parentqid;
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public int getStruct() {
		return struct;
	}

	public void setStruct(int struct) {
		this.struct = struct;
	}

	public int getEnginemode() {
		return enginemode;
	}

	public void setEnginemode(int enginemode) {
		this.enginemode = enginemode;
	}

	public String getQuetypename() {
		return quetypename;
	}

	public void setQuetypename(String quetypename) {
		this.quetypename = quetypename;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStem() {
		return stem;
	}

	public void setStem(String stem) {
		this.stem = stem;
	}

	public String[] getOption() {
		return option;
	}

	/** The option texts, as the text of a JSON array. */
	public void setOption(String option) {
		this.option = toArray(option);
	}

	public String[] getOptionIDs() {
		return optionIDs;
	}

	/** The option ids, as the text of a JSON array. */
	public void setOptionIDs(String optionIDs) {
		this.optionIDs = toArray(optionIDs);
	}

	public void setOptionList(String optionList) {
		this.optionList = optionList;
	}

	public String getAnswer() {
		return answer;
	}

	public String getExplanation() {
		return explanation;
	}

	public void setExplanation(String explanation) {
		this.explanation = explanation;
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
			isright = normalize(useranswer).equals(normalize(answer)) ? "1" : "2";
		}
	}

	public String isRight() {
		return isright;
	}

	public void setFenzhi(double fenzhi) {
		this.fenzhi = fenzhi;
	}

	public void setCollectstate(String collectstate) {
		this.collectstate = collectstate;
	}

	public void setNotecontent(String notecontent) {
		this.notecontent = notecontent;
	}

	public String getStatistics() {
		return statistics;
	}

	public void setStatistics(String statistics) {
		this.statistics = statistics;
	}

	public String getVideocode() {
		return videocode;
	}

	public void setVideocode(String videocode) {
		this.videocode = videocode;
	}

	/** The knowledge point names, one a line. */
	public String getZhishidian() {
		return zhishidian;
	}

	public void setZhishidian(String zhishidian) {
		this.zhishidian = zhishidian;
	}

	/** The knowledge point codes, one a line. */
	public String getKnowcontent() {
		return knowcontent;
	}

	public void setKnowcontent(String knowcontent) {
		this.knowcontent = knowcontent;
	}

	public void setqGuid(String qGuid) {
		this.qGuid = qGuid;
	}

	public void setExtent(String extent) {
		this.extent = extent;
	}

	public void setThisType(String thisType) {
		this.thisType = thisType;
	}

	public void setPageCode(String pageCode) {
		this.pageCode = pageCode;
	}

	/** The user's mark on the question (重点, 难点, 不会), null when unmarked. */
	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public List<QuestionNew> getSubquestionList() {
		return subquestionList;
	}

	public int getCurSubQuestionIndex() {
		return curSubQuestionIndex;
	}

	public void setCurSubQuestionIndex(int curSubQuestionIndex) {
		this.curSubQuestionIndex = curSubQuestionIndex;
	}

	public boolean isHasLoadDetail() {
		return hasLoadDetail;
	}

	public void setHasLoadDetail(boolean hasLoadDetail) {
		this.hasLoadDetail = hasLoadDetail;
	}
}
