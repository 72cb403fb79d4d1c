/*
 * Builds the home screen for the current course: a grid of study modules plus a banner that asks
 * the user to buy or renew. Module entries come from the shared courseConfig JSON, where the key
 * "m" plus a module code turns that module on unless its value is "0". refreshCourse reloads the
 * config, then refreshMenu rebuilds the grid. A tap goes through GridItemClickListener, which
 * checks purchase state and dispatches on the item's icon id to openPreExam, openLearnMode,
 * openVideoLearn or openLiveClass. Each of these re-reads the module's config value to decide
 * between opening a screen and showing an upgrade or expiry dialog. The static flags notPurchased,
 * expired, courseConfig and selectedTitle are state shared with other classes, and open requests
 * are cancelled in onStop and onDestroy.
 */
package cn.sydatro.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.domain.Course;
import cn.sydatro.domain.TestPaper;
import cn.sydatro.domain.TestPaperNew;
import cn.sydatro.domain.Unit;
import cn.sydatro.question.BaseCourseFragment;
import cn.sydatro.question.KnowledgePointUnitAct;
import cn.sydatro.question.LiveHomeAct;
import cn.sydatro.question.PublicCourseLive;
import cn.sydatro.question.QuestionAct;
import cn.sydatro.question.SelectUnitAct;
import cn.sydatro.question.ViewVideoAct1;
import cn.sydatro.questionnew.QuestionActNew;
import cn.sydatro.view.BrushTypeDialog;
import cn.sydatro.view.ConfirmDialog;
import cn.sydatro.view.DropMoreCoursePopup;
import cn.sydatro.view.HomeMenuPopup;
import cn.sydatro.view.SmartBrushIntroDialog;

import com.android.volley.Response;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import loader.DataRequest;
import loader.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The host activity must be MainAct, because onCreate casts to it and most actions call its
 * dialogs, tips and side menu.
 */
@SuppressWarnings("deprecation")
public class HomeFragment extends BaseCourseFragment implements View.OnClickListener, BrushTypeDialog.OnTypeChosenListener {
	
	public GridView menuGrid;
	public TextView titleBarName;
	public RelativeLayout titleBar;//上层标题栏
	private ImageView menuButton;
	/**
	 * Set in onCreate by casting getActivity(), so attaching this fragment to any other activity
	 * throws ClassCastException.
	 */
	private MainAct activity;
	public LinearLayout notHaveClassLayout;
	public TextView notHaveClassText,buyButton;

	public SimpleAdapter menuAdapter;
	/**
	 * Rebuilt on every refreshMenu call; index i here is grid position i, which is how the click
	 * listener finds the learnType of a tapped cell.
	 */
	private ArrayList<HashMap<String, Object>> menuItems;//GridView的每一项信息
	/**
	 * Static, so the screens opened from here can read which module title was chosen last.
	 */
	public static String selectedTitle = "";
	/**
	 * Both flags are static and only read in this class; notPurchased with expired false is the
	 * trial state that adds the free-trial item and the purchase tips.
	 */
	public static boolean notPurchased = false;//是否未购买
	public static boolean expired = false;//是否过期
	/**
	 * Written by onTypeSelected from the BrushTypeDialog choice.
	 */
	public static int menuMode = 0;//1：顺序刷题，其它：智能刷题
	public static JSONObject cachedConfig;
	/**
	 * Static and never assigned in this class; a null value means only the trial item can appear
	 * and every open* method shows an error toast.
	 */
	public static JSONObject courseConfig;
	private SharedPreferences preferences;
	private TestPaper testPaper;
	private final int pageType;
	
	/**
	 * Public and set from outside; onCreateView passes it to refreshCourse, so it must be assigned
	 * before the view is created for the course name to show.
	 */
	public Course course;
	/**
	 * A public no-argument constructor lets the framework re-create the fragment; it fixes
	 * pageType at 1.
	 */
	public HomeFragment(){
		this.pageType = 1;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MainAct) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null root, so layout parameters on the root element of fragment_home are
		// not applied from a parent.
		View curView = inflater.inflate(R.layout.fragment_home, null);
		titleBarName = (TextView) curView.findViewById(R.id.title_bar_name);
		// Placeholder title until refreshMenu sets a course name; tapping it opens the course
		// popup only when CourseListFragment.currentExam is set.
		titleBarName.setText("请选择课程");
		titleBarName.setOnClickListener(this);
		titleBar = (RelativeLayout) curView.findViewById(R.id.title_bar);

		notHaveClassLayout = (LinearLayout) curView.findViewById(R.id.not_have_class);
		notHaveClassText = (TextView) curView.findViewById(R.id.not_have_class_text);
		buyButton = (TextView) curView.findViewById(R.id.now_to_buy);
		// The same banner logic runs again in refreshMenu, which also makes the layout visible;
		// here it is only hidden for purchased courses.
		if (notPurchased) {//如果未购买
			if (expired) {//如果过期
				notHaveClassText.setText("课程已过期，");
				buyButton.setText("申请重学！");
			} else {//未过期
				notHaveClassText.setText("您尚未购买此课程，");
				buyButton.setText("马上购买吧！");
			}
			buyButton.setOnClickListener(this);
		} else {
			notHaveClassLayout.setVisibility(View.GONE);
		}
		curView.findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
		menuButton = (ImageView) curView.findViewById(R.id.btn_home_menu);
		menuButton.setOnClickListener(this);
		menuGrid = (GridView) curView.findViewById(R.id.homegGridView);
		menuGrid.setFocusable(false);//不能获取焦点 
		// A transparent colour drawable removes the grid's default press highlight.
		menuGrid.setSelector(new ColorDrawable(0));
		menuGrid.setOnItemClickListener(new GridItemClickListener());
		// Must run last, because refreshMenu writes to titleBarName, menuGrid and the banner views
		// assigned above.
		refreshCourse(course);

		return curView;
	}

	//请求课程
    DataRequest courseRequest,buyRequest,refreshRequest;
    /**
     * With a course, waits for the config reload before rebuilding the menu; with null, rebuilds
     * at once from whatever courseConfig already holds. The response string itself is ignored, and
     * the rebuild uses the course field rather than the argument.
     */
    public void refreshCourse(Course course){
    	if(course != null){
	    	// Cancels an in-flight reload so that only the newest request's callback rebuilds the
	    	// menu.
	    	if(courseRequest != null) courseRequest.cancel();
	    	courseRequest = new DataRequest(activity);
	    	courseRequest.loadCourseConfig(new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// The response can arrive after the fragment is detached, when its views and
					// context are no longer valid.
					if (isAdded()) {
						refreshMenu(HomeFragment.this.course);
					}
				}
			}, null);
    	}
    	else
    		refreshMenu(course);
    }
	

	// 功能模块编号、名称与图标一一对应
	private final String[] learnTypeCodes = {"31", "16", "2", "3", "7", "5", "11", "6", "14",
			"23", "18", "17", "25", "26","30"};
	/**
	 * learnTypeCodes, menuTitles and menuIcons are parallel arrays of 15 entries each, matched by
	 * index (code "31" is 智能刷题 with the practice icon). Adding a module means adding to all three
	 * in the same position.
	 */
	private final String[] menuTitles = {"智能刷题", "随手练一练", "章节练习", "章节测试", "错题回顾",
			"模拟测试", "历年真题", "考前押题", "考点精讲", "习题精讲", "考前串讲", "考点精解",
			"公开课", "直播课程", "猜你会错" };
	private final int[] menuIcons = {
			R.drawable.main_menu_practice_selector, R.drawable.main_menu_practice_selector, 
			R.drawable.main_menu_mode_selector,     R.drawable.main_menu_self_test_selector, 
			R.drawable.main_menu_question_selector, R.drawable.main_menu_simulation_test_selector, 
			R.drawable.main_menu_test_selector,     R.drawable.main_menu_inscribe_selector, 
			R.drawable.main_menu_video_selector,    R.drawable.main_menu_practice_point_selector, 
			R.drawable.main_menu_before_test_selector, 
			R.drawable.main_menu_knowledge_selector, 
			R.drawable.main_menu_live_public_selector, 
			R.drawable.main_menu_live_selector, 
			R.drawable.main_menu_guess_wrong_selector };

	/**
	 * Rebuilds the grid in a fixed order: the free-trial item first when on trial, then each
	 * enabled module in learnTypeCodes order, minus the modules this home screen hides. It also
	 * updates the purchase banner and the study button.
	 */
	public void refreshMenu(Course course) {
		if(course != null && (new CourseListFragment()).isAvailableCourse(course)){
			titleBarName.setText(course.getCourseName());
		}
		else if(course != null){
			titleBarName.setText(course.getCourseName());
		}
		// A fresh list each time, so modules turned off since the last call disappear.
		menuItems = new ArrayList<HashMap<String, Object>>();
		//未购买且未过期时添加“免费试用”
		if (notPurchased && !expired) {
			// Code "15" is not in learnTypeCodes, so this is the only way the free-trial item
			// appears.
			addMenuItem(R.drawable.main_menu_freepractice_selector, "免费试用", "15");
		}
		// With no config, the grid holds at most the free-trial item.
		if (courseConfig != null) {
			boolean smartBrushType = false;
			for (int i = 0; i < learnTypeCodes.length; i++) {
				String learnTypeCode = learnTypeCodes[i];
				String learnTypeText = menuTitles[i];
				int menuIcon = menuIcons[i];
				String configKey = String.format("m%s", learnTypeCode);
				if (courseConfig.has(configKey)) {
					String value = courseConfig.optString(configKey);
					// A missing key skips the module through has(); a present key is skipped only
					// when its value is exactly "0", so "-1" (expired) and "2" (trial) still show.
					if (!TextUtils.equals("0", value)) {
						if (configKey.equals("m25")) {
							// 公开课不显示
						} else {
							// This works only because "31" is first in learnTypeCodes:
							// smartBrushType is set before m16, m2 and m3 are reached. For config
							// {m31:"1", m16:"1", m2:"1", m7:"1"} the grid holds 智能刷题 and 错题回顾
							// only.
							if (configKey.equals("m31")) {
								smartBrushType = true;
							}
							if (configKey.equals("m14") || configKey.equals("m18") ||
									configKey.equals("m23") || configKey.equals("m26")) {
								// 考点精讲、习题精讲、考前串讲、直播课程不显示
							} else {
								Logger.debug("HomeFragment", smartBrushType + " " + configKey);
								if (!smartBrushType) {//未开通智能刷题时全部显示
									addMenuItem(menuIcon, learnTypeText, learnTypeCode);
								} else {
									//开通智能刷题后去掉章节练习m2、随手练一练m16、章节测试m3
									if (smartBrushType && !configKey.equals("m2") &&
											!configKey.equals("m16") &&	!configKey.equals("m3")) {
										addMenuItem(menuIcon, learnTypeText, learnTypeCode);
									}
								}
							}
						}
					}
				}
			}
		}
		//未购买课程
		if (notPurchased) {
			if (expired) {
				notHaveClassText.setText("课程已过期，");
				buyButton.setText("申请重学！");
			} else {
				notHaveClassText.setText("您尚未购买此课程，");
				buyButton.setText("马上购买吧！");
			}
			notHaveClassLayout.setVisibility(View.VISIBLE);
			buyButton.setOnClickListener(this);
		} else {
			notHaveClassLayout.setVisibility(View.GONE);
		}
		// Only itemImage and itemText are bound to cell views; learnType travels in the map for
		// the click listener.
		menuAdapter = new SimpleAdapter(context, menuItems, R.layout.item_homebtn,
				new String[] { "itemImage","itemText" },new int[] { R.id.itemImage,R.id.itemText });
		menuGrid.setAdapter(menuAdapter);
		menuAdapter.notifyDataSetChanged();//刷新gridAdapter
		// Runs after every rebuild, so the activity's study button follows the current
		// courseConfig.
		updateStudyButton();
	}

	
	/**
	 * Keys must match the from-array of the SimpleAdapter and the lookups in
	 * GridItemClickListener.
	 */
	private void addMenuItem(int itemImage, String itemText, String learnType) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("itemImage", itemImage);
		map.put("itemText", itemText);
		map.put("learnType", learnType);
		menuItems.add(map);
	}

	/**
	 * Puts an up or down arrow to the right of the course title to show whether the course popup
	 * is open.
	 */
	public void setTitleArrow(boolean up) {
		if (up) {
		    Drawable drawable = getResources().getDrawable( R.drawable.icon_arrow_up);
		    // setCompoundDrawables draws nothing unless the drawable's bounds are set, so they are
		    // sized to its intrinsic minimum here.
		    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		    titleBarName.setCompoundDrawables(null, null, drawable, null);
		} else {
		    Drawable drawable = getResources().getDrawable( R.drawable.icon_arrow_down);
		    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		    titleBarName.setCompoundDrawables(null, null, drawable, null);
		}
	}

	/**
	 * The arrow turns up when the popup opens and back down through the dismiss listener, however
	 * the popup is closed.
	 */
	public void showCoursePopup() {
		DropMoreCoursePopup coursePopup = new DropMoreCoursePopup(activity);
		coursePopup.course = course;
		coursePopup.showAsDropDown(titleBar);
		setTitleArrow(true); //设置标题栏向上箭头
		coursePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setTitleArrow(false); //当PopupWindow消失时，设置标题栏向下箭头
			}
		});
	}
	//根据m14配置显示或隐藏入口
	private void updateStudyButton() {
		// When courseConfig is null or has no m14 key, the study button keeps whatever visibility
		// it had before.
		if (courseConfig != null) {
			String configKey = String.format("m%s", "14");
			if (courseConfig.has(configKey)) {
				String value = courseConfig.optString(configKey);
				if (!TextUtils.equals("0", value)) {
					activity.showStudyButton();
				} else {
					activity.hideStudyButton();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Every exit from onClick must pass the matching onClickEventExit below so the enter/exit
		// trace calls stay paired.
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			activity.menu.showMenu();
			break;
		case R.id.title_bar_name://点击切换课程
			if (CourseListFragment.currentExam != null) {
				showCoursePopup();
			}
			break;
		case R.id.btn_home_menu:
			// Without a course, the home menu popup has nothing to act on, so the user is asked to
			// pick a course first.
			if(course != null){
				HomeMenuPopup popup = new HomeMenuPopup(getActivity());
				popup.course = course;
				popup.showAsDropDown(menuButton);
			}
			else{
				showCourseChooser();
			}
			break;
		case R.id.now_to_buy:
			// An expired course opens the purchase flow with the code 99, which the expiry dialogs
			// in this class also pass; otherwise the normal purchase page opens.
			if (notPurchased && expired) {
				buyRequest = new DataRequest(activity);
				buyRequest.openPurchase(99);
			} else {
				buyRequest = new DataRequest(activity);
				buyRequest.openPurchasePage();
			}
			break;
		}
		NBSEventTraceEngine.onClickEventExit();	
	}

	@Override
	protected void handleResponse(JSONObject result, int requestCode) throws Exception {
		// Responses that arrive after detach are dropped, since starting activities needs an
		// attached fragment.
		if (isAdded()) {
			switch (requestCode) {
				case 0:
					// Code 0 carries a paper that opens in QuestionAct with learnType "5" and a
					// synthetic unit id -1. The parsed paper is kept on App for the question
					// screen to read.
					testPaper = App.getInstance().testPaper = TestPaper.parse(result);
					if (testPaper.getQuestionList().size() > 0) {
						Intent intent = new Intent(context, QuestionAct.class);
						Unit unit = new Unit();
						unit.setUnitid(-1);
						App.getInstance().currentUnit = unit;
						intent.putExtra("learnType", "5");
						startActivity(intent);
					} else if (!notPurchased) {
						showToast("当前章节暂无试题");
					}
					break;
				// When newQuestionMode is set, the break sits inside the if block, so the old
				// TestPaper path below runs only when the flag is off. Unit id -5 matches the
				// unitid sent by requestPaper.
				case 30:
					if (MainAct.newQuestionMode) {
						App app = App.getInstance();
						TestPaperNew paperNew = TestPaperNew.parse(result);
						app.testPaperNew = paperNew;
						if (paperNew != null && paperNew.getQuestionList().size() > 0) {
							Intent intent = new Intent(context, QuestionActNew.class);
							Unit unit = new Unit();
							unit.setUnitid(-5);
							App.getInstance().currentUnit = unit;
							intent.putExtra("learnType", "30");
							startActivity(intent);
						} else if (!notPurchased) {
							showToast("当前章节暂无试题");
						}
						break;
					}
					testPaper = App.getInstance().testPaper = TestPaper.parse(result);
					if (testPaper.getQuestionList().size() > 0) {
						Intent intent = new Intent(context, QuestionAct.class);
						Unit unit = new Unit();
						unit.setUnitid(-5);
						App.getInstance().currentUnit = unit;
						intent.putExtra("learnType", "30");
						startActivity(intent);
					} else if (!notPurchased) {
						showToast("当前章节暂无试题");
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Dispatches on the tapped cell's icon id rather than its position, so cells that share an
	 * icon (智能刷题 and 随手练一练) are told apart later by learnType and title.
	 */
	class GridItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			NBSEventTraceEngine.onItemClickEnter(view, position, this);
			// A purchased user whom canLearn rejects is stopped here. The trace exit is called on
			// this early return too, to keep it paired with the enter.
			if (!notPurchased && !DataRequest.canLearn(activity)) {
				NBSEventTraceEngine.onItemClickExit();
				return;
			}
			HashMap<String, Object> map = menuItems.get(position);
			int imageId = Integer.valueOf(map.get("itemImage").toString());
			String title = map.get("itemText").toString();
			String learnType = map.get("learnType").toString();
			// binarySearch needs a sorted array and resource ids are not declared in order, so the
			// static array is sorted in place before the search.
			Arrays.sort(trialIconIds);
			//如果未购买 则跳入非试用课程消息弹出框
			if (Arrays.binarySearch(trialIconIds, imageId) < 0 && notPurchased && !expired) {
				// Pre-exam items get purchase tip 6, video-style items get tip 3, and anything
				// else gets the generic not-purchased tip.
				switch (imageId) {
					case R.drawable.main_menu_inscribe_selector:
						activity.showPurchaseTip(Integer.parseInt("6"));//考前押题
						break;
					case R.drawable.main_menu_before_test_selector:
					case R.drawable.main_menu_video_selector:
					case R.drawable.main_menu_knowledge_selector:
					case R.drawable.main_menu_live_selector:
					case R.drawable.main_menu_practice_point_selector:
						activity.showPurchaseTip(3);
						break;
					default:
						activity.showNotPurchasedTip();
						break;
				}
				NBSEventTraceEngine.onItemClickExit();
				return;
			}
			switch (imageId) {
				case R.drawable.main_menu_inscribe_selector:
					openPreExam(title, learnType);//考前押题
					break;
				case R.drawable.main_menu_self_test_selector:
				case R.drawable.main_menu_question_selector:
				case R.drawable.main_menu_test_selector:
				case R.drawable.main_menu_simulation_test_selector:
				case R.drawable.main_menu_freepractice_selector:
				case R.drawable.main_menu_mode_selector:
				// This icon serves both 智能刷题 (31) and 随手练一练 (16); openLearnMode tells them apart
				// by learnType and title.
				case R.drawable.main_menu_practice_selector:
				case R.drawable.main_menu_guess_wrong_selector:
					openLearnMode(title, learnType);
					break;
				case R.drawable.main_menu_video_selector:
				case R.drawable.main_menu_practice_point_selector:
				case R.drawable.main_menu_before_test_selector:
					openVideoLearn(title, learnType);
					break;
				case R.drawable.main_menu_knowledge_selector:
					openLearnMode(title, learnType);
					break;
				// 公开课 (m25) is never added by refreshMenu, so this branch runs only if a cell with
				// this icon comes from elsewhere.
				case R.drawable.main_menu_live_public_selector:
					Intent intentPublic = new Intent(context, PublicCourseLive.class);
					intentPublic.putExtra("title", "公开课");
					intentPublic.putExtra("LearnType", "25");
					intentPublic.putExtra("fromHomeLive", false);
					startActivity(intentPublic);
					break;
				case R.drawable.main_menu_live_selector: //直播课堂
					openLiveClass(learnType);
					break;
				default:
					break;
			}
			NBSEventTraceEngine.onItemClickExit();
		}
	}
	/**
	 * Icons a trial user may open. The array is sorted in place on every click despite being
	 * final, because only the reference is final.
	 */
	private static final int[] trialIconIds = {
			R.drawable.main_menu_freepractice_selector,
			R.drawable.main_menu_video_selector,
			R.drawable.main_menu_before_test_selector,
			R.drawable.main_menu_practice_point_selector,
			R.drawable.main_menu_test_selector,
			R.drawable.main_menu_live_public_selector,
			R.drawable.main_menu_live_selector
	};
	
	/**
	 * The dialog's callback opens the side menu whichever button was pressed.
	 */
	private void showCourseChooser(){
		showConfirmDialog("请选择要学习的课程",new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onButtonClick(int which, View currentView) {
				activity.menu.showMenu();
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			// Request code 1 is what openPreExam passes when starting ChangeTimeAct. After a
			// successful result the config is reloaded and the menu rebuilt, since module
			// availability can change.
			if(requestCode == 32767 || requestCode == 1){
				refreshRequest = new DataRequest(activity);
		    	refreshRequest.loadCourseConfig(new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (isAdded()) {
							refreshMenu(HomeFragment.this.course);
						}
					}
				}, null);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels and clears all three requests; the same cleanup in onStop leaves nulls behind,
		// so the second pass does nothing.
		if(courseRequest != null)
		{
			courseRequest.cancel();
			courseRequest=null;
		}
		if(buyRequest != null)
		{
			buyRequest.cancel();
			buyRequest = null;
		}
		if(refreshRequest != null)
		{
			refreshRequest.cancel();
			refreshRequest = null;
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		System.out.println("HomeFragment onStop=========================");
		// Cancelling on stop means a config reload started before the user leaves never rebuilds
		// the menu. onResume does not restart it here.
		if(courseRequest != null)
		{
			courseRequest.cancel();
			courseRequest=null;
		}
		if(buyRequest != null)
		{
			buyRequest.cancel();
			buyRequest = null;
		}
		if(refreshRequest != null)
		{
			refreshRequest.cancel();
			refreshRequest = null;
		}
	}
	
	
/**************************************************************目的是：点击相应的gridview中的某一项功能 会弹出是否购买*******************************************************************************/
		//考前押题
		private void openPreExam(String title, String learnType) {
			// Unlike the other open methods, a missing m6 key defaults to "0" and so lands in the
			// expired branch.
			String configValue = "0";
			String configKey = String.format("m%s", "6");
			if (courseConfig.has(configKey)) {
				configValue = courseConfig.optString(configKey);
			}
			// Value "3" means the pre-exam module is not released yet for the chosen exam date, so
			// the user is offered a date change.
			if (TextUtils.equals(configValue, "3")) {// 考期延迟
				activity.showConfirmDialog(null, "考前押题在您当次考试前20天推出，请先完成其它模块的学习", "修改考试时间", new ConfirmDialog.DialogButtonListener() {
					@Override
					public void onButtonClick(int which, View currentView) {
						// optInt returns 0 when the key is missing, so a config without
						// changekaoqitimes still allows the change.
						if (courseConfig != null && courseConfig.optInt("changekaoqitimes") == 0) {
							Intent intent = new Intent(activity, ChangeTimeAct.class);
							startActivityForResult(intent, 1);
						} else {
							activity.showToast("您已更换过考期了");
						}
					}
				}, "取消", null);
			} else if (TextUtils.equals(configValue, "1")) {// 允许学习
				// LearnType is always "6" here, whatever learnType was passed in.
				Intent intentPreExam = new Intent(context, SelectUnitAct.class);
				intentPreExam.putExtra("title", title);
				intentPreExam.putExtra("LearnType", "6");
				selectedTitle = title;
				startActivity(intentPreExam);
			} else if (TextUtils.equals(configValue, "2")) {// 升级
				// Upgrade type 4 is used only when learnType is "6"; any other learnType sends -1.
				int type = -1;
				if (TextUtils.equals(learnType, "6")) {
					type = 4;
				}
				activity.showUpgradeDialog(type, "您所在的班型没有考前押题，建议升级班型", "马上升级", "下次再说");
			} else {// 其它认为已过期
				activity.showUpgradeDialog(99, "您的课程已过期！", "申请重学", "取消");
			}
		}
		//视频中心
		private void openVideoLearn(String title, String learnType) {
			// A missing key defaults to "2" (trial), and trial opens the same video screen as full
			// access. Values other than "1", "2" and "-1" do nothing.
			String configValue = "2";
			String configKey = String.format("m%s", learnType);
			if (courseConfig == null) {
				showToast("未知错误，建议更换课程后刷新");
			} else {
				if (courseConfig.has(configKey)) {
					configValue = courseConfig.optString(configKey);
				}
				if (TextUtils.equals(configValue, "1")) {// 允许学习
					startActivity(new Intent(context, ViewVideoAct1.class).putExtra("title", title).putExtra("LearnType", learnType));
				} else if (TextUtils.equals(configValue, "-1")) {// 已过期
					activity.showUpgradeDialog(99, "您的课程已过期！", "申请重学", "取消");
				} else if (TextUtils.equals(configValue, "2")) {// 试用
					startActivity(new Intent(context, ViewVideoAct1.class).putExtra("title", title).putExtra("LearnType", learnType));
				}
			}
		}
		//模式学习
		private void openLearnMode(String title, String learnType) {
			// A missing key defaults to "2", the trial case, which shows an upgrade dialog. For
			// learnType "7" with m7 "1", SelectUnitAct opens with title 错题回顾 and LearnType "7".
			String configValue = "2";
			String configKey = String.format("m%s", learnType);
			if (courseConfig == null) {
				showToast("未知错误，建议更换课程后刷新");
			} else {
				if (courseConfig.has(configKey)) {
					configValue = courseConfig.optString(configKey);
				}
				String tipMessage = "您未购买该班型，详情请咨询您的私人学习顾问";
				int type = -1;
				Class<?> toClass = SelectUnitAct.class;
				// Only 考点精解 goes to its own unit screen and uses upgrade type 4 with its own
				// message; every other module goes to SelectUnitAct with type -1.
				if (TextUtils.equals(learnType, "17")) {// 考点精解
					toClass = KnowledgePointUnitAct.class;
					type = 4;
					tipMessage = "您购买的班型没有此功能，建议您升级为无忧班";
				}
				if (TextUtils.equals(configValue, "1")) {// 允许学习
					// 猜你会错 opens no screen here; the question screen opens from handleResponse
					// case 30 once the paper arrives.
					if(TextUtils.equals(learnType, "30")){
						//猜你会错：直接请求组卷接口
						requestPaper(learnType,title);
						selectedTitle=title;
					}else if(TextUtils.equals(learnType, "31") && TextUtils.equals(title, "智能刷题")){
						//智能刷题：选择刷题方式
						BrushTypeDialog dialog = new BrushTypeDialog(activity);
						// The choice comes back through onTypeSelected, which opens the unit list.
						dialog.setOnTypeChosenListener(this);
						dialog.show();
					}else{
						selectedTitle = title;
						Intent intentMode = new Intent(context, toClass);
						intentMode.putExtra("title", title);
						intentMode.putExtra("LearnType", learnType);
						startActivity(intentMode);
					}
				} else if (TextUtils.equals(configValue, "-1")) {// 已过期
					activity.showUpgradeDialog(99, "您的课程已过期！", "申请重学", "取消");
				} else if (TextUtils.equals(configValue, "2")) {// 试用
					// Any value other than "1", "-1" or "2" falls through with no action.
					activity.showUpgradeDialog(type, tipMessage, "立即升级", "下次再说");
				}
			}
		}
		
		/**
		 * 请求组卷接口
		 * @param learnType
		 * @param title
		 */
		private void requestPaper(String learnType,String title){
			// Builds the paper request from the logged-in account and the current course, and
			// sends it with request code 30 so the response reaches handleResponse case 30.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("sessionid", App.getAccount(context).getSessionid());
			params.put("uid", App.getAccount(context).getUid());
			params.put("courseid",String.valueOf(App.getInstance().currentCourse.getCourseId()));
			// The fixed unit id -5 matches the synthetic unit that handleResponse sets for the
			// question screen.
			params.put("unitid","-5");
			
			params.put("type", learnType);
			params.put("videosource", "aly");
			// The endpoint follows MainAct.newQuestionMode, the same flag handleResponse reads to
			// pick TestPaperNew or TestPaper for parsing.
			if (MainAct.newQuestionMode) {
				sendRequest("https://api.learning.example/App/loadpaper/loadnewpaper.ashx", params, 30);
			} else {
				sendRequest("https://api.learning.example/App/loadpaper/loadinit_v3.2.ashx", params, 30);
			}
		}

		@Override
		public void onTypeSelected(int type) {
			// Stored statically before branching, so later screens can read which mode was chosen.
			HomeFragment.menuMode = type;
			switch (HomeFragment.menuMode) {
				case 1:
					selectedTitle = "顺序刷题";
					// 如果是“顺序刷题”，则直接显示列表
					Intent intent = new Intent(context, SelectUnitAct.class);
					intent.putExtra("title", selectedTitle);
					intent.putExtra("LearnType", "31");
					startActivity(intent);
					break;
				case 0:
				default:
					// Any type other than 1, including 0, is treated as smart brushing.
					preferences = PreferenceManager.getDefaultSharedPreferences(context);
					// 如果是第一次，需要显示介绍页
					if (preferences.getBoolean("isFirstSmartBrush", true)) {
						SmartBrushIntroDialog dlg = new SmartBrushIntroDialog(activity);
						dlg.setKnownListener(new SmartBrushIntroDialog.KnownListener() {
							@Override
							public void onKnown() {
								// The flag is cleared only when the user acknowledges the intro,
								// so a dismissed intro shows again next time; commit writes
								// synchronously before the list opens.
								preferences.edit().putBoolean("isFirstSmartBrush", false).commit();
								// 进入到列表中
								selectedTitle = "智能刷题";
								Intent intent = new Intent(context, SelectUnitAct.class);
								intent.putExtra("title", selectedTitle);
								intent.putExtra("LearnType", "31");
								startActivity(intent);
							}
						});
						dlg.show();
					} else {// 如果不是第一次 ，即可 显示列表
						selectedTitle = "智能刷题";
						// The intent variable declared under case 1 stays in scope for the whole
						// switch, so it is assigned here without a new declaration.
						intent = new Intent(context, SelectUnitAct.class);
						intent.putExtra("title", selectedTitle);
						intent.putExtra("LearnType", "31");
						startActivity(intent);
					}
					break;
			}

		}
		
		/**
		 * Message what 1000 shows msg.obj as a toast; String.valueOf makes a null obj show as the
		 * text "null" rather than throwing.
		 */
		@SuppressLint("HandlerLeak")
		private Handler messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1000:
						showToast(String.valueOf(msg.obj));
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			};
		};
		//直播课堂
		private void openLiveClass(String learnType) {
			// Same config rules as openVideoLearn: a missing key counts as trial "2", and trial
			// opens the live screen with needCheckFree set.
			String configValue = "2";
			String configKey = String.format("m%s", learnType);
			if (courseConfig == null) {
				showToast("未知错误，建议更换课程后刷新");
			} else {
				if (courseConfig.has(configKey)) {
					configValue = courseConfig.optString(configKey);
				}

				if (TextUtils.equals(configValue, "1")) {// 允许学习
					startActivity(new Intent(context, LiveHomeAct.class));
				} else if (TextUtils.equals(configValue, "-1")) {// 已过期
					activity.showUpgradeDialog(99, "您的课程已过期！", "申请重学", "取消");
				} else if (TextUtils.equals(configValue, "2")) {// 试用
					startActivity(new Intent(context, LiveHomeAct.class).putExtra("needCheckFree", true));
				}
			}
		}

}
