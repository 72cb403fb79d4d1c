/*
 * Builds a paper from the server's JSON with parse, turning each object of questionlist into a
 * QuestionNew in the same order. Missing fields come back as empty strings through optString.
 * Groups are not flattened here, so each entry is passed to QuestionNew whole.
 */
package cn.sydatro.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A paper of the question screens (QuestionActNew): the answer of loadnewpaper / loadrecordpaper,
 * {"paperid", "unitid", "unitname", "questionlist": [question, ...]}.
 */
public class TestPaperNew implements Serializable {

	/**
	 * Fixed at 1, so data written earlier is still read back as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String paperid;
	private String unitid;
	private String unitname;
	private List<QuestionNew> questionList = new ArrayList<QuestionNew>();

	/** The paper in the answer; without a question list its list is empty. */
	public static TestPaperNew parse(JSONObject json) {
		TestPaperNew paper = new TestPaperNew();
		paper.paperid = json.optString("paperid");
		paper.unitid = json.optString("unitid");
		paper.unitname = json.optString("unitname");
		JSONArray list = json.optJSONArray("questionlist");
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.optJSONObject(i);
				// Null entries and plain values are skipped, so the list can be shorter than
				// questionlist.
				if (item != null) {
					paper.questionList.add(QuestionNew.parse(item));
				}
			}
		}
		return paper;
	}

	public String getPaperid() {
		return paperid;
	}

	public String getUnitid() {
		return unitid;
	}

	public String getUnitname() {
		return unitname;
	}

	public List<QuestionNew> getQuestionList() {
		return questionList;
	}
}
