/*
 * Builds a paper from the server's JSON with parse and flattens composite groups, so the list
 * holds one Question for each answerable item. Missing fields come back as empty strings through
 * optString. Entries that are not objects are skipped, and the list keeps the JSON order, with the
 * parts of a group kept in their place.
 */
package cn.sydatro.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A paper of the older question screen (QuestionAct): the answer of loadinit_v3.2 /
 * loadinitbylid_v2, {"paperid", "unitname", "ebookunitid", "questionlist": [...]}. The parts of a
 * composite question (struct 2) come in the list one by one, each with the group's stem.
 */
public class TestPaper implements Serializable {

	/**
	 * Fixed at 1, so data written earlier is still read back as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String paperid;
	private String unitname;
	private String ebookunitid;
	private List<Question> questionList = new ArrayList<Question>();

	/** The paper in the answer; without a question list its list is empty. */
	public static TestPaper parse(JSONObject json) {
		TestPaper paper = new TestPaper();
		paper.paperid = json.optString("paperid");
		paper.unitname = json.optString("unitname");
		paper.ebookunitid = json.optString("ebookunitid");
		JSONArray list = json.optJSONArray("questionlist");
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.optJSONObject(i);
				// Null entries and plain values in the array are skipped, so the list can be
				// shorter than questionlist.
				if (item == null) {
					continue;
				}
				JSONArray subs = item.optJSONArray("subquestionlist");
				// struct defaults to 1, so an item without it is taken as a single question. A
				// struct 2 item that has no subquestionlist is also added whole, and it gets no
				// group stem.
				if (item.optInt("struct", 1) == 2 && subs != null) {
					for (int j = 0; j < subs.length(); j++) {
						JSONObject sub = subs.optJSONObject(j);
						if (sub != null) {
							// Each part gets the group's stem. optString returns an empty string
							// when the group has no stem.
							paper.questionList.add(Question.parse(sub, item.optString("stem")));
						}
					}
				} else {
					paper.questionList.add(Question.parse(item, null));
				}
			}
		}
		return paper;
	}

	public String getPaperid() {
		return paperid;
	}

	public String getUnitname() {
		return unitname;
	}

	/** The unit of the e-book that the paper's knowledge points belong to. */
	public String getEbookunitid() {
		return ebookunitid;
	}

	public List<Question> getQuestionList() {
		return questionList;
	}
}
