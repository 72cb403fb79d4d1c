/*
 * Runs a practice session over the paper held in App.getInstance().testPaper, with the single
 * field index as the only cursor into its question list. onCreate checks the paper and the current
 * course, builds the page and moves to the first question whose isRight is "0". showQuestion then
 * rebuilds the title, stem, option rows, submit button and analysis from the question at index. A
 * click on an option reaches answer, either directly or through submitMultipleChoice in engine
 * mode 2. answer stores the user's answer, redraws the page and posts every answered question of
 * the paper with the static submitAnswers. removeWrongQuestion and showAnalysis act on the same
 * index.
 */
package cn.sydatro.question;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.domain.Question;
import cn.sydatro.domain.TestPaper;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;
import cn.sydatro.pic.PicTextRenderer;
import cn.sydatro.util.UnitIdHelper;
import cn.sydatro.view.QuestionPopupMenu;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import loader.ApiRequester;
import loader.DensityUtil;

/**
 * The practice screen of a paper of the older kind (App.testPaper), one question at a time.
 * Extra: "learnType". A choice is marked right or wrong against the answer (a multiple choice is
 * handed in with the submit button), the analysis shows, and the paper's answers go to the
 * server (submitpaper). The menu (QuestionPopupMenu) offers the analysis, 有问必答, 考点精解 and,
 * when reviewing wrong questions, removing the question. The result is RESULT_OK once something
 * was answered or removed.
 */
public class QuestionAct extends BaseActivity implements View.OnClickListener {

	/**
	 * The endpoint that submitAnswers posts the answered questions of a paper to.
	 */
	private static final String SUBMIT_URL = "http://api.service.example/App/loadpaper/submitpaper.ashx";

	/**
	 * Taken from App in onCreate; every question and every removal goes through this object.
	 */
	private TestPaper paper;
	private String learnType;
	/**
	 * Position of the shown question in the paper's list; navigation and removal keep it between 0
	 * and size - 1.
	 */
	private int index;

	private TextView titleView;
	private TextView stemView;
	private LinearLayout optionRoot;
	private View submitButton;
	private TextView analysisView;
	private TextView indexView;
	private View menuButton;
	/**
	 * The clickable row of each option of the shown question, in option order.
	 * submitMultipleChoice reads their selected state.
	 */
	private final List<View> optionGroups = new ArrayList<View>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		paper = App.getInstance().testPaper;
		learnType = getIntent().getStringExtra("learnType");
		// Both values are needed later: the paper for every question, and the course for the
		// course id that submitAnswers sends. The return after finish keeps the views from being
		// set up at all.
		if (paper == null || paper.getQuestionList().isEmpty() || App.getInstance().currentCourse == null) {
			showToast("当前章节暂无试题");
			finish();
			return;
		}
		setContentView(R.layout.act_question);
		TitleBackFragment title = (TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		title.setTitleText(TextUtils.isEmpty(paper.getUnitname()) ? "练习" : paper.getUnitname());
		TextView menuText = title.getActionButton();
		menuText.setText("更多");
		menuText.setOnClickListener(this);
		// Kept as the anchor that the popup menu drops down from.
		menuButton = menuText;

		titleView = (TextView) findViewById(R.id.question_old_title);
		stemView = (TextView) findViewById(R.id.question_old_stem);
		optionRoot = (LinearLayout) findViewById(R.id.question_old_options);
		submitButton = findViewById(R.id.question_old_submit);
		analysisView = (TextView) findViewById(R.id.question_old_analysis);
		indexView = (TextView) findViewById(R.id.act_question_index);
		submitButton.setOnClickListener(this);
		findViewById(R.id.act_question_prev).setOnClickListener(this);
		findViewById(R.id.act_question_next).setOnClickListener(this);

		// A paper taken up again opens on its first unanswered question.
		List<Question> questions = paper.getQuestionList();
		// If no question has isRight "0", index stays 0 and the first question shows.
		for (int i = 0; i < questions.size(); i++) {
			if ("0".equals(questions.get(i).isRight())) {
				index = i;
				break;
			}
		}
		showQuestion();
	}

	private Question currentQuestion() {
		return paper.getQuestionList().get(index);
	}

	private static boolean isAnswered(Question question) {
		return !"0".equals(question.isRight());
	}

	private void showQuestion() {
		Question question = currentQuestion();
		// Shown one-based, so the third of ten questions reads 3/10.
		indexView.setText((index + 1) + "/" + paper.getQuestionList().size());
		render(titleView, "(" + question.getQuetypename() + ") " + question.getTitle(), false);
		if (TextUtils.isEmpty(question.getStem())) {
			stemView.setVisibility(View.GONE);
		} else {
			stemView.setVisibility(View.VISIBLE);
			render(stemView, question.getStem(), false);
		}

		// Rows of the previous question are dropped before the new ones are built, so optionGroups
		// always matches the rows on screen.
		optionRoot.removeAllViews();
		optionGroups.clear();
		String[] ids = question.getOptionIDs();
		String[] texts = question.getOption();
		// The stored answer is a comma list of option ids, and it decides which rows start
		// selected.
		List<String> chosen = split(question.getUseranswer());
		LayoutInflater inflater = LayoutInflater.from(this);
		// The ids drive the loop; an id without a matching text shows as an empty option.
		for (int i = 0; i < ids.length; i++) {
			View optionLayout = inflater.inflate(R.layout.sub_question_option, optionRoot, false);
			TextView tab = (TextView) optionLayout.findViewById(R.id.question_option_tab);
			// The letter comes from the position: 65 + i gives A for the first row and C for the
			// third.
			tab.setText(Html.fromHtml(String.valueOf(Character.toChars(65 + i))));
			render((TextView) optionLayout.findViewById(R.id.question_option_txt), i < texts.length ? texts[i] : "", true);
			View group = optionLayout.findViewById(R.id.question_option);
			// The tag carries the option id, which is what an answer is built from.
			group.setTag(ids[i]);
			boolean selected = chosen.contains(ids[i]);
			group.setSelected(selected);
			tab.setSelected(selected);
			group.setOnClickListener(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = DensityUtil.dip2px(this, 15.0F);
			params.rightMargin = DensityUtil.dip2px(this, 15.0F);
			params.topMargin = DensityUtil.dip2px(this, 20.0F);
			optionRoot.addView(optionLayout, params);
			optionGroups.add(group);
		}
		boolean answered = isAnswered(question);
		// The submit button is only for an unanswered question of engine mode 2, the mode in which
		// clicks toggle options instead of answering at once.
		submitButton.setVisibility(!answered && question.getEnginemode() == 2 ? View.VISIBLE : View.GONE);
		setAnalysisShown(answered);
	}

	/**
	 * Draws HTML with pictures through PicTextRenderer. If that throws, the raw string is set as
	 * plain text instead.
	 */
	private void render(TextView view, String html, boolean isOption) {
		try {
			new PicTextRenderer(this, view, html, isOption);
		} catch (Exception e) {
			e.printStackTrace();
			view.setText(html);
		}
	}

	/**
	 * Splits a comma list of ids into trimmed items. Null or empty input gives an empty list, so
	 * callers need no null check; for example, "12, 15" gives [12, 15].
	 */
	private static List<String> split(String answer) {
		List<String> ids = new ArrayList<String>();
		if (!TextUtils.isEmpty(answer)) {
			for (String id : answer.split(",")) {
				ids.add(id.trim());
			}
		}
		return ids;
	}

	/**
	 * Builds the analysis text from three parts. The result comes from isRight ("1" is right, "2"
	 * is wrong, anything else is 未作答). Both answers are shown as letters, and the explanation
	 * falls back to 暂无解析.
	 */
	private void setAnalysisShown(boolean shown) {
		if (!shown) {
			analysisView.setVisibility(View.GONE);
			return;
		}
		Question question = currentQuestion();
		String result = "1".equals(question.isRight()) ? "回答正确" : "2".equals(question.isRight()) ? "回答错误" : "未作答";
		String explanation = question.getExplanation();
		render(analysisView, result + "<br/>正确答案：" + toLetters(question, question.getAnswer())
				+ "&nbsp;&nbsp;您的答案：" + (TextUtils.isEmpty(question.getUseranswer()) ? "未作答" : toLetters(question, question.getUseranswer()))
				+ "<br/>解析：" + (TextUtils.isEmpty(explanation) ? "暂无解析" : explanation), false);
		analysisView.setVisibility(View.VISIBLE);
	}

	/** Option ids as the letters the options are shown with. */
	private static String toLetters(Question question, String ids) {
		// An id that matches no option is kept as it is. For example, ids "b,x" with options [a,
		// b] give "B,x".
		String[] optionIDs = question.getOptionIDs();
		StringBuilder letters = new StringBuilder();
		for (String id : split(ids)) {
			String letter = id;
			for (int i = 0; i < optionIDs.length; i++) {
				if (TextUtils.equals(optionIDs[i], id)) {
					letter = String.valueOf(Character.toChars(65 + i));
					break;
				}
			}
			if (letters.length() > 0) {
				letters.append(",");
			}
			letters.append(letter);
		}
		return letters.toString();
	}

	/** Shows or hides the analysis of the question (menu 答案解析). */
	public void showAnalysis() {
		// Toggles the analysis: a visible one is hidden, and a hidden one is rebuilt from the
		// current question.
		setAnalysisShown(analysisView.getVisibility() != View.VISIBLE);
	}

	/** Takes the question out of the paper under review (menu 移除错题). */
	public void removeWrongQuestion() {
		paper.getQuestionList().remove(index);
		// RESULT_OK is set before the check below, so it holds even when the screen then closes.
		setResult(RESULT_OK);
		// An empty paper cannot be shown, so the screen closes.
		if (paper.getQuestionList().isEmpty()) {
			showToast("错题已全部移除");
			finish();
			return;
		}
		// Removing the last question moves the cursor back one; otherwise the next question slides
		// into the same index. Example: with size 5 and index 4, removal leaves size 4 and index
		// 3.
		index = Math.min(index, paper.getQuestionList().size() - 1);
		showQuestion();
		showToast("已移除该错题");
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
			case R.id.title_back_right:
				// The menu gets whether learnType is "7", the current index and the name of this
				// screen.
				QuestionPopupMenu menu = new QuestionPopupMenu(this, "7".equals(learnType), index, "QuestionAct");
				menu.sourceType = menu.modeQuestion;
				menu.showAsDropDown(menuButton);
				break;
			case R.id.act_question_prev:
				// At the first question there is no move, only a toast; the next button does the
				// same at the last one.
				if (index > 0) {
					index--;
					showQuestion();
				} else {
					showToast("已经是第一题了");
				}
				break;
			case R.id.act_question_next:
				if (index < paper.getQuestionList().size() - 1) {
					index++;
					showQuestion();
				} else {
					showToast("已经是最后一题了");
				}
				break;
			case R.id.question_option:
				chooseOption(v);
				break;
			case R.id.question_old_submit:
				submitMultipleChoice();
				break;
			default:
				break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	private void chooseOption(View group) {
		Question question = currentQuestion();
		// An answered question is locked.
		if (isAnswered(question)) {
			return;
		}
		// In engine mode 2 a click only toggles the row and its letter tab; the answer waits for
		// the submit button.
		if (question.getEnginemode() == 2) {
			boolean selected = !group.isSelected();
			group.setSelected(selected);
			((ViewGroup) group).getChildAt(0).setSelected(selected);
			return;
		}
		// Any other mode answers at once with the id of the clicked option.
		answer(question, (String) group.getTag());
	}

	private void submitMultipleChoice() {
		StringBuilder answer = new StringBuilder();
		// Selected ids are joined in option order with commas; for example, the first and third
		// rows give "idA,idC".
		for (View group : optionGroups) {
			if (group.isSelected()) {
				if (answer.length() > 0) {
					answer.append(",");
				}
				answer.append(group.getTag());
			}
		}
		if (answer.length() == 0) {
			showToast("答案不能为空，请先选择答案再提交！");
			return;
		}
		answer(currentQuestion(), answer.toString());
	}

	private void answer(Question question, String answer) {
		// The answer is stored first, so that showQuestion and submitAnswers both see it.
		question.setUseranswer(answer);
		setResult(RESULT_OK);
		showQuestion();
		submitAnswers();
	}

	private void submitAnswers() {
		// The unit id is derived by UnitIdHelper from learnType and the current unit.
		submitAnswers(this, paper.getQuestionList(), String.valueOf(App.getInstance().currentCourse.getCourseId()),
				UnitIdHelper.getUnitId(learnType, App.getInstance().currentUnit), learnType, paper.getPaperid());
	}

	/** Hands the answered questions of a paper to the server, where the paper keeps them. */
	public static void submitAnswers(final BaseActivity activity, List<? extends Question> questions, String courseId,
			String unitId, String learnType, String paperId) {
		// Only questions with an answer are sent, each as an object of qid and useranswer. A JSON
		// error drops the whole submission without any request.
		JSONArray answers = new JSONArray();
		try {
			for (Question question : questions) {
				if (!TextUtils.isEmpty(question.getUseranswer())) {
					JSONObject item = new JSONObject();
					item.put("qid", question.getQid());
					item.put("useranswer", question.getUseranswer());
					answers.put(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		// The session id and the uid both come from the account that App holds for the activity.
		params.put("sessionid", App.getAccount(activity).getSessionid());
		params.put("uid", App.getAccount(activity).getUid());
		params.put("courseid", courseId);
		params.put("unitid", unitId);
		params.put("type", learnType);
		params.put("paperid", paperId);
		params.put("answers", answers.toString());
		// Not tied to the screen: the answers are kept even when it closes meanwhile.
		ApiRequester.request(SUBMIT_URL, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				JSONObject json = ApiRequester.parseJson(response);
				// A reply with a non-zero errcode shows its errmsg, but only while the activity is
				// not finishing. A null parse result shows nothing.
				if (json != null && json.optInt("errcode") != 0 && !activity.isFinishing()) {
					activity.showToast(json.optString("errmsg"));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				// The network error is always logged; the toast appears only while the activity is
				// still open.
				if (!activity.isFinishing()) {
					activity.showToast("答案保存失败，请检查网络");
				}
			}
		});
	}
}
