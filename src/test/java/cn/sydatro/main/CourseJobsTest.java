/*
 * Drives the main screen through a stub server with Robolectric: each test logs in, clicks
 * side-menu rows, the home title popup, the home grid or the "my" popup, and checks three things:
 * which activity is started, what lands in shared preferences and what the stub server recorded.
 * Multi-screen flows are chained by hand. The test builds each started activity from its intent,
 * clicks in it, then hands the results back innermost first with receiveResult. The chosen course
 * lives in static state on App and HomeFragment, and the asynchronous loads behind it are awaited
 * with waitFor. The private helpers at the end find popups, click grid cells and send raw form
 * posts to the stub server.
 */
package cn.sydatro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.StubServerTest;
import cn.sydatro.account.LoginAct;
import cn.sydatro.course.SelectExamAct;
import cn.sydatro.course.SwitchClassAct;
import cn.sydatro.course.SwitchExamAct;
import cn.sydatro.domain.Exam;
import cn.sydatro.pc.ExamTypeListAct;
import cn.sydatro.pc.MyCommentAct;
import cn.sydatro.pc.PackageListActNew;
import cn.sydatro.pc.PersonalSettings;
import cn.sydatro.pc.SignAct;
import cn.sydatro.question.KnowledgePointUnitAct;
import cn.sydatro.question.PerformanceReportAct;
import cn.sydatro.question.SelectUnitAct;
import cn.sydatro.questionnew.QuestionActNew;

/** Choosing an exam, the side menu's courses, switching course, daily sign-in, the home grid and its menus. */
public class CourseJobsTest extends StubServerTest {

	@Before
	public void freshAppAndServer() {
		// A fresh store per test, so sign-ins and purchases stay inside their test.
		startAfresh();
	}

	// ------------------------------------------------------------------ 1. choose an exam

	@Test
	public void switchExamFromTheSideMenu() {
		// The student's side menu starts with the training-camp row, followed by the two courses;
		// row 0 is the one whose switch icon is clicked below.
		MainAct main = loginToHome(STUDENT, STUDENT_PWD);
		ListView courses = (ListView) main.findViewById(R.id.course_list);
		assertEquals(Arrays.asList("青年金融家训练营", "金融市场基础", "证券投资分析"), rows(courses));

		// Builds row 0 through the adapter with a null convertView; the test relies on the switch
		// click handler being attached to the row the adapter returns.
		courses.getAdapter().getView(0, null, courses).findViewById(R.id.image_switch).performClick();
		// The intent is kept because receiveResult later uses it to route the returned result back
		// to this request.
		Intent classesIntent = nextForResult(main, SwitchClassAct.class);
		SwitchClassAct classes = Robolectric.buildActivity(SwitchClassAct.class, classesIntent).setup().get();
		ListView categories = (ListView) classes.findViewById(R.id.list_exam);
		// The categories arrive from the stub server after setup, so the rows are read only once
		// the adapter is non-empty.
		waitFor(() -> categories.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("金融类考试", "会计类考试"), rows(categories));
		clickRow(categories, "金融类考试");

		Intent examsIntent = nextForResult(classes, SwitchExamAct.class);
		SwitchExamAct exams = Robolectric.buildActivity(SwitchExamAct.class, examsIntent).setup().get();
		ListView examList = (ListView) exams.findViewById(R.id.list_exam);
		assertEquals(Arrays.asList("青年金融家训练营", "证券从业资格"), rows(examList));
		clickRow(examList, "证券从业资格");

		// Choosing an exam finishes SwitchExamAct with RESULT_OK and an Exam extra. It also writes
		// the title at once to the "exameTitle" preferences file, while the server's project field
		// is only updated later, hence the waitFor.
		assertTrue(exams.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(exams).getResultCode());
		assertEquals("1240", ((Exam) shadowOf(exams).getResultIntent().getSerializableExtra("exam")).getId());
		assertEquals("证券从业资格", main.getSharedPreferences("exameTitle", Context.MODE_PRIVATE).getString("exameTitle", null));
		waitFor(() -> "证券从业资格".equals(server.accountField(STUDENT_UID, "project")));

		// The results go back innermost first: the exam screen's result goes to SwitchClassAct,
		// which must then finish, and its own result code and intent are relayed to MainAct.
		shadowOf(classes).receiveResult(examsIntent, Activity.RESULT_OK, shadowOf(exams).getResultIntent());
		assertTrue(classes.isFinishing());
		shadowOf(main).receiveResult(classesIntent, shadowOf(classes).getResultCode(), shadowOf(classes).getResultIntent());
		// Once MainAct has the result, the side menu reloads with the new exam's two rows, and the
		// training-camp row of the old exam is gone.
		waitFor(() -> rows(courses).equals(Arrays.asList("证券从业资格", "证券市场基本法律法规")));
		assertTrue(userPrefs(main, STUDENT_UID).getString("default_exam", "").contains("1240"));
	}

	@Test
	public void examListFromTheSideMenuAndTheBuyMode() {
		// NEWCOMER owns no course, so this flow only checks that the choice is saved and the menu
		// reloads.
		MainAct main = loginToHome(NEWCOMER, NEWCOMER_PWD);
		// The side menu's "change exam" row opens the exam list for choosing (type 0).
		main.findViewById(R.id.lbl_find_change).performClick();
		Intent typesIntent = nextForResult(main, ExamTypeListAct.class);
		assertEquals(0, typesIntent.getIntExtra("type", -1));
		ExamTypeListAct types = Robolectric.buildActivity(ExamTypeListAct.class, typesIntent).setup().get();
		ListView categories = (ListView) types.findViewById(R.id.list_exam);
		waitFor(() -> categories.getAdapter().getCount() > 0);
		clickRow(categories, "会计类考试");
		Intent examIntent = nextForResult(types, SelectExamAct.class);
		SelectExamAct select = Robolectric.buildActivity(SelectExamAct.class, examIntent).setup().get();
		clickRow((ListView) select.findViewById(R.id.list_exam), "初级会计职称");
		waitFor(() -> "初级会计职称".equals(server.accountField(NEWCOMER_UID, "project")));
		// SelectExamAct's result is relayed without checking its code; ExamTypeListAct has to
		// finish on it so that its own result can reach MainAct.
		shadowOf(types).receiveResult(examIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertTrue(types.isFinishing());
		shadowOf(main).receiveResult(typesIntent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
		ListView courses = (ListView) main.findViewById(R.id.course_list);
		waitFor(() -> rows(courses).equals(Arrays.asList("初级会计职称", "初级会计实务")));

		// The buy mode (type 1): the exam's courses lead on to the package list; nothing is saved or sent.
		types = Robolectric.buildActivity(ExamTypeListAct.class, new Intent(main, ExamTypeListAct.class).putExtra("type", 1))
				.setup().get();
		// This second ExamTypeListAct is built directly with type 1 rather than from a click on
		// main, so main has no request waiting for it.
		ListView buyCategories = (ListView) types.findViewById(R.id.list_exam);
		waitFor(() -> buyCategories.getAdapter().getCount() > 0);
		clickRow(buyCategories, "金融类考试");
		examIntent = nextForResult(types, SelectExamAct.class);
		// The buy mode hands type 1 on to SelectExamAct, which changes its title to the purchase
		// prompt.
		assertEquals(1, examIntent.getIntExtra("type", 0));
		SelectExamAct buy = Robolectric.buildActivity(SelectExamAct.class, examIntent).setup().get();
		assertEquals("请选择您要购买课程的考试", text(buy, R.id.top_title));
		clickRow((ListView) buy.findViewById(R.id.list_exam), "证券从业资格");
		Intent packages = nextForResult(buy, PackageListActNew.class);
		// The package list receives the exam's courses as one string extra; the check only looks
		// for a course name of the chosen exam in it.
		assertTrue(packages.getStringExtra("exam").contains("证券市场基本法律法规"));
		// Both the stored title and the server's project still hold the exam chosen in the first
		// half, so buy mode changes neither.
		assertEquals("初级会计职称", main.getSharedPreferences("exameTitle", Context.MODE_PRIVATE).getString("exameTitle", null));
		assertEquals("初级会计职称", server.accountField(NEWCOMER_UID, "project"));
	}

	// ------------------------------------------------------------------ 2. the side menu's courses

	@Test
	public void chooseACourseInTheSideMenu() {
		MainAct main = loginToHome(STUDENT, STUDENT_PWD);
		ListView courses = (ListView) main.findViewById(R.id.course_list);
		// After login, course 101 is the current course held by the App singleton.
		assertEquals(101, App.getInstance().currentCourse.getCourseId());

		main.findViewById(R.id.title_bar_menu_btn).performClick();
		clickRow(courses, "证券投资分析");
		assertEquals(102, App.getInstance().currentCourse.getCourseId());
		// For this student 102 is locked and 101 is not. The flag follows the row chosen, and
		// curCourse in the per-user preferences is written at once, while the title bar is updated
		// later.
		assertTrue(main.isCourseLocked);
		assertTrue(userPrefs(main, STUDENT_UID).getString("curCourse", "").contains("102"));
		waitFor(() -> "证券投资分析".equals(text(main, R.id.title_bar_name)));

		clickRow(courses, "金融市场基础");
		assertFalse(main.isCourseLocked);
		assertTrue(userPrefs(main, STUDENT_UID).getString("curCourse", "").contains("101"));
		waitFor(() -> "金融市场基础".equals(text(main, R.id.title_bar_name)));
	}

	@Test
	public void aPurchaseReloadsTheSideMenuWithTheBoughtCourseFirst() throws IOException {
		MainAct main = loginToHome(NEWCOMER, NEWCOMER_PWD);
		ListView courses = (ListView) main.findViewById(R.id.course_list);
		assertEquals(Arrays.asList("青年金融家训练营", "金融市场基础", "证券投资分析"), rows(courses));

		// Buys course 102 straight through the stub server's API with the app's own session id,
		// skipping the app's pay screens; the list parameter is URL-encoded JSON.
		String sessionid = App.getAccount(main).getSessionid();
		post("/Api/buycourse_v2.ashx", "sessionid=" + sessionid + "&uid=" + NEWCOMER_UID + "&package=&list="
				+ URLEncoder.encode("[{\"courseid\":102,\"coursetype\":1}]", "UTF-8"));
		// markOrderPaid is expected to return true, meaning the newest order of this uid was found
		// and marked as paid.
		assertTrue(server.markOrderPaid(server.lastOrderId(NEWCOMER_UID)));
		// What the pay screen writes once a course is bought.
		userPrefs(main, NEWCOMER_UID).edit().putLong("mycourse", System.currentTimeMillis()).commit();

		// The changed "mycourse" timestamp makes the side menu reload. The bought course now comes
		// before the unbought one, and the training-camp row stays first.
		waitFor(() -> rows(courses).equals(Arrays.asList("青年金融家训练营", "证券投资分析", "金融市场基础")));
		clickRow(courses, "证券投资分析");
		// The lock flags swap: 102 is now owned and 101 is locked.
		assertFalse(main.isCourseLocked);
		clickRow(courses, "金融市场基础");
		assertTrue(main.isCourseLocked);
	}

	@Test
	public void theSideMenusSoftwareSettingsOpensTheSettings() {
		// Only the started screen is checked, so the activity from loginToMain is enough here.
		MainAct main = loginToMain(STUDENT, STUDENT_PWD).get();
		main.findViewById(R.id.lbl_software_set).performClick();
		nextStarted(main, PersonalSettings.class);
	}

	// ------------------------------------------------------------------ 3. switch course from the home title

	@Test
	public void switchCourseFromTheHomeTitle() {
		MainAct main = loginToHome(STUDENT, STUDENT_PWD);
		main.findViewById(R.id.title_bar_name).performClick();
		ListView list = (ListView) popup().getContentView().findViewById(R.id.home_list_drop_more);
		// The title popup lists only the courses; the training-camp row of the side menu is not in
		// it.
		assertEquals(Arrays.asList("金融市场基础", "证券投资分析"), rows(list));

		clickRow(list, "证券投资分析");
		// A choice closes the popup and renames the title at once. The static
		// HomeFragment.courseConfig is filled later, so the test waits for its courseid to match.
		assertFalse(popup().isShowing());
		assertEquals("证券投资分析", text(main, R.id.title_bar_name));
		assertTrue(HomeFragment.notPurchased);
		assertTrue(userPrefs(main, STUDENT_UID).getString("curCourse", "").contains("102"));
		waitFor(() -> HomeFragment.courseConfig != null && HomeFragment.courseConfig.optInt("courseid") == 102);
		assertEquals(View.VISIBLE, main.findViewById(R.id.not_have_class).getVisibility());
		// Course 102 shows the not-bought banner with the button text that
		// homeGridOfAnExpiredCourseAndTheExamDateGate also expects for an expired course.
		assertEquals("申请重学！", text(main, R.id.now_to_buy));

		main.findViewById(R.id.title_bar_name).performClick();
		clickRow((ListView) popup().getContentView().findViewById(R.id.home_list_drop_more), "金融市场基础");
		// Choosing 101 clears notPurchased at once and hides the banner, and its grid shows the
		// owned-course modules.
		assertFalse(HomeFragment.notPurchased);
		assertEquals(101, App.getInstance().currentCourse.getCourseId());
		waitFor(() -> HomeFragment.courseConfig != null && HomeFragment.courseConfig.optInt("courseid") == 101);
		assertEquals(View.GONE, main.findViewById(R.id.not_have_class).getVisibility());
		assertTrue(gridTitles(main).contains("考点精解"));
	}

	@Test
	public void theHomeGridKeepsTheCourseChosenAtTheFirstLogin() {
		// The first course listed has run out, the second is owned; the answer about the first comes last.
		server.setCourseDaysLeft(STUDENT_UID, 101, -1);
		server.setCourseDaysLeft(STUDENT_UID, 102, 30);
		// answerLate holds back the server's answer about course 101 so that it arrives after the
		// answer about 102.
		server.answerLate(101);
		MainAct main = loginToHome(STUDENT, STUDENT_PWD);
		// Uses a fixed one-second wait instead of a condition, because the assertion is that
		// nothing changes: the late answer about 101 must not take the title or the grid away from
		// 102.
		long late = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > late);
		assertEquals("证券投资分析", text(main, R.id.title_bar_name));
		assertEquals(102, HomeFragment.courseConfig.optInt("courseid"));
	}

	@Test
	public void anOwnedCourseFromTheTitleOpensItsModulesAfterALockedOneFromTheSideMenu() {
		// Locks the main screen through the side menu first (102), then picks the owned 101 from
		// the title popup; the grid must then open modules rather than the locked-course tips.
		MainAct main = loginToHome(STUDENT, STUDENT_PWD);
		clickRow((ListView) main.findViewById(R.id.course_list), "证券投资分析");
		main.findViewById(R.id.title_bar_name).performClick();
		clickRow((ListView) popup().getContentView().findViewById(R.id.home_list_drop_more), "金融市场基础");
		waitFor(() -> HomeFragment.courseConfig != null && HomeFragment.courseConfig.optInt("courseid") == 101);
		clickGrid(main, "错题回顾");
		assertUnitList(nextStarted(main, SelectUnitAct.class), "错题回顾", "7");
	}

	// ------------------------------------------------------------------ 4. daily sign-in

	@Test
	public void dailySignIn() {
		MainAct main = loginToHome(STUDENT, STUDENT_PWD);
		// The first sign-in opens SignAct and the stub server counts one sign-in.
		main.findViewById(R.id.lbl_sign_act).performClick();
		nextStarted(main, SignAct.class);
		assertEquals(1, server.signInCount(STUDENT_UID));

		// A second sign-in on the same day shows only the confirm dialog: no screen is started and
		// the server count stays at 1.
		main.findViewById(R.id.lbl_sign_act).performClick();
		waitFor(() -> "您今天已经签到过了".equals(confirmMessage()));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(1, server.signInCount(STUDENT_UID));
	}

	@Test
	public void signInNeedsAValidBoughtCourse() {
		MainAct main = loginToHome(STUDENT, STUDENT_PWD);
		// 102 is expired for the student, so signing in with it selected is refused with a toast
		// before any request is made.
		clickRow((ListView) main.findViewById(R.id.course_list), "证券投资分析");
		main.findViewById(R.id.lbl_sign_act).performClick();
		assertEquals("您的课程已过期，无法签到", ShadowToast.getTextOfLatestToast());

		// Logs in again as NEWCOMER within the same test; without any bought course the toast
		// differs.
		main = loginToHome(NEWCOMER, NEWCOMER_PWD);
		main.findViewById(R.id.lbl_sign_act).performClick();
		assertEquals("您尚未购买课程", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		// Neither refused sign-in reached the server, for either account.
		assertEquals(0, server.signInCount(STUDENT_UID));
		assertEquals(0, server.signInCount(NEWCOMER_UID));
	}

	// ------------------------------------------------------------------ 5. the home grid

	@Test
	public void homeGridOpensTheModulesOfABoughtCourse() {
		MainAct main = loginToHome(STUDENT, STUDENT_PWD);
		assertEquals("金融市场基础", text(main, R.id.title_bar_name));
		assertEquals(View.GONE, main.findViewById(R.id.not_have_class).getVisibility());
		// Smart practice (m31) replaces chapter practice/test and quick practice; hidden and "0" modules are left out.
		assertEquals(Arrays.asList("智能刷题", "错题回顾", "模拟测试", "历年真题", "考前押题", "考点精解", "猜你会错"),
				gridTitles(main));

		clickGrid(main, "错题回顾");
		assertUnitList(nextStarted(main, SelectUnitAct.class), "错题回顾", "7");
		clickGrid(main, "考前押题");
		assertUnitList(nextStarted(main, SelectUnitAct.class), "考前押题", "6");
		clickGrid(main, "考点精解");
		// Unlike the other modules, 考点精解 opens KnowledgePointUnitAct, though with the same title
		// and LearnType extras.
		assertUnitList(nextStarted(main, KnowledgePointUnitAct.class), "考点精解", "17");
		// Guess-your-mistakes loads its paper at once and opens the questions.
		clickGrid(main, "猜你会错");
		// This extra key is "learnType" with a lower-case l, unlike the "LearnType" that
		// assertUnitList reads.
		assertEquals("30", nextStarted(main, QuestionActNew.class).getStringExtra("learnType"));
	}

	@Test
	public void homeGridOfAnUnboughtCourseOffersTheTrialAndThePurchase() {
		MainAct main = loginToHome(NEWCOMER, NEWCOMER_PWD);
		assertTrue(HomeFragment.notPurchased);
		assertEquals(View.VISIBLE, main.findViewById(R.id.not_have_class).getVisibility());
		assertEquals("您尚未购买此课程，", text(main, R.id.not_have_class_text));
		assertEquals("马上购买吧！", text(main, R.id.now_to_buy));
		// For an unbought course the trial cell comes first in the grid.
		assertEquals("免费试用", gridTitles(main).get(0));

		clickGrid(main, "免费试用");
		assertUnitList(nextStarted(main, SelectUnitAct.class), "免费试用", "15");
		// A trial module the course's config keeps closed ("2"): the upgrade offer.
		clickGrid(main, "历年真题");
		// Three refusals come with three different messages: a trial module closed by the course
		// config, a module outside the trial with its own name in the text, and the generic
		// purchase tip.
		assertEquals("您未购买该班型，详情请咨询您的私人学习顾问", confirmMessage());
		// Modules outside the trial: the purchase tips.
		clickGrid(main, "考前押题");
		assertEquals("考前押题需要购买课程后才能使用，是否立即购买？", confirmMessage());
		clickGrid(main, "错题回顾");
		assertEquals("您尚未购买此课程，是否立即购买？", confirmMessage());
		// Only the generic tip's positive button leads anywhere: one package list is started, and
		// nothing else is queued behind it.
		clickInDialog(R.id.confirm_dialog_positive);
		nextStarted(main, PackageListActNew.class);
		assertNull(shadowOf(main).getNextStartedActivity());

		main.findViewById(R.id.now_to_buy).performClick();
		nextStarted(main, PackageListActNew.class);
	}

	@Test
	public void homeGridOfAnExpiredCourseAndTheExamDateGate() {
		// Sets the exam date 60 days ahead, outside the 20-day window, so the predictions module
		// stays closed.
		server.setExamination(STUDENT_UID, LocalDate.now().plusDays(60).toString());
		MainAct main = loginToHome(STUDENT, STUDENT_PWD);
		// The pre-exam predictions come out 20 days before the exam: the way to change the exam date.
		clickGrid(main, "考前押题");
		assertEquals("考前押题在您当次考试前20天推出，请先完成其它模块的学习", confirmMessage());
		// The positive button starts ChangeTimeAct for a result, so that the exam date can be
		// moved.
		clickInDialog(R.id.confirm_dialog_positive);
		nextForResult(main, ChangeTimeAct.class);

		clickRow((ListView) main.findViewById(R.id.course_list), "证券投资分析");
		waitFor(() -> HomeFragment.courseConfig != null && HomeFragment.courseConfig.optInt("courseid") == 102);
		// An expired course is also counted as not purchased, but it gets no trial cell and no
		// trial modules.
		assertTrue(HomeFragment.notPurchased && HomeFragment.expired);
		assertEquals("课程已过期，", text(main, R.id.not_have_class_text));
		assertEquals("申请重学！", text(main, R.id.now_to_buy));
		assertFalse(gridTitles(main).contains("免费试用"));
		clickGrid(main, "错题回顾");
		// Modules of an expired course show only the expiry message and start nothing; the banner
		// button still leads to the package list.
		assertEquals("您的课程已过期！", confirmMessage());
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.now_to_buy).performClick();
		nextStarted(main, PackageListActNew.class);
	}

	@Test
	public void aSessionThatEndedWhileTheModulesLoadLeadsToTheLogin() throws IOException {
		MainAct main = loginToHome(STUDENT, STUDENT_PWD);
		// Ends the session on the stub server behind the app's back, so the app's next request
		// with that session id fails.
		post("/App/loginout.ashx", "sessionid=" + App.getAccount(main).getSessionid());
		// Switching course makes the home screen load its modules. The ended session sends the
		// user to LoginAct with a toast, and MainAct finishes.
		clickRow((ListView) main.findViewById(R.id.course_list), "证券投资分析");
		nextStarted(main, LoginAct.class);
		assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	// ------------------------------------------------------------------ 6. the home "my" menu

	@Test
	public void homeMyMenuOpensEachScreen() {
		MainAct main = loginToHome(STUDENT, STUDENT_PWD);
		assertEquals(Arrays.asList("我的收藏", "我的笔记", "我的提问", "学习记录", "学情分析"), rows(openMyMenu(main)));

		// Each row click closes the popup, so openMyMenu opens it again before every click.
		clickRow(openMyMenu(main), "我的收藏");
		assertUnitList(nextStarted(main, SelectUnitAct.class), "我的收藏", "12");
		clickRow(openMyMenu(main), "我的笔记");
		assertUnitList(nextStarted(main, SelectUnitAct.class), "我的笔记", "13");
		clickRow(openMyMenu(main), "我的提问");
		nextStarted(main, MyCommentAct.class);
		clickRow(openMyMenu(main), "学习记录");
		nextStarted(main, StudyHistoryAct.class);
		clickRow(openMyMenu(main), "学情分析");
		assertFalse(popup().isShowing());
		// The report receives the current course's name and its id as a string.
		Intent report = nextStarted(main, PerformanceReportAct.class);
		assertEquals("金融市场基础", report.getStringExtra("courseName"));
		assertEquals("101", report.getStringExtra("courseid"));
	}

	@Test
	public void withoutACourseTheMyMenuAndTheSignInAskForOne() {
		// Started without a connection: no course could be loaded, so none is chosen.
		MainAct main = loginOffline(STUDENT, STUDENT_PWD);
		// With no current course, the "my" button asks for one instead of opening the popup, and
		// the positive button only dismisses the dialog.
		main.findViewById(R.id.btn_home_menu).performClick();
		assertEquals("请选择要学习的课程", confirmMessage());
		clickInDialog(R.id.confirm_dialog_positive);
		assertFalse(dialogShowing());

		main.findViewById(R.id.lbl_sign_act).performClick();
		// Sign-in without a course is refused with a toast and starts nothing.
		assertEquals("请选择课程！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	// ------------------------------------------------------------------ 7. smart practice

	@Test
	public void smartPracticeChoosesSequentialOrSmart() {
		MainAct main = loginToHome(STUDENT, STUDENT_PWD);
		clickGrid(main, "智能刷题");
		// The sequential choice sets menuMode to 1 and opens the unit list with the same LearnType
		// as smart practice, under a different title.
		clickInDialog(R.id.lyt_choose_order);
		assertEquals(1, HomeFragment.menuMode);
		assertUnitList(nextStarted(main, SelectUnitAct.class), "顺序刷题", "31");

		// The first smart choice shows the introduction once; the list opens when it is dismissed.
		clickGrid(main, "智能刷题");
		clickInDialog(R.id.lyt_choose_brush);
		assertEquals(2, HomeFragment.menuMode);
		// Nothing is started while the introduction is showing.
		assertNull(shadowOf(main).getNextStartedActivity());
		clickInDialog(R.id.bt_knowed);
		assertUnitList(nextStarted(main, SelectUnitAct.class), "智能刷题", "31");
		// Dismissing the introduction clears isFirstSmartBrush in the default shared preferences,
		// so it is not shown again.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("isFirstSmartBrush", true));

		clickGrid(main, "智能刷题");
		// On the third run no introduction dialog follows the choice dialog, so the latest dialog
		// is still the choice itself.
		Dialog choice = ShadowDialog.getLatestDialog();
		clickInDialog(R.id.lyt_choose_brush);
		assertTrue(ShadowDialog.getLatestDialog() == choice);
		assertUnitList(nextStarted(main, SelectUnitAct.class), "智能刷题", "31");
	}

	// ------------------------------------------------------------------ helpers

	/** Logs in, then opens the main screen with the server out of reach: no course gets loaded. */
	private static MainAct loginOffline(String user, String password) {
		// The login intent is built while api.server still points at the stub; the property is
		// changed only afterwards, for the main screen's requests.
		Intent intent = loginIntent(user, password);
		System.setProperty("api.server", "http://127.0.0.1:9");
		// A new toast signals that the failed course load has been reported; only then is the
		// absence of a current course checked.
		int toasts = ShadowToast.shownToastCount();
		MainAct main = Robolectric.buildActivity(MainAct.class, intent).setup().get();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertNull(App.getInstance().currentCourse);
		return main;
	}

	/** As nextStarted, for an activity started for a result. */
	private static Intent nextForResult(Activity activity, Class<? extends Activity> expected) {
		Intent intent = nextStarted(activity, expected);
		// nextStarted takes the start off the started-activities list; this takes the same start
		// off the for-result list, so both lists stay in step for later checks.
		shadowOf(activity).getNextStartedActivityForResult();
		return intent;
	}

	private static void assertUnitList(Intent intent, String title, String learnType) {
		assertEquals(title, intent.getStringExtra("title"));
		assertEquals(learnType, intent.getStringExtra("LearnType"));
	}

	/**
	 * The home fragment's menu grid is read through the same rows helper as the lists.
	 */
	private static List<String> gridTitles(MainAct main) {
		return rows(main.homePage.menuGrid);
	}

	private static void clickGrid(MainAct main, String title) {
		clickRow(main.homePage.menuGrid, title);
	}

	private static PopupWindow popup() {
		// The latest popup from the application shadow; the null check makes a missing popup fail
		// here rather than with a NullPointerException further on.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		return popup;
	}

	private static ListView openMyMenu(MainAct main) {
		// The click is expected to show the popup; its list is returned fresh on every call.
		main.findViewById(R.id.btn_home_menu).performClick();
		assertTrue(popup().isShowing());
		return (ListView) popup().getContentView().findViewById(R.id.home_list_view);
	}

	/**
	 * Sends a form-encoded POST in UTF-8 to the stub server and returns the whole response body,
	 * which the callers here ignore.
	 */
	private static String post(String path, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
