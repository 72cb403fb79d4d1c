/*
 * Robolectric tests for MainAct's personal-centre fragment and the screens it opens: account
 * details and counts, the notice red dot, practice settings, night mode, text size and the lesson
 * calendar. login keeps MainAct's controller in a field, so tests can pause and resume MainAct and
 * make it re-read state such as unread notices. The look settings are static fields on
 * BaseActivity and MainAct, so resetLook runs both before and after each test to stop them leaking
 * between tests. The calendar tests build their expected days from KEPT_DAYS offsets against
 * LocalDate.now, so they hold on any date and check only the current month.
 */
package cn.sydatro.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.StubServerTest;
import cn.sydatro.account.AccountInfoAct;
import cn.sydatro.alipush.MessageDao;
import cn.sydatro.calendar.CalendarView;
import cn.sydatro.calendar.MonthView;
import cn.sydatro.course.SelectExamAct;
import cn.sydatro.domain.Account;
import cn.sydatro.domain.Course;
import cn.sydatro.domain.Exam;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.CourseListFragment;
import cn.sydatro.main.MainAct;
import cn.sydatro.main.StudyHistoryAct;
import cn.sydatro.main.TextSizeSetting;
import cn.sydatro.offline.OffLineManageActivity;
import cn.sydatro.question.LiveHomeAct;
import cn.sydatro.view.RedPointTextView;

/** The personal centre and its entries, practice settings, night mode and text size, the lesson calendar. */
public class PersonalCentreJobsTest extends StubServerTest {

	/** The seed's live lessons of 青年金融家训练营 (courses 101 and 102), by day offset from today: the ones the calendar lists. */
	private static final int[] KEPT_DAYS = { -60, -53, -7, -3, -2, 0, 1, 2, 8 };
	/**
	 * Parallel to KEPT_DAYS by index; titleOn relies on the two arrays having the same length and
	 * order.
	 */
	private static final String[] KEPT_TITLES = { "金融市场概述", "货币市场", "开班导学", "证券投资入门", "资本市场专题",
			"全天直播答疑", "货币市场精讲", "基本面分析", "考前冲刺" };
	/** Course 301's lesson (another exam): a lesson day the calendar marks but does not list. */
	private static final int OTHER_EXAM_DAY = 3;

	/**
	 * Set by login; it stays null in a test that has not logged in, so pause and resume are only
	 * possible after login.
	 */
	private ActivityController<MainAct> mainController;

	@Before
	public void freshAppAndServer() {
		startAfresh();
		// The same reset also runs after each test, so the first test starts clean too.
		resetLook();
	}

	@After
	public void resetLook() {
		// Day theme (1) and medium text (2), the values the settings tests expect before anything
		// is changed.
		BaseActivity.themeMode = 1;
		BaseActivity.textSize = 2;
		MainAct.themeChanged = false;
	}

	// ------------------------------------------------------------------ 1. the personal centre

	@Test
	public void personalCentreShowsTheAccountItsCountsAndBalance() {
		MainAct main = login(STUDENT, STUDENT_PWD);
		// The balance is set after login, so the new values can only arrive through the centre's
		// own refresh, which the waitFor below waits for.
		server.setBalance(STUDENT_UID, 88.5, 30);
		openCentre(main);

		assertEquals("张三", text(main, R.id.lbl_account));
		// The avatar address is read by reflection from NetworkImageView's mUrl field, since it
		// never shows as text.
		assertEquals("http://img.example/avatar/10001.png",
				field(NetworkImageView.class, "mUrl", main.findViewById(R.id.head_personal_center)));
		Account account = App.getAccount(main);
		waitFor(() -> account.getBkgold() == 30 && account.getBalance() == 88.5);
		// Gson serialises the account's fields, so the test can read coursecount and ordercount by
		// their JSON names; ordercount comes back as a string.
		JsonObject counts = new Gson().toJsonTree(account).getAsJsonObject();
		assertEquals(1, counts.get("coursecount").getAsInt()); // 101 is valid, 102 has expired
		assertEquals("0", counts.get("ordercount").getAsString());
		assertFalse(redDot(main));
	}

	@Test
	public void theRedDotShowsWhileANoticeIsUnread() {
		MainAct main = login(STUDENT, STUDENT_PWD);
		// A notice that is already read gives no red dot.
		addNotice(main, true);
		openCentre(main);
		assertFalse(redDot(main));

		addNotice(main, true);
		addNotice(main, false);
		// Pausing and resuming MainAct makes it check the notice store again; one unread notice is
		// enough to show the dot.
		mainController.pause().resume();
		assertTrue(redDot(main));

		// Marks every notice read directly in message.db; after the next resume the dot is gone.
		SQLiteDatabase db = main.openOrCreateDatabase("message.db", Context.MODE_PRIVATE, null);
		db.execSQL("UPDATE message SET isread = 1");
		db.close();
		mainController.pause().resume();
		assertFalse(redDot(main));
	}

	@Test
	public void eachEntryOpensItsScreen() {
		MainAct main = login(STUDENT, STUDENT_PWD);
		openCentre(main);

		assertOpens(main, R.id.lyt_account, AccountInfoAct.class);
		assertOpens(main, R.id.fragment_personal_notice, MessageActivity.class);
		assertOpens(main, R.id.lbl_my_order, StudyHistoryAct.class);
		assertOpens(main, R.id.lyt_to_wechat, WeChatMyAct.class);
		assertOpens(main, R.id.tvWallet_fragment_personal_center, SyllabusAct.class);
		assertOpens(main, R.id.settings_personal_center, PersonalSettings.class);
		// The my-course entry opens the offline manager with type 0.
		assertEquals(0, assertOpens(main, R.id.lyt_my_course, OffLineManageActivity.class).getIntExtra("type", -1));

		// Buying a course: the packages of the current exam's courses.
		main.findViewById(R.id.lbl_buy_course).performClick();
		// The buy entry passes the names of the current exam's courses, both of them, in the
		// "exam" extra.
		String exam = nextStarted(main, PackageListActNew.class).getStringExtra("exam");
		assertTrue(exam.contains("金融市场基础") && exam.contains("证券投资分析"));

		// The two phone lines ask first; cancelling calls nobody.
		main.findViewById(R.id.lyt_to_call_phone).performClick();
		// The confirm shows the number with dashes, and the ACTION_CALL intent carries only its
		// digits after tel:.
		assertEquals("是否呼叫电话 010-55500100", confirmMessage());
		clickInDialog(R.id.confirm_dialog_positive);
		assertCall(main, "tel:01055500100");
		main.findViewById(R.id.btn_consulting).performClick();
		assertEquals("是否呼叫电话 400-555-0199", confirmMessage());
		// The negative button starts no call.
		clickInDialog(R.id.confirm_dialog_negative);
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.btn_consulting).performClick();
		clickInDialog(R.id.confirm_dialog_positive);
		assertCall(main, "tel:4005550199");

		// Choosing another exam from the centre leads back to the home tab.
		main.findViewById(R.id.lyt_to_take_examination).performClick();
		// The centre starts the exam list for a result with request code 0; the intent is read
		// straight from the shadow so that the code can be checked too.
		ShadowActivity.IntentForResult exams = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ExamTypeListAct.class.getName(), exams.intent.getComponent().getClassName());
		assertEquals(0, exams.requestCode);
		assertEquals(0, exams.intent.getIntExtra("type", -1));
		ExamTypeListAct types = Robolectric.buildActivity(ExamTypeListAct.class, exams.intent).setup().get();
		ListView categories = (ListView) types.findViewById(R.id.list_exam);
		waitFor(() -> categories.getAdapter().getCount() > 0);
		clickRow(categories, 0); // 金融类考试
		// Here SelectExamAct is taken with nextStarted alone; its result is relayed by hand
		// further down.
		Intent examIntent = nextStarted(types, SelectExamAct.class);
		SelectExamAct select = Robolectric.buildActivity(SelectExamAct.class, examIntent).setup().get();
		clickRow((ListView) select.findViewById(R.id.list_exam), 1); // 证券从业资格
		// The exam screen finishes only after the choice has been saved, which happens later,
		// hence the waitFor.
		waitFor(() -> select.isFinishing());
		shadowOf(types).receiveResult(examIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		shadowOf(main).receiveResult(exams.intent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
		// Idles the main looper so the fragment changes posted while handling the result have run
		// before the hidden state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(centre(main).isHidden());
		assertFalse(main.homePage.isHidden());

		// The centre's back button also leads to the home tab.
		openCentre(main);
		// The back button also needs an idle looper before the centre is hidden.
		main.findViewById(R.id.bkw_login_back).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(centre(main).isHidden());
	}

	@Test
	public void buyingACourseFindsAnExamKnownOnlyByItsTitle() {
		MainAct main = login(STUDENT, STUDENT_PWD);
		openCentre(main);
		// An Exam with a title but no id stands in as the current exam; the buy entry has to find
		// its courses by title alone, so the other exam's courses are passed and the student's own
		// are not.
		Exam exam = new Exam();
		exam.setTitle("证券从业资格");
		CourseListFragment.currentExam = exam;

		main.findViewById(R.id.lbl_buy_course).performClick();
		String courses = nextStarted(main, PackageListActNew.class).getStringExtra("exam");
		assertTrue(courses.contains("证券市场基本法律法规"));
		assertFalse(courses.contains("金融市场基础"));
	}

	// ------------------------------------------------------------------ 2. practice settings

	@Test
	public void practiceSettingsChooseTheAmountAndTheMode() {
		// The controller is kept so that the test can pause and resume the settings screen and
		// make it show the new values.
		ActivityController<PersonalSettings> controller = openSettings(login(STUDENT, STUDENT_PWD));
		PersonalSettings settings = controller.get();
		// The amount comes from the server after setup, so the test waits for it.
		waitFor(() -> "10".equals(text(settings, R.id.question_amount_settings)));
		assertEquals("智能刷题", text(settings, R.id.question_model_settings));

		settings.findViewById(R.id.settings_question_amount_layout).performClick();
		ListView amounts = choices(nextStarted(settings, PersonalSettingsContent.class));
		// Four amounts are offered, and the check mark sits on the current one, 10; index 2 below
		// picks 20.
		assertEquals(Arrays.asList("5", "10", "20", "30"), column(amounts, R.id.personal_settings_content_item_txt));
		assertEquals(Arrays.asList("", "√", "", ""), column(amounts, R.id.personal_settings_content_item_select));
		clickRow(amounts, 2);
		// The new amount is sent to the server, and "更改成功" is confirmed only once the server has
		// it.
		waitFor(() -> "更改成功".equals(confirmMessage()));
		assertEquals("20", server.accountField(STUDENT_UID, "brushquestion_number"));
		clickInDialog(R.id.confirm_dialog_positive);
		// The choices screen finishes after the positive button; the list's context is that
		// activity, since choices returns only the list.
		assertTrue(((Activity) amounts.getContext()).isFinishing());
		controller.pause().resume();
		waitFor(() -> "20".equals(text(settings, R.id.question_amount_settings)));

		settings.findViewById(R.id.settings_question_model_layout).performClick();
		ListView modes = choices(nextStarted(settings, PersonalSettingsContent.class));
		assertEquals(Arrays.asList("智能刷题", "顺序刷题"), column(modes, R.id.personal_settings_content_item_txt));
		assertEquals(Arrays.asList("√", ""), column(modes, R.id.personal_settings_content_item_select));
		// Index 1, sequential practice, is sent as mode "2", and the amount chosen before stays 20
		// on the server.
		clickRow(modes, 1);
		waitFor(() -> "更改成功".equals(confirmMessage()));
		assertEquals("2", server.accountField(STUDENT_UID, "brushquestion_mode"));
		assertEquals("20", server.accountField(STUDENT_UID, "brushquestion_number"));
		clickInDialog(R.id.confirm_dialog_positive);
		controller.pause().resume();
		waitFor(() -> "顺序刷题".equals(text(settings, R.id.question_model_settings)));
	}

	@Test
	public void practiceSettingsCannotBeChangedWhenTheServerOffersNoChoice() {
		// An account without a valid course gets empty lists.
		PersonalSettings settings = openSettings(login(NEWCOMER, NEWCOMER_PWD)).get();
		// The newcomer's amount shows as "0" because the server offers no choices.
		waitFor(() -> "0".equals(text(settings, R.id.question_amount_settings)));

		settings.findViewById(R.id.settings_question_amount_layout).performClick();
		assertEquals("无法更改", ShadowToast.getTextOfLatestToast());
		// Clears the toasts so the second check cannot pass on the first toast.
		ShadowToast.reset();
		settings.findViewById(R.id.settings_question_model_layout).performClick();
		assertEquals("无法更改", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	// ------------------------------------------------------------------ 3. night mode and text size

	@Test
	public void nightModeRestartsTheMainScreenInIt() {
		MainAct main = login(STUDENT, STUDENT_PWD);
		PersonalSettings settings = openSettings(main).get();
		SwitchCompat night = (SwitchCompat) settings.findViewById(R.id.night_model_settings);
		assertFalse(night.isChecked());

		// The switch sets themeMode to 2 and repaints the settings root at once.
		night.performClick();
		assertEquals(2, BaseActivity.themeMode);
		assertEquals(color(settings, R.color.left_bg_night), background(settings.findViewById(R.id.personal_settings_root)));
		// Going back after a theme change finishes both settings and MainAct, and settings starts
		// a new MainAct.
		settings.findViewById(R.id.title_back_button).performClick();
		assertTrue(settings.isFinishing());
		assertTrue(main.isFinishing());

		MainAct restarted = Robolectric.buildActivity(MainAct.class, nextStarted(settings, MainAct.class)).setup().get();
		// The restarted screen's side-menu fragment, tagged "menu", has the night background.
		Fragment menu = restarted.getSupportFragmentManager().findFragmentByTag("menu");
		assertEquals(color(restarted, R.color.left_bg_night), background(menu.getView()));
		// A fresh settings screen without an intent shows the switch on, since it reads the
		// current mode.
		PersonalSettings again = Robolectric.buildActivity(PersonalSettings.class).setup().get();
		assertTrue(((SwitchCompat) again.findViewById(R.id.night_model_settings)).isChecked());
	}

	@Test
	public void switchingNightModeOnAndOffAgainRestartsNothing() {
		MainAct main = login(STUDENT, STUDENT_PWD);
		PersonalSettings settings = openSettings(main).get();
		SwitchCompat night = (SwitchCompat) settings.findViewById(R.id.night_model_settings);
		// Switching twice returns themeMode to 1 and the root to its light background.
		night.performClick();
		night.performClick();
		assertEquals(1, BaseActivity.themeMode);
		assertEquals(0xFFF8F8F8, background(settings.findViewById(R.id.personal_settings_root)));

		// With the mode back where it started, going back only finishes settings; MainAct is
		// neither restarted nor finished.
		settings.findViewById(R.id.title_back_button).performClick();
		assertTrue(settings.isFinishing());
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertFalse(main.isFinishing());
	}

	@Test
	public void theQuestionTextSizeIsChosenInTheSettings() {
		ActivityController<PersonalSettings> controller = openSettings(login(STUDENT, STUDENT_PWD));
		PersonalSettings settings = controller.get();
		// The medium label matches the textSize of 2 that resetLook sets.
		assertEquals("中号", text(settings, R.id.text_size_settings));

		settings.findViewById(R.id.settings_text_size_layout).performClick();
		TextSizeSetting sizes = Robolectric.buildActivity(TextSizeSetting.class, nextStarted(settings, TextSizeSetting.class)).setup().get();
		ListView list = (ListView) sizes.findViewById(R.id.personal_setting_content_listview);
		assertEquals(Arrays.asList("小号", "中号", "大号"), column(list, R.id.personal_settings_content_item_txt));
		assertEquals(Arrays.asList("", "√", ""), column(list, R.id.personal_settings_content_item_select));
		// Index 2 sets textSize to 3 and closes the list at once, with no confirm; after a resume
		// the settings screen shows the new label.
		clickRow(list, 2);
		assertTrue(sizes.isFinishing());
		assertEquals(3, BaseActivity.textSize);
		controller.pause().resume();
		assertEquals("大号", text(settings, R.id.text_size_settings));
	}

	// ------------------------------------------------------------------ 4. the lesson calendar

	@Test
	public void lessonCalendarListsTheLessonsOfTheChosenDay() {
		SyllabusAct syllabus = openCalendar(login(STUDENT, STUDENT_PWD));
		ListView dayList = (ListView) syllabus.findViewById(R.id.act_syllabus_listview);
		waitFor(() -> dayList.getAdapter().getCount() > 0);
		// The list opens on today's lessons, offset 0, and its category column joins the
		// training-camp name to the course name.
		assertEquals(Arrays.asList("全天直播答疑"), column(dayList, R.id.listview_item_title));
		assertEquals("青年金融家训练营 — 金融市场基础", column(dayList, R.id.listview_item_categoryname).get(0));

		// Example: if today is the 25th of a 30-day month, offsets 1 and 2 fall in the month and 8
		// does not, so chosen is 2 and the list must change to that day's lesson title.
		int chosen = lastKeptDayOfThisMonth();
		dayCell(syllabus, LocalDate.now().plusDays(chosen).getDayOfMonth()).performClick();
		waitFor(() -> column(dayList, R.id.listview_item_title).equals(Arrays.asList(titleOn(chosen))));
	}

	@Test
	public void monthViewListsTheLessonDaysAndOpensTheChosenOne() {
		SyllabusAct syllabus = openCalendar(login(STUDENT, STUDENT_PWD));
		ListView dayList = (ListView) syllabus.findViewById(R.id.act_syllabus_listview);
		waitFor(() -> dayList.getAdapter().getCount() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // the dots are put on 200 ms later

		// Every day with a lesson is marked, whichever exam it belongs to.
		LocalDate today = LocalDate.now();
		// Lesson days are offsets from today and include the other exam's day. A day of the month
		// is marked when day minus today's day of month is one of them, for example day 13 when
		// today is the 10th (offset 3).
		List<Integer> lessonDays = new ArrayList<Integer>();
		for (int offset : KEPT_DAYS) {
			lessonDays.add(offset);
		}
		lessonDays.add(OTHER_EXAM_DAY);
		for (int day = 1; day <= today.lengthOfMonth(); day++) {
			boolean marked = lessonDays.contains(day - today.getDayOfMonth());
			assertEquals("day " + day, marked, dayCell(syllabus, day).findViewById(R.id.indicator).getVisibility() == View.VISIBLE);
		}

		// The month lists the days with lessons of this exam; the chosen day is the one opened.
		int chosen = lastKeptDayOfThisMonth();
		LocalDate chosenDate = today.plusDays(chosen);
		dayCell(syllabus, chosenDate.getDayOfMonth()).performClick();
		// Picks the day first, then switches to the month view, which should open the group of
		// that day.
		syllabus.findViewById(R.id.tvbt_livemonth).performClick();
		ExpandableListView month = (ExpandableListView) syllabus.findViewById(R.id.expandablelistview_month);
		ExpandableListAdapter adapter = month.getExpandableListAdapter();
		waitFor(() -> adapter.getGroupCount() > 0);
		List<String> expected = new ArrayList<String>();
		for (int offset : KEPT_DAYS) {
			LocalDate d = today.plusDays(offset);
			if (d.getMonth() == today.getMonth() && d.getYear() == today.getYear()) {
				// The header is the ISO date, a space, then the weekday suffix. getDayOfWeek runs
				// from 1 for Monday to 7 for Sunday, so value minus one indexes the
				// seven-character string.
				expected.add(d + " 星期" + "一二三四五六日".charAt(d.getDayOfWeek().getValue() - 1));
			}
		}
		List<String> groups = new ArrayList<String>();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			groups.add(textIn(adapter.getGroupView(i, false, null, month), R.id.parent_title));
		}
		assertEquals(expected, groups);
		for (int i = 0; i < groups.size(); i++) {
			// Only the group whose header starts with the chosen date is expanded.
			assertEquals(groups.get(i), groups.get(i).startsWith(chosenDate + " "), month.isGroupExpanded(i));
		}
		// KEPT_DAYS is in ascending order and chosen is the month's last kept offset, so the last
		// expected group is the chosen day's.
		int open = groups.indexOf(expected.get(expected.size() - 1));
		assertEquals(1, adapter.getChildrenCount(open));
		assertEquals(titleOn(chosen), textIn(adapter.getChildView(open, 0, true, null, month), R.id.listview_item_title));
	}

	@Test
	public void aLessonOfTodayOpensTheLiveClasses() {
		SyllabusAct syllabus = openCalendar(login(STUDENT, STUDENT_PWD));
		ListView dayList = (ListView) syllabus.findViewById(R.id.act_syllabus_listview);
		waitFor(() -> dayList.getAdapter().getCount() > 0);
		// Today's only lesson is row 0, a lesson of course 101.
		clickRow(dayList, 0);
		// The course check answers that 金融市场基础 (无忧班) has its live classes: no free check needed.
		Intent live = nextStarted(syllabus, LiveHomeAct.class);
		assertFalse(live.getBooleanExtra("needCheckFree", true));
		// LiveHomeAct receives the lesson's course as a Course extra and its category id as a
		// string.
		assertEquals(101, ((Course) live.getSerializableExtra("course")).getCourseId());
		assertEquals("1232", live.getStringExtra("categoryid"));
	}

	// ------------------------------------------------------------------ helpers

	/** Logs in through the login screen and opens the main screen it starts, once its course is loaded. */
	private MainAct login(String user, String password) {
		// Keeps the controller for the pause and resume calls made later in the test.
		mainController = loginToMain(user, password);
		return mainController.get();
	}

	/** Opens the personal centre from the side menu. */
	private static void openCentre(MainAct main) {
		main.findViewById(R.id.lbl_person_center).performClick();
		// Waits until the fragment tagged "personal" exists and is visible; before the first click
		// it may not exist at all.
		waitFor(() -> centre(main) != null && centre(main).isVisible());
	}

	private static PersonalCenterFragment centre(MainAct main) {
		return (PersonalCenterFragment) main.getSupportFragmentManager().findFragmentByTag("personal");
	}

	private ActivityController<PersonalSettings> openSettings(MainAct main) {
		openCentre(main);
		main.findViewById(R.id.settings_personal_center).performClick();
		// Builds the settings screen from the intent main started and returns its controller,
		// which is already set up.
		return Robolectric.buildActivity(PersonalSettings.class, nextStarted(main, PersonalSettings.class)).setup();
	}

	private static SyllabusAct openCalendar(MainAct main) {
		openCentre(main);
		main.findViewById(R.id.tvWallet_fragment_personal_center).performClick();
		return Robolectric.buildActivity(SyllabusAct.class, nextStarted(main, SyllabusAct.class)).setup().get();
	}

	private static ListView choices(Intent intent) {
		// The content screen is built from the settings intent that chose it; only its list is
		// returned.
		PersonalSettingsContent content = Robolectric.buildActivity(PersonalSettingsContent.class, intent).setup().get();
		return (ListView) content.findViewById(R.id.personal_setting_content_listview);
	}

	/** A notice as the push service keeps it. */
	private static void addNotice(Context context, boolean read) {
		new MessageDao(context).getAll(); // creates the store
		SQLiteDatabase db = context.openOrCreateDatabase("message.db", Context.MODE_PRIVATE, null);
		// The notice's read state is stored as 1 or 0 in the isread column.
		db.execSQL("INSERT INTO message (title, content, isread) VALUES (?, ?, ?)", new Object[] { "通知", "内容", read ? 1 : 0 });
		db.close();
	}

	private static boolean redDot(MainAct main) {
		// The dot's state is the private show field of RedPointTextView, cast to Boolean.
		return (Boolean) field(RedPointTextView.class, "show", main.findViewById(R.id.fragment_personal_notice));
	}

	/** What a view keeps without showing it in text (the red dot's state, the avatar's address). */
	private static Object field(Class<?> type, String name, Object owner) {
		try {
			// A wrong field name or class fails the test with an AssertionError that wraps the
			// reflection error.
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Intent assertOpens(MainAct main, int entry, Class<? extends Activity> screen) {
		// nextStarted checks the class, so a wrong screen fails here; the intent is returned for
		// checking its extras.
		main.findViewById(entry).performClick();
		return nextStarted(main, screen);
	}

	private static void assertCall(Activity activity, String number) {
		// Reads the next started intent directly; the call must be the next start after the
		// confirm.
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(number, call.getDataString());
	}

	/** The offset of this month's last day with a listed lesson: its month group is never number (day of month - 1). */
	private static int lastKeptDayOfThisMonth() {
		LocalDate today = LocalDate.now();
		// Starts at 0 and only larger offsets replace it, so past days are never picked and today,
		// always in this month, is the fallback.
		int last = 0;
		for (int offset : KEPT_DAYS) {
			if (offset > last && today.plusDays(offset).getMonth() == today.getMonth()) {
				last = offset;
			}
		}
		return last;
	}

	private static String titleOn(int offset) {
		// A linear search through the parallel arrays. Any offset not in KEPT_DAYS, such as
		// OTHER_EXAM_DAY, throws an AssertionError.
		for (int i = 0; i < KEPT_DAYS.length; i++) {
			if (KEPT_DAYS[i] == offset) {
				return KEPT_TITLES[i];
			}
		}
		throw new AssertionError("no lesson on day " + offset);
	}

	/** The cell of this day in the month the calendar shows. */
	private static View dayCell(SyllabusAct syllabus, int day) {
		CalendarView calendar = (CalendarView) syllabus.findViewById(R.id.act_syllabus_calendarview);
		// The calendar keeps month pages side by side; the page on show has its left edge at the
		// calendar's scroll position.
		for (int i = 0; i < calendar.getChildCount(); i++) {
			View page = calendar.getChildAt(i);
			if (page instanceof MonthView && page.getLeft() == calendar.getScrollX()) {
				// Cells are tagged with their day number; the int is boxed, so it matches an
				// Integer tag by equals.
				View cell = page.findViewWithTag(day);
				assertNotNull("no day " + day, cell);
				return cell;
			}
		}
		throw new AssertionError("no month shown");
	}

	private static int color(Context context, int res) {
		return ContextCompat.getColor(context, res);
	}

	private static int background(View view) {
		// The background must be a ColorDrawable; any other drawable throws ClassCastException.
		return ((ColorDrawable) view.getBackground()).getColor();
	}
}
