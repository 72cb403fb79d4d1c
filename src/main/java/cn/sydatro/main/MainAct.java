/*
 * Hosts the three tabs as fragments in main_content and switches between them with hide and show,
 * so each tab keeps its state; the course list fragment sits in the drawer panel. A course chosen
 * in the side menu flows through courseSelectListener into applyCourse, which records it in App
 * and pushes it to the home and live pages. A change from the home title only updates the live
 * page. Static flags set by other screens are read and cleared here on creation, resume or result.
 * Back presses close the drawer first, then return to home, then leave.
 */
package cn.sydatro.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.domain.Course;
import cn.sydatro.pc.PersonalCenterFragment;
import cn.sydatro.question.ViewVideoAct1;
import cn.sydatro.view.ConfirmDialog;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import loader.DataRequest;

/**
 * The main screen: the tabs home (HomeFragment), live classes (LiveHomeFragment) and personal
 * centre (PersonalCenterFragment), a study button for the key-point videos (module 14, shown when
 * the course has it), and the course list (CourseListFragment) as a side menu.
 */
public class MainAct extends BaseActivity implements View.OnClickListener {

	/** Tab indexes for {@link #selectTab(int)}. */
	public static final int TAB_HOME = 1;
	/**
	 * The values follow tabViews order: selectTab marks view i as selected when i + TAB_HOME
	 * equals the index.
	 */
	public static final int TAB_LIVE = 2;
	public static final int TAB_PERSONAL = 3;

	/** Papers are loaded as new papers and shown by QuestionActNew; otherwise QuestionAct. */
	public static boolean newQuestionMode = true;
	/** Set when the personal centre is opened from the side menu. */
	public static boolean personCenterOpened = false;
	/** Set when another exam has been chosen (SelectExamAct); cleared once the side menu has it. */
	public static boolean examChanged = false;
	/** Set when the night mode was switched; the settings screen then restarts this screen. */
	public static boolean themeChanged = false;
	/** Set when the courses should be loaded again the next time this screen shows. */
	public static boolean needsRefresh = false;
	/** The user's question-practice settings (number of questions, mode), from the settings screen. */
	public static int questionAmount;
	public static int questionMode;

	/** The current course is not one of the user's available courses (set by the side menu and the home title). */
	public boolean isCourseLocked;

	/**
	 * Set in onCreate and used by the fragments; menu opens or closes the drawer panel.
	 */
	public SideMenu menu;
	public Header header;
	public View tabBar;
	public HomeFragment homePage;
	public CourseSelectListener courseSelectListener;
	public CourseChangeListener courseChangeListener;

	private CourseListFragment menuFragment;
	/**
	 * Created only when their tab is first selected, so they stay null until then unless restored
	 * by tag after recreation.
	 */
	private LiveHomeFragment liveHomePage;
	private PersonalCenterFragment personalCenter;
	private View studyButton;
	private TextView[] tabViews;
	/**
	 * The index last shown, with unknown values already turned into TAB_HOME; onBackPressed reads
	 * it.
	 */
	private int currentTab;

	/** Told when the side menu chooses a course; order counts the choices from 1. */
	public interface CourseSelectListener {
		void onCourseSelected(Course course, int order);
	}

	/** Told when the course was changed from the home title (DropMoreCoursePopup). */
	public interface CourseChangeListener {
		void onCourseChanged();
	}

	/** The side menu that holds the course list. */
	public class SideMenu {
		private final DrawerLayout drawer;
		private final View panel;

		SideMenu(DrawerLayout drawer, View panel) {
			this.drawer = drawer;
			this.panel = panel;
		}

		public void showMenu() {
			drawer.openDrawer(panel);
		}

		/** Opens the menu, or closes it when it is open. */
		public void toggle() {
			if (isShowing()) {
				drawer.closeDrawer(panel);
			} else {
				drawer.openDrawer(panel);
			}
		}

		boolean isShowing() {
			// isDrawerVisible also covers a panel that is only partly slid out, so a back press
			// during a drag closes it too.
			return drawer.isDrawerOpen(panel) || drawer.isDrawerVisible(panel);
		}
	}

	/** The head of the side menu; the red dot points at switching the exam until that is used. */
	public static class Header {
		public View redDot;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		// This screen is (re)started with the current theme.
		themeChanged = false;
		setContentView(R.layout.act_main);

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.main_drawer);
		menu = new SideMenu(drawer, findViewById(R.id.main_menu));
		header = new Header();
		header.redDot = findViewById(R.id.main_menu_red_dot);
		// Preferences are kept per account: uid 42 reads the file user_42. The dot shows when no
		// default exam is stored (null or empty) or on a first run.
		String defaultExam = getSharedPreferences("user_" + App.getAccount(this).getUid(), Context.MODE_PRIVATE)
				.getString("default_exam", null);
		header.redDot.setVisibility(TextUtils.isEmpty(defaultExam) || LogInActivity.isFirstRun ? View.VISIBLE : View.GONE);

		tabBar = findViewById(R.id.main_tab_bar);
		tabViews = new TextView[] { (TextView) findViewById(R.id.main_tab_home),
				(TextView) findViewById(R.id.main_tab_live), (TextView) findViewById(R.id.main_tab_personal) };
		for (TextView tab : tabViews) {
			tab.setOnClickListener(this);
		}
		studyButton = findViewById(R.id.main_tab_study);
		studyButton.setOnClickListener(this);

		courseSelectListener = new CourseSelectListener() {
			@Override
			public void onCourseSelected(Course course, int order) {
				// order is not used; every choice goes through applyCourse.
				applyCourse(course);
			}
		};
		courseChangeListener = new CourseChangeListener() {
			@Override
			public void onCourseChanged() {
				// The live page gets the course only while it exists with a view; otherwise
				// nothing is pushed.
				if (liveHomePage != null && liveHomePage.getView() != null) {
					liveHomePage.setCourse(App.getInstance().currentCourse, 1);
				}
			}
		};

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager has already restored the fragments, so they are
		// looked up by tag instead of being made again.
		homePage = (HomeFragment) fm.findFragmentByTag("home");
		menuFragment = (CourseListFragment) fm.findFragmentByTag("menu");
		liveHomePage = (LiveHomeFragment) fm.findFragmentByTag("live");
		personalCenter = (PersonalCenterFragment) fm.findFragmentByTag("personal");
		// A missing home page means a first start, so home and menu are created together.
		if (homePage == null) {
			homePage = new HomeFragment();
			menuFragment = new CourseListFragment();
			// The home page is added first: the menu chooses a course as soon as it is created,
			// and the home page's views must exist by then.
			fm.beginTransaction().add(R.id.main_content, homePage, "home")
					.add(R.id.main_menu_content, menuFragment, "menu").commit();
			// Runs the adds at once so that selectTab below finds homePage added and only shows
			// it; otherwise it would add homePage a second time.
			fm.executePendingTransactions();
		}
		selectTab(TAB_HOME);
	}

	/** Makes the course the current one for the home page and the live classes. */
	private void applyCourse(Course course) {
		App.getInstance().currentCourse = course;
		boolean owned = false;
		if (course != null) {
			// This also sets HomeFragment.expired for the course.
			owned = menuFragment.isAvailableCourse(course);
		}
		// A null course counts as neither owned nor unpurchased, so notPurchased becomes false.
		HomeFragment.notPurchased = course != null && !owned;
		homePage.course = course;
		// Without a view only homePage.course changes; the live page below has the same guard.
		if (homePage.getView() != null) {
			homePage.refreshCourse(course);
		}
		if (liveHomePage != null && liveHomePage.getView() != null) {
			liveHomePage.setCourse(course, 1);
		}
	}

	/** Shows the tab with this index (TAB_HOME, TAB_LIVE or TAB_PERSONAL). */
	public void selectTab(int index) {
		Fragment target;
		String tag;
		switch (index) {
			case TAB_LIVE:
				if (liveHomePage == null) {
					liveHomePage = new LiveHomeFragment();
				}
				target = liveHomePage;
				tag = "live";
				break;
			case TAB_PERSONAL:
				if (personalCenter == null) {
					personalCenter = new PersonalCenterFragment();
				}
				target = personalCenter;
				tag = "personal";
				break;
			// Any other index, e.g. 0 or 7, falls back to the home tab and is recorded as
			// TAB_HOME.
			default:
				index = TAB_HOME;
				target = homePage;
				tag = "home";
				break;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Tabs never opened are null or not yet added and are skipped; hiding rather than removing
		// keeps their views and state.
		for (Fragment tab : new Fragment[] { homePage, liveHomePage, personalCenter }) {
			if (tab != null && tab != target && tab.isAdded()) {
				transaction.hide(tab);
			}
		}
		if (target.isAdded()) {
			transaction.show(target);
		} else {
			// The first visit to a tab adds it under its tag, which onCreate uses to find it again
			// after recreation.
			transaction.add(R.id.main_content, target, tag);
		}
		// Lets the switch go through after the state was saved, where commit would throw
		// IllegalStateException; the change may then be lost on restore.
		transaction.commitAllowingStateLoss();
		currentTab = index;
		for (int i = 0; i < tabViews.length; i++) {
			boolean selected = i + TAB_HOME == index;
			tabViews[i].setSelected(selected);
			// The selected tab is blue and the others grey; e.g. index 3 marks tabViews[2], the
			// personal tab.
			tabViews[i].setTextColor(selected ? getResources().getColor(R.color.lbl_blue) : Color.parseColor("#666666"));
		}
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
			case R.id.main_tab_home:
				selectTab(TAB_HOME);
				break;
			case R.id.main_tab_live:
				selectTab(TAB_LIVE);
				break;
			case R.id.main_tab_personal:
				selectTab(TAB_PERSONAL);
				break;
			case R.id.main_tab_study:
				openStudy();
				break;
			default:
				break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	/** The key-point videos (module 14), under the same rules as the home modules. */
	private void openStudy() {
		// An owned course, or no course, must pass DataRequest.canLearn; a course the user has not
		// bought skips that check and goes by its config.
		if (!HomeFragment.notPurchased && !DataRequest.canLearn(this)) {
			return;
		}
		// With no course config there is no m14 value to judge, so only a hint is shown.
		if (HomeFragment.courseConfig == null) {
			showToast("未知错误，建议更换课程后刷新");
			return;
		}
		// A missing m14 counts as "2". "-1" means expired and offers relearning (type 99), "1" and
		// "2" open the videos, and any other value, e.g. "0", does nothing.
		String configValue = HomeFragment.courseConfig.optString("m14", "2");
		if (TextUtils.equals(configValue, "-1")) {
			showUpgradeDialog(99, "您的课程已过期！", "申请重学", "取消");
		} else if (TextUtils.equals(configValue, "1") || TextUtils.equals(configValue, "2")) {
			HomeFragment.selectedTitle = "考点精讲";
			startActivity(new Intent(context, ViewVideoAct1.class).putExtra("title", "考点精讲").putExtra("LearnType", "14"));
		}
	}

	public void showStudyButton() {
		studyButton.setVisibility(View.VISIBLE);
	}

	public void hideStudyButton() {
		studyButton.setVisibility(View.GONE);
	}

	/**
	 * Offers the purchase for a module the course lacks: 6 the pre-exam predictions, 3 the videos,
	 * lectures and live classes.
	 */
	public void showPurchaseTip(int type) {
		// Only type 6 gets its own message; every other type, 3 included, gets the general one.
		String message = type == 6 ? "考前押题需要购买课程后才能使用，是否立即购买？" : "此功能需要购买课程后才能使用，是否立即购买？";
		showConfirmDialog("提示", message, "立即购买", new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onButtonClick(int buttonId, View view) {
				// Both purchase tips open the same purchase page, whatever the type.
				new DataRequest(MainAct.this).openPurchasePage();
			}
		}, "取消", null);
	}

	public void showNotPurchasedTip() {
		showConfirmDialog("提示", "您尚未购买此课程，是否立即购买？", "立即购买", new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onButtonClick(int buttonId, View view) {
				new DataRequest(MainAct.this).openPurchasePage();
			}
		}, "取消", null);
	}

	/** Offers an upgrade or, with type 99, studying an expired course again; both are bought. */
	public void showUpgradeDialog(final int type, String message, String okText, String cancelText) {
		showConfirmDialog("提示", message, okText, new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onButtonClick(int buttonId, View view) {
				// type goes to openPurchase unchanged, e.g. 99 from openStudy.
				new DataRequest(MainAct.this).openPurchase(type);
			}
		}, cancelText, null);
	}

	/** Loads the course list and the current course's modules again. */
	public void refresh() {
		// Each part is refreshed only if it is attached or has a view, so an early call does
		// nothing for that part.
		if (menuFragment.isAdded()) {
			menuFragment.refreshCourseList();
		}
		if (homePage.getView() != null) {
			homePage.refreshCourse(App.getInstance().currentCourse);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (needsRefresh) {
			// Cleared before refresh, so a screen that sets it again later triggers one more
			// refresh on the next resume.
			needsRefresh = false;
			refresh();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 is the exam list (ExamTypeListAct) that the side menu and the personal centre
		// start from this screen; its answer is theirs.
		if (requestCode == 0) {
			// The menu always gets the answer; the personal centre gets it only when attached,
			// since it may never have been opened.
			menuFragment.onActivityResult(requestCode, resultCode, data);
			if (personalCenter != null && personalCenter.isAdded()) {
				personalCenter.onActivityResult(requestCode, resultCode, data);
			}
			// Cleared after the fragments ran, so they still saw examChanged set while handling
			// the answer; a cancelled pick leaves it set.
			if (resultCode == RESULT_OK) {
				examChanged = false;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// An open drawer closes first, then any other tab returns to home, and only on home does
		// the screen close.
		if (menu.isShowing()) {
			menu.toggle();
		} else if (currentTab != TAB_HOME) {
			selectTab(TAB_HOME);
		} else {
			super.onBackPressed();
		}
	}
}
