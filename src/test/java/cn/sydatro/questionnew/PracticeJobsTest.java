/*
 * Robolectric tests of chapter practice: choosing a chapter from a home-grid module, answering
 * each kind of question, the analysis, the question menus and the popups of the question screen.
 * openModule and startPaper follow the app's own path. A click starts an intent, nextStarted takes
 * it, and the test builds the next activity from it. page and subPage then poll the fragment
 * managers until the question's view exists. The paper on screen is read from the activity or from
 * App's testPaperNew, and the answers that arrived are read from the server by paper id. Dialog
 * and popup helpers wait for the latest one to show before reading or clicking it.
 */
package cn.sydatro.questionnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.StubServerTest;
import cn.sydatro.domain.QuestionNew;
import cn.sydatro.main.MainAct;
import cn.sydatro.question.AskAnswerAct;
import cn.sydatro.question.KnowledgePointAct;
import cn.sydatro.question.QuestionAct;
import cn.sydatro.question.SelectUnitAct;

/** A chapter's paper, answering each kind of question, the analysis, the question menus and popups. */
public class PracticeJobsTest extends StubServerTest {

	/**
	 * Chapter titles exactly as the chapter list shows them.
	 */
	private static final String UNIT1 = "第一章 金融市场概述";
	private static final String UNIT2 = "第二章 货币市场";

	@Before
	public void freshAppAndServer() {
		// A fresh store per test (papers and answers stay inside their test), and a newly started app's statics.
		startAfresh();
	}

	// ------------------------------------------------------------------ 1. choose a chapter

	@Test
	public void chooseAChapterAndStartPractising() {
		SelectUnitAct units = openModule(loginToHome("student1", "abc123"), "模拟测试");
		assertEquals(Arrays.asList(UNIT1, UNIT2), rows(list(units)));

		clickRow(list(units), UNIT1);
		Intent intent = nextStarted(units, QuestionActNew.class);
		// This module's papers use learn type 5, and the first visit does not open in analysis
		// mode.
		assertEquals("5", intent.getStringExtra("learnType"));
		assertFalse(intent.getBooleanExtra("isAnalysisMode", true));
		String paperid = App.getInstance().testPaperNew.getPaperid();
		// The paper App holds must be the one the server last made for this user, course, unit and
		// type.
		assertEquals(paperid, server.lastPaperId("10001", 101, "1011", "5"));
		// Clicks only start intents, so the question screen is built from the intent by hand.
		QuestionActNew questions = Robolectric.buildActivity(QuestionActNew.class, intent).setup().get();
		assertEquals(UNIT1, text(questions.findViewById(R.id.title_back_text)));
		View page = page(questions);
		assertEquals("1", text(page.findViewById(R.id.cur_question)));
		assertEquals("5", text(page.findViewById(R.id.total_question)));
		assertTrue(text(page.findViewById(R.id.question_title)).endsWith("按交易期限划分，期限在一年以内的金融市场是（ ）。"));

		// Again: the last record is offered; taken, it is the same paper; declined, a new one.
		clickRow(list(units), UNIT1);
		assertEquals("是否导入最近一次的学习记录？", dialogText(R.id.confirm_dialog_message));
		clickDialog(R.id.confirm_dialog_positive);
		nextStarted(units, QuestionActNew.class);
		assertEquals(paperid, App.getInstance().testPaperNew.getPaperid());
		clickRow(list(units), UNIT1);
		clickDialog(R.id.confirm_dialog_negative);
		nextStarted(units, QuestionActNew.class);
		assertNotEquals(paperid, App.getInstance().testPaperNew.getPaperid());
		assertEquals(App.getInstance().testPaperNew.getPaperid(), server.lastPaperId("10001", 101, "1011", "5"));
	}

	@Test
	public void theFreeTrialAllowsTheFirstChapterWithTheMenuLocked() {
		SelectUnitAct units = openModule(loginToHome("13800000002", "pass456"), "免费试用");
		// The free trial hides the tabs of the chapter list.
		assertEquals(View.GONE, units.findViewById(R.id.select_unit_tabs).getVisibility());
		// Tapping the second chapter explains that only one chapter is free. Confirming opens the
		// first chapter on a learn type 15 paper.
		clickRow(list(units), UNIT2);
		assertEquals("亲，只有一章可以免费试用哟", dialogText(R.id.confirm_dialog_message));
		clickDialog(R.id.confirm_dialog_positive);
		QuestionActNew questions = Robolectric.buildActivity(QuestionActNew.class, nextStarted(units, QuestionActNew.class)).setup().get();
		assertEquals(UNIT1, questions.paper.getUnitname());
		assertNotNull(server.lastPaperId("10002", 101, "1011", "15"));

		// Not bought: both modules are listed but locked, and the tip is a text dialog.
		page(questions);
		ListView menu = openMenu(questions);
		assertEquals(Arrays.asList("答案解析", "有问必答", "考点精解"), rows(menu));
		clickRow(menu, "考点精解");
		// A locked module tip uses a text dialog, read by the message id rather than the confirm
		// dialog's.
		assertEquals("您的课程尚未开通考点精解功能", dialogText(R.id.message));
		assertEquals(null, shadowOf(questions).getNextStartedActivity());
	}

	@Test
	public void knowledgePointsAndPreExamTalks() {
		MainAct main = loginToHome("student1", "abc123");
		// The knowledge-point tab lists the points that have questions; one opens a paper of its questions.
		SelectUnitAct units = openModule(main, "模拟测试");
		// The knowledge-point tab replaces the rows, so the wait is for a point to appear.
		units.findViewById(R.id.select_unit_tab_knowledge).performClick();
		waitFor(() -> rows(list(units)).contains("回购协议"));
		assertEquals(Arrays.asList("金融市场的分类", "金融市场的功能", "回购协议"), rows(list(units)));
		clickRow(list(units), "回购协议");
		nextStarted(units, QuestionActNew.class);
		// The point's paper holds its three questions and is named after the point.
		assertEquals(3, App.getInstance().testPaperNew.getQuestionList().size());
		assertEquals("回购协议", App.getInstance().testPaperNew.getUnitname());

		// The pre-exam talks (18) list their own units.
		SelectUnitAct talks = Robolectric.buildActivity(SelectUnitAct.class, new Intent(main, SelectUnitAct.class)
				.putExtra("title", "考前串讲").putExtra("LearnType", "18")).setup().get();
		// The pre-exam talks are opened directly with learn type 18 and a title, and listed once
		// their units arrive.
		waitFor(() -> list(talks).getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("考前串讲一：金融市场框架", "考前串讲二：货币市场重点"), rows(list(talks)));
		// A talk has no questions: the message, and the loading dialog goes away.
		clickRow(list(talks), "考前串讲一：金融市场框架");
		// An empty question list only gives a toast, and the loading dialog must have closed.
		assertEquals("您查找的题目列表为空", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void reviewingWrongQuestions() {
		MainAct main = loginToHome("student1", "abc123");
		QuestionActNew practice = startPaper(openModule(main, "模拟测试"), UNIT1);
		// Option A is wrong for the first question, which puts that chapter under review.
		clickOption(page(practice), 0);
		waitFor(() -> !server.paperAnswers(practice.paper.getPaperid()).isEmpty());

		// The wrong answer's chapter is under review; answered right there, the question can be removed.
		SelectUnitAct wrong = openModule(main, "错题回顾");
		assertEquals(Arrays.asList(UNIT1), rows(list(wrong)));
		QuestionActNew review = startPaper(wrong, UNIT1);
		// The review paper holds just the one wrong question.
		assertEquals(1, review.paper.getQuestionList().size());
		// Option B is right this time, which adds the remove item to the menu.
		clickOption(page(review), 1);
		waitFor(() -> !server.paperAnswers(review.paper.getPaperid()).isEmpty());
		ListView menu = openMenu(review);
		assertEquals(Arrays.asList("答案解析", "有问必答", "考点精解", "移除错题"), rows(menu));
		clickRow(menu, "移除错题");
		// Removing the last wrong question shows a toast and finishes the screen.
		assertEquals("错题已全部移除", ShadowToast.getTextOfLatestToast());
		assertTrue(review.isFinishing());

		// Nothing wrong is left: a new review paper of the chapter is empty.
		clickRow(list(wrong), UNIT1);
		// Declining the last record asks for a new review paper, which is empty: a toast, and no
		// screen starts.
		clickDialog(R.id.confirm_dialog_negative);
		waitFor(() -> "当前章节暂无试题".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(wrong).getNextStartedActivity());
	}

	// ------------------------------------------------------------------ 2, 3. answering

	@Test
	public void answerSingleMultipleAndJudgementQuestions() {
		SelectUnitAct units = openModule(loginToHome("student1", "abc123"), "模拟测试");
		QuestionActNew questions = startPaper(units, UNIT1);
		String paperid = questions.paper.getPaperid();
		View page = page(questions);
		assertEquals("(单选题)", text(page.findViewById(R.id.question_type)));
		// The analysis stays hidden until the question is answered.
		assertEquals(null, analysis(page));
		// Option index 1 is B, the right answer.
		clickOption(page, 1);
		assertEquals("回答正确", analysis(page));
		assertTrue(text(page.findViewById(R.id.analysis_answer)).contains("正确答案：B"));
		// An answered question is locked.
		clickOption(page, 2);
		// The second click is ignored, because an answered question keeps its first answer.
		assertEquals("B", questions.paper.getQuestionList().get(0).getUseranswer());

		questions.findViewById(R.id.act_question_next).performClick();
		page = page(questions);
		clickOption(page, 0);
		assertEquals("回答错误", analysis(page));
		// A wrong answer shows both the right answer and the user's.
		assertTrue(text(page.findViewById(R.id.analysis_answer)).contains("正确答案：D    您的答案：A"));

		questions.findViewById(R.id.act_question_next).performClick();
		page = page(questions);
		assertEquals("(多选题)", text(page.findViewById(R.id.question_type)));
		clickOption(page, 2);
		// The second click deselects C, so submitting with nothing chosen shows the app's own
		// toast.
		clickOption(page, 2);
		assertTrue(page.findViewById(R.id.btn_multi_submit).isShown());
		page.findViewById(R.id.btn_multi_submit).performClick();
		assertEquals("答案不能为空，请先选择答案再提交！", text(ShadowToast.getLatestToast().getView().findViewById(R.id.my_toast_text)));
		clickOption(page, 3);
		clickOption(page, 0);
		clickOption(page, 1);
		// A multiple-choice question is judged only on submit, whatever its selection.
		assertEquals(null, analysis(page));
		page.findViewById(R.id.btn_multi_submit).performClick();
		assertEquals("回答正确", analysis(page));

		questions.findViewById(R.id.act_question_next).performClick();
		page = page(questions);
		assertEquals("(判断题)", text(page.findViewById(R.id.question_type)));
		clickOption(page, 0);
		assertEquals("回答错误", analysis(page));
		waitFor(() -> server.paperAnswers(paperid).size() == 4);
		// Options chosen as D, A, B are stored as A,B,D. The map lists the four answers by
		// question id.
		assertEquals("{10101=B, 10102=A, 10103=A,B,D, 10104=A}", server.paperAnswers(paperid).toString());
		// Answering sets RESULT_OK on the screen.
		assertEquals(Activity.RESULT_OK, shadowOf(questions).getResultCode());

		// Taken up again, the paper keeps its answers and opens on the first unanswered question.
		clickRow(list(units), UNIT1);
		clickDialog(R.id.confirm_dialog_positive);
		QuestionActNew again = Robolectric.buildActivity(QuestionActNew.class, nextStarted(units, QuestionActNew.class)).setup().get();
		assertEquals("A,B,D", again.paper.getQuestionList().get(2).getUseranswer());
		// Four of five questions are answered, so the paper reopens on question 5.
		assertEquals("5", text(page(again).findViewById(R.id.cur_question)));
	}

	@Test
	public void aMultipleAnswerTakenUpAgainShowsJustTheChosenOptions() {
		SelectUnitAct units = openModule(loginToHome("student1", "abc123"), "模拟测试");
		QuestionActNew questions = startPaper(units, UNIT2);
		questions.findViewById(R.id.act_question_next).performClick();
		questions.findViewById(R.id.act_question_next).performClick();
		View page = page(questions);
		assertEquals("(多选题)", text(page.findViewById(R.id.question_type)));
		clickOption(page, 2);
		clickOption(page, 3);
		page.findViewById(R.id.btn_multi_submit).performClick();
		// The server stores this question's answer as option ids, not letters.
		waitFor(() -> "11,12".equals(server.paperAnswers(questions.paper.getPaperid()).get("10203")));

		// The option ids here are 1, 2, 11 and 12: only C (11) and D (12) were chosen.
		clickRow(list(units), UNIT2);
		clickDialog(R.id.confirm_dialog_positive);
		QuestionActNew again = Robolectric.buildActivity(QuestionActNew.class, nextStarted(units, QuestionActNew.class)).setup().get();
		again.findViewById(R.id.act_question_next).performClick();
		again.findViewById(R.id.act_question_next).performClick();
		ViewGroup options = (ViewGroup) page(again).findViewById(R.id.question_option_root);
		for (int i = 0; i < 4; i++) {
			// Options C and D (indexes 2 and 3) must be selected and A and B must not, although
			// ids 1 and 2 appear inside 11 and 12.
			assertEquals(i >= 2, options.getChildAt(i).findViewById(R.id.question_option).isSelected());
		}
	}

	@Test
	public void answerTheSubQuestionsOfACompositeQuestion() {
		QuestionActNew questions = startPaper(openModule(loginToHome("student1", "abc123"), "模拟测试"), UNIT1);
		ViewPager pager = (ViewPager) questions.findViewById(R.id.act_question_pager);
		// Item 4 is the fifth question, the composite one.
		pager.setCurrentItem(4);
		View page = page(questions);
		assertEquals("某企业需要一笔三个月期的短期资金，同时计划发行五年期债券为新厂房融资。", text(page.findViewById(R.id.question_stem)));
		TabLayout tabs = (TabLayout) page.findViewById(R.id.tab_subquestion_title);
		QuestionNew composite = questions.paper.getQuestionList().get(4);
		// There is one tab per sub-question, labelled by its number.
		assertEquals(composite.getSubquestionList().size(), tabs.getTabCount());
		assertEquals("问题2", tabs.getTabAt(1).getText().toString());

		clickOption(subPage(questions, 0), 0);
		assertEquals("回答正确", analysis(subPage(questions, 0)));
		tabs.getTabAt(1).select();
		View second = subPage(questions, 1);
		assertEquals("(多选题)", text(second.findViewById(R.id.question_type)));
		clickOption(second, 2);
		second.findViewById(R.id.btn_multi_submit).performClick();
		assertEquals("回答错误", analysis(second));
		// The composite question remembers which sub-question tab is selected.
		assertEquals(1, composite.getCurSubQuestionIndex());
		waitFor(() -> server.paperAnswers(questions.paper.getPaperid()).size() == 2);
		// Answers are sent under the sub-questions' own ids.
		assertEquals("{10105=A, 10106=C}", server.paperAnswers(questions.paper.getPaperid()).toString());
	}

	@Test
	public void aCompositeQuestionStillShowsItsSubQuestionsWhenTheUserComesBack() {
		QuestionActNew questions = startPaper(openModule(loginToHome("student1", "abc123"), "模拟测试"), UNIT1);
		questions.findViewById(R.id.title_back_text).performClick();
		// Tapping the title opens the chapter popup, whose first child is the list of question
		// types. The case-analysis entry jumps to the composite question.
		clickRow((ListView) ((ViewGroup) latestPopup().getContentView()).getChildAt(0), "案例分析题");
		clickOption(subPage(questions, 0), 0);
		// Two questions back, so that its page is dropped, and forward again.
		for (int id : new int[] { R.id.act_question_prev, R.id.act_question_prev, R.id.act_question_next, R.id.act_question_next }) {
			questions.findViewById(id).performClick();
		}
		View first = subPage(questions, 0);
		assertTrue(first.isShown());
		assertEquals("回答正确", analysis(first));
		// The rebuilt page shows the verdict again with exactly one explanation view.
		assertEquals(1, ((ViewGroup) first.findViewById(R.id.lyt_explain)).getChildCount());
	}

	// ------------------------------------------------------------------ 4. guess your mistakes

	@Test
	public void guessYourMistakesFromTheHomeGrid() {
		MainAct main = loginToHome("student1", "abc123");
		clickRow(main.homePage.menuGrid, "猜你会错");
		QuestionActNew questions = Robolectric.buildActivity(QuestionActNew.class, nextStarted(main, QuestionActNew.class)).setup().get();
		// This grid entry starts the question screen directly with learn type 30.
		assertEquals("30", questions.learnType);
		assertEquals("猜你会错", text(questions.findViewById(R.id.title_back_text)));
		View page = page(questions);
		String first = questions.paper.getQuestionList().get(0).getQid();
		// The server made this paper for unit -5.
		assertEquals(questions.paper.getPaperid(), server.lastPaperId("10001", 101, "-5", "30"));
		clickOption(page, 1);
		waitFor(() -> !server.paperAnswers(questions.paper.getPaperid()).isEmpty());

		// A question answered right is no longer guessed.
		clickRow(main.homePage.menuGrid, "猜你会错");
		nextStarted(main, QuestionActNew.class);
		for (QuestionNew q : App.getInstance().testPaperNew.getQuestionList()) {
			// Option B was right, so a new guessed paper no longer holds the first question.
			assertNotEquals(first, q.getQid());
		}
	}

	// ------------------------------------------------------------------ 5. the question menus

	@Test
	public void theQuestionMenuOfThePracticeScreen() {
		QuestionActNew questions = startPaper(openModule(loginToHome("student1", "abc123"), "模拟测试"), UNIT1);
		View page = page(questions);
		ListView menu = openMenu(questions);
		assertEquals(Arrays.asList("答案解析", "有问必答", "考点精解"), rows(menu));
		clickRow(menu, "答案解析");
		// With nothing answered, the analysis item shows the unanswered verdict.
		waitFor(() -> "未作答".equals(analysis(page)));

		clickRow(openMenu(questions), "有问必答");
		nextStarted(questions, AskAnswerAct.class);
		clickRow(openMenu(questions), "考点精解");
		// The knowledge-point screen is given the question's point, 5101.
		assertEquals("5101", nextStarted(questions, KnowledgePointAct.class).getStringExtra("zhishidian"));
	}

	@Test
	public void theMenuOfTheOlderQuestionScreen() {
		// This static flag sends the chapter list to the older QuestionAct. startAfresh resets it
		// for the next test.
		MainAct.newQuestionMode = false;
		SelectUnitAct units = openModule(loginToHome("student1", "abc123"), "模拟测试");
		clickRow(list(units), UNIT1);
		QuestionAct questions = Robolectric.buildActivity(QuestionAct.class, nextStarted(units, QuestionAct.class)).setup().get();
		assertEquals(View.GONE, questions.findViewById(R.id.question_old_analysis).getVisibility());
		// The older screen's options container is passed straight to clickOption.
		clickOption(questions.findViewById(R.id.question_old_options), 0);
		assertTrue(text(questions.findViewById(R.id.question_old_analysis)).startsWith("回答错误"));
		// The older screen keeps its paper in App's testPaper rather than testPaperNew.
		waitFor(() -> "A".equals(server.paperAnswers(App.getInstance().testPaper.getPaperid()).get("10101")));

		ListView menu = openMenu(questions);
		assertEquals(Arrays.asList("答案解析", "有问必答", "考点精解"), rows(menu));
		clickRow(menu, "答案解析");
		// Here the analysis item hides the analysis already shown.
		assertEquals(View.GONE, questions.findViewById(R.id.question_old_analysis).getVisibility());
		clickRow(openMenu(questions), "有问必答");
		nextStarted(questions, AskAnswerAct.class);
		// Asking a question about it records the question on screen in App.
		assertEquals("10101", App.getInstance().currentQuestion.getQid());
		clickRow(openMenu(questions), "考点精解");
		assertEquals("5101", nextStarted(questions, KnowledgePointAct.class).getStringExtra("zhishidian"));
	}

	// ------------------------------------------------------------------ 6. the popups

	@Test
	public void markTextSizeAndChapterPopups() {
		QuestionActNew questions = startPaper(openModule(loginToHome("student1", "abc123"), "模拟测试"), UNIT1);
		View page = page(questions);

		questions.findViewById(R.id.act_question_mark).performClick();
		latestPopup().getContentView().findViewById(R.id.title_important).performClick();
		assertEquals("已标记为重点", ShadowToast.getTextOfLatestToast());
		// The mark button then reads as marked important.
		assertEquals("重点", text(questions.findViewById(R.id.act_question_mark)));

		questions.findViewById(R.id.act_question_text_size).performClick();
		SeekBar seekBar = (SeekBar) latestPopup().getContentView().findViewById(R.id.text_size_seekbar);
		// The text size starts at 16.
		assertEquals(16, seekBar.getProgress());
		seekBar.setProgress(24);
		// The listener is called directly with fromUser true, as a drag would call it.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 24, true);
		// The new size is kept in the default preferences under textSize.
		assertEquals(24, PreferenceManager.getDefaultSharedPreferences(questions).getInt("textSize", 0));
		TextView title = (TextView) page.findViewById(R.id.question_title);
		// The title's size in pixels, divided by scaledDensity, gives 24 sp.
		assertEquals(24f, title.getTextSize() / questions.getResources().getDisplayMetrics().scaledDensity, 0.01f);

		questions.findViewById(R.id.title_back_text).performClick();
		ListView chapters = (ListView) ((ViewGroup) latestPopup().getContentView()).getChildAt(0);
		// The popup lists the question types in paper order.
		assertEquals(Arrays.asList("单选题", "多选题", "判断题", "案例分析题"), rows(chapters));
		clickRow(chapters, "判断题");
		// Choosing the judgement type jumps to item 3, its first question.
		assertEquals(3, ((ViewPager) questions.findViewById(R.id.act_question_pager)).getCurrentItem());
		assertEquals("(判断题)", text(page(questions).findViewById(R.id.question_type)));
	}

	// ------------------------------------------------------------------ helpers

	/** Clicks a home-grid module and opens the chapter list it starts, once the chapters are there. */
	private static SelectUnitAct openModule(MainAct main, String title) {
		clickRow(main.homePage.menuGrid, title);
		SelectUnitAct units = Robolectric.buildActivity(SelectUnitAct.class, nextStarted(main, SelectUnitAct.class)).setup().get();
		// The chapters load asynchronously, so the helper waits for the first row.
		waitFor(() -> list(units).getAdapter().getCount() > 0);
		return units;
	}

	private static QuestionActNew startPaper(SelectUnitAct units, String unit) {
		clickRow(list(units), unit);
		return Robolectric.buildActivity(QuestionActNew.class, nextStarted(units, QuestionActNew.class)).setup().get();
	}

	private static ListView list(SelectUnitAct units) {
		return (ListView) units.findViewById(R.id.select_unit_list);
	}

	/** The page of the question on screen, once its question is shown. */
	private static QuestionFragment questionFragment(QuestionActNew questions) {
		// The pager's current item is the paper index the wanted fragment must carry.
		int current = ((ViewPager) questions.findViewById(R.id.act_question_pager)).getCurrentItem();
		// A one-element array lets the lambda hand the found fragment out.
		QuestionFragment[] page = new QuestionFragment[1];
		waitFor(() -> {
			for (Fragment f : questions.getSupportFragmentManager().getFragments()) {
				if (f instanceof QuestionFragment && ((QuestionFragment) f).index == current && f.getView() != null
						&& f.getView().findViewById(R.id.question_type) != null) {
					page[0] = (QuestionFragment) f;
					return true;
				}
			}
			return false;
		});
		return page[0];
	}

	private static View page(QuestionActNew questions) {
		return questionFragment(questions).getView();
	}

	/** The view of a sub-question of the composite question on screen. */
	private static View subPage(QuestionActNew questions, int index) {
		QuestionFragment page = questionFragment(questions);
		// The wanted sub-question is taken from the paper by the page's index and the given index.
		QuestionNew sub = questions.paper.getQuestionList().get(page.index).getSubquestionList().get(index);
		View[] view = new View[1];
		waitFor(() -> {
			for (Fragment f : page.getChildFragmentManager().getFragments()) {
				// Child fragments are matched by reference against that sub-question object.
				if (f.getArguments() != null && f.getArguments().getSerializable("question") == sub && f.getView() != null) {
					view[0] = f.getView();
					return true;
				}
			}
			return false;
		});
		return view[0];
	}

	private static void clickOption(View page, int index) {
		ViewGroup options = (ViewGroup) page.findViewById(R.id.question_option_root);
		if (options == null) {
			// Without an options root, the given view is taken as the options container itself.
			options = (ViewGroup) page;
		}
		options.getChildAt(index).findViewById(R.id.question_option).performClick();
		waitFor(() -> true);
	}

	/** The verdict of the analysis under the question, or null while it is hidden. */
	private static String analysis(View page) {
		waitFor(() -> true);
		TextView result = (TextView) page.findViewById(R.id.analysis_result);
		// isShown also checks the ancestors, so a hidden analysis block reads as null.
		return result != null && result.isShown() ? text(result) : null;
	}

	private static ListView openMenu(Activity activity) {
		activity.findViewById(R.id.title_back_right).performClick();
		// The menu is a popup whose rows are in home_list_view.
		return (ListView) latestPopup().getContentView().findViewById(R.id.home_list_view);
	}

	private static PopupWindow latestPopup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		// A popup that has already closed fails here instead of being read.
		assertTrue(popup.isShowing());
		return popup;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The text of a view of the dialog on screen that has it. */
	private static String dialogText(int id) {
		return text(dialogWith(id).findViewById(id));
	}

	private static void clickDialog(int id) {
		dialogWith(id).findViewById(id).performClick();
	}

	private static Dialog dialogWith(int id) {
		// Waits for a showing dialog that has the wanted view, which tells a confirm dialog from a
		// text dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ShadowDialog.getLatestDialog();
	}
}
