/*
 * Extends Question with the fields of the newer paper screen: parent id, unit, structure, score,
 * collect state, video code, notes, marks and a tree of sub-questions. parse reads the shared keys
 * through read, then the extra keys, then each object of subquestionlist recursively, so one call
 * builds the whole tree. The question text is filled later through the setters; setOption and
 * setOptionIDs pass their input through toArray. hasLoadDetail and curSubQuestionIndex are plain
 * values kept for callers; nothing here sets them.
 */
package cn.sydatro.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A question of a paper (TestPaperNew). The paper gives the outline (qid, struct, enginemode, type
 * name, answer, the user's answer, sub-questions); loadquestion fills in the text (title, stem,
 * options, explanation, knowledge points).
 * <p>
 * isRight: "0" not answered, "1" answered right, "2" answered wrong. Setting the user's answer
 * marks it against the answer.
 */
public class QuestionNew extends Question {

	private static final long serialVersionUID = 1L;

	private String parentqid;
	private String unitId;
	private int struct;
	private String optionList;
	private double fenzhi;
	private String collectstate;
	private String notecontent;
	private String statistics;
	private String videocode;
	private String qGuid;
	private String extent;
	private String thisType;
	private String pageCode;
	private String mark;
	/**
	 * Has no setter; it grows only in parse or through the list that getSubquestionList returns.
	 */
	private List<QuestionNew> subquestionList = new ArrayList<QuestionNew>();
	/**
	 * An index into subquestionList that is not checked against the list's size.
	 */
	private int curSubQuestionIndex;
	private boolean hasLoadDetail;

	/** A question of the paper's "questionlist" (or of a "subquestionlist"). */
	public static QuestionNew parse(JSONObject json) {
		QuestionNew question = new QuestionNew();
		question.read(json);
		question.parentqid = json.optString("parentqid");
		question.unitId = json.optString("unitid");
		// A missing struct gives 1, while the other ints read here default to 0.
		question.struct = json.optInt("struct", 1);
		question.fenzhi = json.optDouble("fenzhi", 0);
		question.collectstate = json.optString("collectstate");
		question.videocode = json.optString("videocode");
		// A missing or non-array subquestionlist gives null here, and the list stays empty.
		JSONArray subs = json.optJSONArray("subquestionlist");
		if (subs != null) {
			for (int i = 0; i < subs.length(); i++) {
				JSONObject sub = subs.optJSONObject(i);
				if (sub != null) {
					// Each sub-question is parsed the same way, including its own subquestionlist,
					// so nesting has no fixed depth. Its parentqid comes only from its own JSON.
					question.subquestionList.add(parse(sub));
				}
			}
		}
		return question;
	}

	public String getParentqid() {
		return parentqid;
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

	/**
	 * These setters write fields declared in Question, which has only getters for them, so text
	 * loaded later can fill a question first built from the outline.
	 */
	public void setEnginemode(int enginemode) {
		this.enginemode = enginemode;
	}

	public void setQuetypename(String quetypename) {
		this.quetypename = quetypename;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setStem(String stem) {
		this.stem = stem;
	}

	/** The option texts, as the text of a JSON array. */
	public void setOption(String option) {
		// Array text such as ["A","B"] gives two items. Other text is split at commas, and null or
		// "null" gives an empty array, as in toArray.
		this.option = toArray(option);
	}

	/** The option ids, as the text of a JSON array. */
	public void setOptionIDs(String optionIDs) {
		this.optionIDs = toArray(optionIDs);
	}

	public void setOptionList(String optionList) {
		this.optionList = optionList;
	}

	public void setExplanation(String explanation) {
		this.explanation = explanation;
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

	public void setZhishidian(String zhishidian) {
		this.zhishidian = zhishidian;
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
