package cn.sydatro.domain;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A question of a paper of the older question screen (TestPaper, QuestionAct). isRight: "0" not
 * answered, "1" answered right, "2" answered wrong; setting the user's answer marks it.
 */
public class Question implements Serializable {

	private static final long serialVersionUID = 1L;

	private String qid;
	private int enginemode;
	private String quetypename;
	private String title;
	private String stem;
	private String[] option = new String[0];
	private String[] optionIDs = new String[0];
	private String answer;
	private String explanation;
	private String useranswer;
	private String isright = "0";
	private String zhishidian;
	private String knowcontent;

	/** A question of the paper's "questionlist"; the stem given is used when it has none. */
	public static Question parse(JSONObject json, String groupStem) {
		Question question = new Question();
		question.qid = json.optString("qid");
		question.enginemode = json.optInt("enginemode");
		question.quetypename = json.optString("quetypename");
		question.title = json.optString("title");
		question.stem = json.optString("stem");
		if (TextUtils.isEmpty(question.stem)) {
			question.stem = groupStem;
		}
		question.option = QuestionNew.toArray(json.opt("option"));
		question.optionIDs = QuestionNew.toArray(json.opt("optionids"));
		question.answer = json.optString("answer");
		question.explanation = json.optString("explanation");
		question.useranswer = json.optString("useranswer");
		question.isright = json.optString("isright", "0");
		question.zhishidian = json.optString("zhishidian");
		question.knowcontent = json.optString("knowcontent");
		return question;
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
			isright = QuestionNew.normalize(useranswer).equals(QuestionNew.normalize(answer)) ? "1" : "2";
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
