/*
 * Shows the course's live page: a live or replay player on top, then tabs for the current live
 * class list, past terms and the teacher. onCreate reads the course from the intent, builds the
 * views and requests the formal course list; each server reply comes back in handleResponse under
 * the request code given to sendRequest, is parsed into fields, and UI work is then chained
 * through numbered handler messages (list refresh, player set-up, playback, past terms, tabs,
 * countdown). Opening a lesson either goes straight to ChatRoomAct or first runs a purchase or
 * free-access check. The heartbeat and course trackers follow the activity's resume, pause and
 * destroy calls.
 */
package cn.sydatro.question;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.domain.Course;
import cn.sydatro.domain.LiveCourse;
import cn.sydatro.domain.PastLesson;
import cn.sydatro.domain.PublicCourse;
import cn.sydatro.domain.ReplayCourse;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.CourseListFragment;
import cn.sydatro.pc.PackageListActNew;
import cn.sydatro.view.ConfirmDialog;
import cn.sydatro.view.CircleNetworkImage;
import cn.sydatro.view.CustomToast;
import cn.sydatro.vitamio.VitamioBaseActivity;
import cn.sydatro.vitamio.VitamioMediaController;
import cn.sydatro.vitamio.VitamioVideoView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import adapter.CourseExpandableAdapter;

import loader.ApiRequester;
import loader.CourseTracker;
import loader.DensityUtil;
import loader.DownloadHelper;
import loader.HeartbeatSender;
import loader.Logger;
import loader.NetworkUtil;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the player's scale, share and download listener, so the player calls back here to hide
 * the bottom panel in fullscreen, build share text and start offline downloads.
 */
public class LiveHomeAct extends VitamioBaseActivity implements VitamioVideoView.OnScaleChangeListener, VitamioVideoView.ShareListener, VitamioVideoView.DownloadListener {
	private VitamioVideoView videoView;
	private VitamioMediaController mediaController;
	private View videoLayout;
	/**
	 * Taken from the intent extra only when fromHomeFragment is false, otherwise from App's
	 * current course; most requests need a non-zero course id.
	 */
	private Course course;
	/**
	 * Defaults to true, so an intent without this extra never reads the course extra.
	 */
	private boolean fromHomeFragment;
	private String categoryId;
	private View liveItemLayout, nextNoticeLayout, bottomLayout;
	/**
	 * Start of the announced next live class; while set, message 6 re-posts every second to redraw
	 * the countdown.
	 */
	private Date liveStartTime;
	private CourseExpandableAdapter liveAdapter, pastAdapter;
	private ExpandableListView liveListView, pastListView;
	/**
	 * Maps each group title to its lessons; the title lists keep the server order and the maps
	 * hold the rows, so both must be cleared and refilled together.
	 */
	private HashMap<String, ArrayList<ReplayCourse>> liveGroups, pastGroups;
	private ArrayList<String> liveGroupTitles, pastGroupTitles;
	private LiveCourse liveCourse;
	private TabLayout tabLayout;
	private TeacherInfo teacherInfo;
	/**
	 * Stays null until the term request returns a non-empty list; updateTabs treats null and empty
	 * alike as "no past terms".
	 */
	private ArrayList<PastLesson> pastLessons;
	private PastLessonPopup pastLessonPopup;
	private TextView pastLessonText;
	private PublicCourse publicCourse;
	private HeartbeatSender heartbeatTracker;
	/**
	 * Sends a heartbeat with the current channel number and the type code "26" each time
	 * HeartbeatSender runs it; it does nothing while no channel number is known.
	 */
	private TimerTask heartbeatTask = new TimerTask() {
		@Override
		public void run() {
			if (!TextUtils.isEmpty(channelNumber)) {
				heartbeatTracker.sendHeartbeat(channelNumber, "26");
			}
		}
	};
	/**
	 * Set by startPlayer from the live course or the first replay, whichever is played.
	 */
	private String channelNumber;
	/**
	 * True only when the live stream is playing; getShareContent picks its title prefix from it.
	 */
	private boolean isLiving;
	/**
	 * When true, openCourse asks for purchase on replays and checks free access on the live class
	 * instead of opening directly.
	 */
	private boolean needCheckFree;
	private CourseTracker courseTracker;
	/**
	 * Holds the last free-access reply; only its errcode and errmsg are read.
	 */
	private JSONObject freeCheckResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class must be set up before the layout is set and the views are looked up.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_live_home);

		// Extras are read before initViews because initViews hands the course to CourseTracker.
		parseIntentExtras();
		initViews();
		// Term id 0 sends an empty termid and request code 0, which starts the whole load chain in
		// handleResponse.
		loadFormalCourse(0);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The sender exists only after startPlayer has scheduled it, so before playback this does
		// nothing.
		if (heartbeatTracker != null && !heartbeatTracker.isRunning()) {
			heartbeatTracker.setRunning(true);
		}

		if (videoView != null) {
			// Passes 1 on resume and 0 on pause so the player can follow the activity state.
			videoView.setLifecycleState(1);
		}

		if (courseTracker != null) {
			courseTracker.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (heartbeatTracker != null && heartbeatTracker.isRunning()) {
			heartbeatTracker.setRunning(false);
		}

		if (videoView != null) {
			videoView.setLifecycleState(0);
		}

		if (courseTracker != null) {
			courseTracker.stop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (heartbeatTracker != null) {
			heartbeatTracker.release();
		}

		if (courseTracker != null) {
			courseTracker.stop();
		}
		// Removes any pending countdown tick so the one-second loop cannot run on a destroyed
		// activity.
		handler.removeMessages(6);
	}

	private void parseIntentExtras() {
		categoryId = getIntent().getStringExtra("categoryid");
		needCheckFree = getIntent().getBooleanExtra("needCheckFree", false);
		// The course extra is read only when this flag is false; course stays null otherwise, and
		// the fallback below fills it from App.
		fromHomeFragment = getIntent().getBooleanExtra("fromHomeFragment", true);
		publicCourse = (PublicCourse) getIntent().getSerializableExtra("publicCourse");

		if (!fromHomeFragment) {
			course = (Course) getIntent().getSerializableExtra("course");
		}
		if (course == null) {
			course = App.getInstance().currentCourse;
		}
	}

	/**
	 * 检查免费学习状态
	 */
	private void checkFreeLearningState() {
		// The session id and uid from the stored account go with every free-access check.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		// Without a course id there is nothing to check, so the page closes and a toast says the
		// current course could not be found.
		if (course == null || course.getCourseId() == 0) {
			finish();
			CustomToast.createToast(context, "获取不到当前课程", Toast.LENGTH_SHORT).show();
		} else {
			params.put("courseid", course.getCourseId() + "");
			// The same type code "26" is used for heartbeats, tracking and chat-room intents.
			params.put("type", "26");

			ApiRequester.get("http://api2.lessons.example/Api/checkfreelearningstate.ashx", params, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						freeCheckResult = NBSJSONObjectInstrumentation.init(response);
						if (freeCheckResult == null)
							showDialog("未检查到您的观看权限！");
						else {
							// errcode -1 offers a purchase dialog with the server's message; 0
							// opens the live chat room; any other code does nothing.
							int errCode = freeCheckResult.optInt("errcode");
							String errMsg = freeCheckResult.optString("errmsg");
							if (errCode == -1) {
								showConfirmDialog("提示", errMsg, "确定", new ConfirmDialog.DialogButtonListener() {
									@Override
									public void onButtonClick(int option, View v) {
										if (publicCourse != null) {
											// With a public course, both it and the course are
											// passed to the package list so it can filter to them;
											// otherwise only the exercise filter flag is sent.
											startActivity(new Intent(context, PackageListActNew.class).putExtra("publicCourse", publicCourse)
													.putExtra("course", course).putExtra("isFilterExercise", true));
										} else {
											startActivity(new Intent(context, PackageListActNew.class).putExtra("isFilterExercise", true));
										}
									}
								}, "取消", new ConfirmDialog.DialogButtonListener() {
									@Override
									public void onButtonClick(int option, View v) {
									}
								});
							} else if (errCode == 0) { // 免费学习验证成功
								// Only reached for the live class, because openCourse checks free
								// access only when replayCourse is null, so data is always
								// liveCourse here.
								startActivity(
										new Intent(LiveHomeAct.this, ChatRoomAct.class)
												.putExtra("LearnType", "26")
												.putExtra("isReplay", false)
												.putExtra("needCheckFree", needCheckFree)
												.putExtra("data", liveCourse)
												.putExtra("categoryid", categoryId)
												.putExtra("fromPublicCourseLive", false)
												.putExtra("course", course)
												.putExtra("categoryname", publicCourse != null ? publicCourse.getTitle() : CourseListFragment.currentExam.getTitle()));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply that is not valid JSON is reported the same way as a null
						// result.
						showDialog("未检查到您的观看权限！");
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A network failure shows a dialog whose button closes the page.
					showConfirmDialog("获取数据出错-free-error", new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onButtonClick(int option, View v) {
							finish();
						}
					});
				}
			});
		}
	}

	/**
	 * 需要检查权限
	 */
	private void openCourse(final ReplayCourse replayCourse) {
		// With needCheckFree set, a replay always gets a purchase prompt and the live class goes
		// through the server check; without it both open straight away.
		if (needCheckFree) {
			//对于检查权限先判断是直播还是重播,直播需要验证权限
			if (replayCourse != null) {
				showConfirmDialog("提示", "你尚未购买此课程，是否立即购买", "立即购买", new ConfirmDialog.DialogButtonListener() {
					@Override
					public void onButtonClick(int option, View v) {
						if (publicCourse != null) {
							startActivity(new Intent(context, PackageListActNew.class).putExtra("publicCourse", publicCourse)
									.putExtra("course", course).putExtra("isFilterExercise", true));
						} else {
							startActivity(new Intent(context, PackageListActNew.class).putExtra("isFilterExercise", true));
						}
					}
				}, "暂不购买", new ConfirmDialog.DialogButtonListener() {
					@Override
					public void onButtonClick(int option, View v) {
					}
				});
			} else {
				checkFreeLearningState();
			}
		} else {
			// Every lesson opens in ChatRoomAct; isReplay and data tell it whether to play the
			// live course or the chosen replay.
			Intent intent = new Intent(LiveHomeAct.this, ChatRoomAct.class);
			intent.putExtra("LearnType", "26");
			if (replayCourse == null) {
				intent.putExtra("isReplay", false);
				intent.putExtra("data", liveCourse);
			} else {
				// A replay whose video code is still empty shows a toast and opens nothing.
				if (!canPlayCourse(replayCourse, true))
					return;
				intent.putExtra("isReplay", true);
				intent.putExtra("data", replayCourse);
			}
			intent.putExtra("fromPublicCourseLive", false);
			intent.putExtra("categoryid", categoryId);
			intent.putExtra("course", course);
			// The category name comes from the public course when present, else from
			// CourseListFragment's current exam.
			intent.putExtra("categoryname", publicCourse != null ? publicCourse.getTitle() : CourseListFragment.currentExam.getTitle());
			startActivity(intent);
		}
	}

	/**
	 * Returns true only for a non-null replay with a video code; with isReplay false it always
	 * returns false.
	 */
	private boolean canPlayCourse(Object obj, boolean isReplay) {
		boolean flag = false;
		if (obj != null && isReplay) {
			String videoCode = ((ReplayCourse) obj).getVideocode();
			if (TextUtils.isEmpty(videoCode)) {
				showToast("重播视频正在剪辑中，请你稍后再来。");
			} else {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 加载指定期数的课程列表
	 */
	private void loadFormalCourse(int termId) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			map.put("courseid", course.getCourseId() + "");
			map.put("ip", NetworkUtil.getIpAddress());
			map.put("from", "androidapp");
			map.put("videosource", "aly");
			// Term id 0 means the current schedule: termid is left empty and the reply is handled
			// as code 0 (live data); any other id fetches that past term and is handled as code 2.
			map.put("termid", termId == 0 ? "" : termId + "");
			map.put("definition", "ld");
			// Any exception while building the parameters or sending is caught and shown as a
			// network error toast.
			sendRequest("http://api.lessons.example/App/liveclass/getformalcourse_v3.ashx", map, termId == 0 ? 0 : 2);
		} catch (Exception e) {
			showToast("网络请求出错");
			e.printStackTrace();
		}
	}

	/**
	 * 加载默认期数
	 */
	private void loadDefaultCourse() {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			map.put("courseid", course.getCourseId() + "");
			map.put("ip", NetworkUtil.getIpAddress());
			map.put("from", "androidapp");
			map.put("videosource", "aly");
			// Unlike loadFormalCourse(0), this sends termid "0" and request code 4, so only the
			// living object of the reply is used, to switch the page to the live banner when the
			// countdown ends.
			map.put("termid", "0");
			map.put("definition", "ld");
			sendRequest("http://api.lessons.example/App/liveclass/getformalcourse_v3.ashx", map, 4);
		} catch (Exception e) {
			showToast("网络请求出错");
			e.printStackTrace();
		}
	}

	/**
	 * 加载期课表信息
	 */
	private void loadCourseTerms() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Skips the request when there is no course id, so no past-term tab is ever built in that
		// case.
		if (course == null || course.getCourseId() == 0)
			return;
		map.put("courseid", course.getCourseId() + "");
		// The reply is handled as code 1, which fills pastLessons and goes on to message 3 or 5.
		sendRequest("http://api.lessons.example/App/liveclass/getformalcourseterm.ashx", map, 1);
	}

	private void initVideoView() {
		videoLayout = findViewById(R.id.act_live_home_videolayout);
		videoView = (VitamioVideoView) findViewById(R.id.act_live_home_alivc_video_view);
		mediaController = (VitamioMediaController) findViewById(R.id.act_live_home_alivc_controller);
		// The controller and parent layout are attached before playback, which message 2 then
		// starts.
		videoView.setMediaController(mediaController);
		videoView.setParentLayout(videoLayout);
		videoView.setOnScaleChangeListener(this);
		videoView.setShareListener(this);
		videoView.setDownLoadListener(this);

		// Playback starts through the handler rather than directly, after the player is wired.
		handler.sendEmptyMessage(2);
	}

	private void initViews() {
		liveItemLayout = findViewById(R.id.act_live_home_live_item);
		liveItemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				// Null means the live class rather than a replay.
				openCourse(null);
				NBSEventTraceEngine.onClickEventExit();
			}
		});
		tabLayout = (TabLayout) findViewById(R.id.act_live_home_tablayout);
		// The TabLayout's first child is the strip that holds the tab views, so the divider
		// settings apply between tabs.
		LinearLayout curLinearLayout = (LinearLayout) tabLayout.getChildAt(0);
		curLinearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		curLinearLayout.setDividerDrawable(getResources().getDrawable(R.drawable.tablayout_divider_vertical));
		curLinearLayout.setDividerPadding(DensityUtil.dip2px(this, 10));

		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Panels are chosen by tab text, so these strings must match those added in
				// updateTabs.
				switch (tab.getText().toString()) {
					case "直播课堂":
						findViewById(R.id.act_live_home_live_lesson_display).setVisibility(View.VISIBLE);
						findViewById(R.id.act_live_home_past_lesson_display).setVisibility(View.GONE);
						findViewById(R.id.act_live_home_teacher_display).setVisibility(View.GONE);
						break;
					case "往期课程":
						findViewById(R.id.act_live_home_live_lesson_display).setVisibility(View.GONE);
						findViewById(R.id.act_live_home_past_lesson_display).setVisibility(View.VISIBLE);
						findViewById(R.id.act_live_home_teacher_display).setVisibility(View.GONE);
						break;
					case "讲师介绍":
						findViewById(R.id.act_live_home_live_lesson_display).setVisibility(View.GONE);
						findViewById(R.id.act_live_home_past_lesson_display).setVisibility(View.GONE);
						findViewById(R.id.act_live_home_teacher_display).setVisibility(View.VISIBLE);
						break;
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		nextNoticeLayout = findViewById(R.id.act_live_home_next_notice);
		nextNoticeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				CustomToast.createToast(context, "直播尚未开始", Toast.LENGTH_SHORT).show();
				NBSEventTraceEngine.onClickEventExit();
			}
		});
		liveListView = (ExpandableListView) findViewById(R.id.act_live_home_live_lesson_listview);
		liveListView.setEmptyView(findViewById(R.id.act_live_home_none));
		// Null hides the default group arrow.
		liveListView.setGroupIndicator(null);
		liveGroups = new HashMap<String, ArrayList<ReplayCourse>>();
		liveGroupTitles = new ArrayList<String>();
		// The adapter holds the same map and title list that handleResponse refills, so
		// notifyDataSetChanged is enough to redraw it.
		liveAdapter = new CourseExpandableAdapter(context, liveGroups, liveGroupTitles);
		liveListView.setAdapter(liveAdapter);
		liveListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Rows are found by looking up the group title at groupPosition and then the child
				// index in that group's list.
				ReplayCourse replayCourse = liveGroups.get(liveGroupTitles.get(groupPosition)).get(childPosition);
				// State 1 marks a lesson that has not started; only a toast is shown.
				if (replayCourse.getState() == 1) {
					CustomToast.createToast(context, "直播未开始", Toast.LENGTH_SHORT).show();
				} else {
					openCourse(replayCourse);
				}
				// Returning true marks the click as handled.
				return true;
			}
		});

		bottomLayout = findViewById(R.id.act_live_home_bottom_layout);
		// The tracker is created even without a course; the course is set only when one is known.
		courseTracker = new CourseTracker(this, "26");
		if (course != null) {
			courseTracker.setCourse(course);
		}
	}

	@Override
	protected void handleResponse(JSONObject json, int requestCode) {
		super.handleResponse(json, requestCode);
		switch (requestCode) {

			/**
			 * 直播课程信息
			 */
			case 0:
				try {
					// The living object is optional; when absent liveCourse keeps its earlier
					// value and startPlayer falls back to the first replay.
					JSONObject liveobj = json.optJSONObject("living");
					if (liveobj != null) {
						liveCourse = LiveCourse.parseJson(!(liveobj instanceof JSONObject) ? liveobj.toString() : NBSJSONObjectInstrumentation.toString(liveobj));
					}
					JSONArray listArray = json.optJSONArray("list");
					// An empty or missing list leaves the previous groups in place.
					if (listArray != null && listArray.length() != 0) {
						liveGroups.clear();
						liveGroupTitles.clear();
						for (int j = 0; j < listArray.length(); j++) {
							JSONObject items = listArray.optJSONObject(j);
							// Each element's "first" is the group title and "second" its lessons;
							// the title is added before the put so index j lines up with this
							// element.
							liveGroupTitles.add(items.optString("first"));
							JSONArray courseListArray = items.optJSONArray("second");
							ArrayList<ReplayCourse> tempList = new ArrayList<ReplayCourse>();
							if (courseListArray != null && courseListArray.length() != 0) {
								for (int k = 0; k < courseListArray.length(); k++) {
									ReplayCourse replayCourse = new ReplayCourse();
									JSONObject obj = courseListArray.optJSONObject(k);
									replayCourse.setTitle(obj.optString("title"));
									replayCourse.setRemark(obj.optString("remark"));
									replayCourse.setChannelnumber(obj.optString("channelnumber"));
									replayCourse.setVideocode(obj.optString("videocode"));
									replayCourse.setStarttime(obj.optString("starttime"));
									replayCourse.setEndtime(obj.optString("endtime"));
									replayCourse.setDate(obj.optString("date"));
									replayCourse.setState(obj.optInt("state"));
									replayCourse.setChatroomid(obj.optString("chatroomid"));
									tempList.add(replayCourse);
								}
							}
							// Group titles are map keys, so two groups with the same title keep
							// only the later lesson list while the title appears twice.
							liveGroups.put(liveGroupTitles.get(j), tempList);
						}
					}

					JSONObject obj = json.optJSONObject("nextnotice");
					if (obj != null) {
						Logger.debug("LiveHomeAct", !(obj instanceof JSONObject) ? obj.toString() : NBSJSONObjectInstrumentation.toString(obj));
						String title = obj.optString("title");
						String starttime = obj.optString("starttime");
						String endtime = obj.optString("endtime");
						String date = obj.optString("date");
						// The notice and its countdown are shown only when title, date, start and
						// end are all non-empty.
						if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(starttime) && !TextUtils.isEmpty(endtime) && !TextUtils.isEmpty(date)) {
							showNextNotice(title, date, starttime, endtime);
						}
					}
					JSONObject teacherObj = json.optJSONObject("teacher");
					if (teacherObj != null) {
						teacherInfo = new TeacherInfo();
						teacherInfo.setIcon(teacherObj.optString("icon"));
						teacherInfo.setName(teacherObj.optString("truename"));
						teacherInfo.setIntroduce(teacherObj.optString("jieshao"));
					}
					// Message 0 refreshes the list and then loads past terms and sets up the
					// player, so this must run after every field above is filled.
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			/**
			 * 往期列表
			 */
			case 1:
				JSONArray listArray = json.optJSONArray("list");
				// An empty term list skips the past-lesson panel and goes straight to building the
				// tabs.
				if (listArray == null || listArray.length() == 0) {
					handler.sendEmptyMessage(5);
				} else {
					pastLessons = new ArrayList<PastLesson>();
					for (int j = 0; j < listArray.length(); j++) {
						JSONObject obj = listArray.optJSONObject(j);
						PastLesson lesson = new PastLesson();
						lesson.setId(obj.optInt("id"));
						lesson.setTitle(obj.optString("title"));
						lesson.setSubtitle(obj.optString("subtitle"));
						pastLessons.add(lesson);
					}
					// Message 3 builds the past-lesson list and loads the first term.
					handler.sendEmptyMessage(3);
				}
				break;
			case 2:
				try {
					JSONArray listObj = json.optJSONArray("list");
					if (listObj != null && listObj.length() != 0) {
						// Handled only after initPastLessons has created these collections, since
						// that is what sends a non-zero term id.
						pastGroups.clear();
						pastGroupTitles.clear();
						for (int j = 0; j < listObj.length(); j++) {
							JSONObject items = listObj.optJSONObject(j);
							pastGroupTitles.add(items.optString("first"));

							JSONArray courseListArray = items.optJSONArray("second");
							ArrayList<ReplayCourse> tempList = new ArrayList<ReplayCourse>();
							if (courseListArray != null && courseListArray.length() != 0) {

								for (int k = 0; k < courseListArray.length(); k++) {
									ReplayCourse replayCourse = new ReplayCourse();
									JSONObject obj = courseListArray.optJSONObject(k);
									replayCourse.setTitle(obj.optString("title"));
									replayCourse.setRemark(obj.optString("remark"));
									replayCourse.setChannelnumber(obj.optString("channelnumber"));
									replayCourse.setVideocode(obj.optString("videocode"));
									replayCourse.setStarttime(obj.optString("starttime"));
									replayCourse.setEndtime(obj.optString("endtime"));
									replayCourse.setDate(obj.optString("date"));
									replayCourse.setState(obj.optInt("state"));
									replayCourse.setChatroomid(obj.optString("chatroomid"));
									tempList.add(replayCourse);
								}
							}
							pastGroups.put(pastGroupTitles.get(j), tempList);
						}
					}
					// Sent even when the list is empty, so the past adapter always redraws.
					handler.sendEmptyMessage(4);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 4:
				try {
					JSONObject liveobj = json.optJSONObject("living");
					// With no living object the countdown reply is ignored.
					if (liveobj == null) return;
					liveCourse = LiveCourse.parseJson(!(liveobj instanceof JSONObject) ? liveobj.toString() : NBSJSONObjectInstrumentation.toString(liveobj));
					showLiveNow(liveCourse);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	/**
	 * The handler is created on the main thread, so every step below touches views on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// 刷新直播列表
				case 0:
					refreshLiveList();
					break;

				// 初始化播放器
				case 1:
					initVideoView();
					break;

				// 开始直播播放
				case 2:
					try {
						startPlayer();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				// 初始化往期课程
				case 3:
					initPastLessons();
					break;

				// 刷新往期列表
				case 4:
					refreshPastList();
					break;

				// 添加相应的tab
				case 5:
					updateTabs();
					break;

				// 更新自定义倒计时
				case 6:
					updateCountdown();
					break;
			}
		}
	};

	private void updateCountdown() {
		if (liveStartTime != null) {
			long distanceTime = liveStartTime.getTime() - System.currentTimeMillis();
			// Within one second of the start time the default course is loaded to switch to the
			// live banner, and the loop stops re-posting; otherwise the text updates and the next
			// tick is posted one second later.
			if (distanceTime <= 1000) {
				loadDefaultCourse();
			} else {
				((TextView) nextNoticeLayout.findViewById(R.id.live_or_next_notice_time)).setText(formatCountdown(distanceTime));
				handler.sendEmptyMessageDelayed(6, 1000);
			}
		}
	}

	private void updateTabs() {
		if (tabLayout != null) {
			// Teacher info with an empty icon counts as absent. Without a teacher and without past
			// terms the tab bar is hidden; without a teacher the tabs are live and past; with a
			// teacher they are live and teacher, plus past when there are past terms.
			if (teacherInfo == null || teacherInfo.getIcon().isEmpty()) {
				if (pastLessons == null || pastLessons.size() == 0) {
					tabLayout.setVisibility(View.GONE);
				} else {
					tabLayout.addTab(tabLayout.newTab().setText("直播课堂"));
					tabLayout.addTab(tabLayout.newTab().setText("往期课程"));
				}
			} else {
				tabLayout.addTab(tabLayout.newTab().setText("直播课堂"));
				tabLayout.addTab(tabLayout.newTab().setText("讲师介绍"));
				((CircleNetworkImage) findViewById(R.id.act_live_home_teacher_icon)).setImageUrl(teacherInfo.getIcon(), App.imageLoader);
				((TextView) findViewById(R.id.act_live_home_teacher_name)).setText(teacherInfo.getName());
				((TextView) findViewById(R.id.act_live_home_teacher_introduce)).setText(teacherInfo.getIntroduce().replaceAll("。", "。\n"));

				if (pastLessons != null && pastLessons.size() != 0) {
					tabLayout.addTab(tabLayout.newTab().setText("往期课程"));
				}
			}
		}
	}

	private void initPastLessons() {
		// These collections are created here, so the code 2 handler that fills them needs this
		// method to run first.
		pastGroups = new HashMap<String, ArrayList<ReplayCourse>>();
		pastGroupTitles = new ArrayList<String>();
		pastListView = (ExpandableListView) findViewById(R.id.act_live_home_past_lesson_listview);
		pastListView.setGroupIndicator(null);
		pastListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				ReplayCourse replayCourse = pastGroups.get(pastGroupTitles.get(groupPosition)).get(childPosition);
				if (replayCourse.getState() == 1) {
					CustomToast.createToast(context, "直播未开始", Toast.LENGTH_SHORT).show();
				} else {
					openCourse(replayCourse);
				}
				return true;
			}
		});
		pastAdapter = new CourseExpandableAdapter(this, pastGroups, pastGroupTitles);
		pastListView.setAdapter(pastAdapter);
		pastLessonText = (TextView) findViewById(R.id.act_live_home_past_lesson_pop_text);

		// pastLessons is non-empty here, because message 3 is sent only for a non-empty list; the
		// first term is loaded and its title is shown.
		loadFormalCourse(pastLessons.get(0).getId());

		pastLessonText.setText(pastLessons.get(0).getTitle());
		pastLessonPopup = new PastLessonPopup(this, pastLessons);
		pastLessonText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				if (pastLessonPopup.isShowing())
					pastLessonPopup.dismiss();
				else {
					pastLessonPopup.showAsDropDown(pastLessonText);
				}
				NBSEventTraceEngine.onClickEventExit();
			}
		});
		// The tabs are built after the past-lesson panel is ready.
		handler.sendEmptyMessage(5);
	}

	private void refreshLiveList() {
		liveAdapter.notifyDataSetChanged();
		if (liveGroups.size() != 0) {
			// Only the first group is expanded.
			liveListView.expandGroup(0);
		}
		// Past terms are fetched only after the live list is on screen, and the player is set up
		// next through message 1.
		loadCourseTerms();
		handler.sendEmptyMessage(1);
	}

	private void refreshPastList() {
		pastAdapter.notifyDataSetChanged();
		if (pastGroups.size() != 0) {
			pastListView.expandGroup(0);
		}
	}

	/**
	 * 开始播放直播，没有直播时播放第一个回放
	 */
	private void startPlayer() throws Exception {
		// The live stream is played only when the live course and its app name, domain, stream
		// name and live address are all non-empty; otherwise the first lesson of the first group
		// is tried as a replay.
		if (liveCourse != null && !TextUtils.isEmpty(liveCourse.getAly_appname())
				&& !TextUtils.isEmpty(liveCourse.getAly_domain())
				&& !TextUtils.isEmpty(liveCourse.getAly_streamname())
				&& !TextUtils.isEmpty(liveCourse.getLiveAddress())) {
			showLiveNow(liveCourse);
			if (videoView != null) {
				Logger.debug(TAG, "liveCourse:" + liveCourse.getLiveAddress());
				videoView.setLiving(true);
				videoView.play(liveCourse.getLiveAddress(), liveCourse.getTitle());
				isLiving = true;
			}

			channelNumber = liveCourse.getChannelnumber();

			// A new sender is made each time the player starts and is given the shared
			// heartbeatTask.
			heartbeatTracker = new HeartbeatSender(this);
			heartbeatTracker.schedule(heartbeatTask);

		} else {
			try {
				// Needs at least one group whose first lesson has a video code; an empty first
				// group throws, and the catch below swallows it, so nothing plays.
				if (liveGroups != null && liveGroups.size() != 0 && liveGroups.get(liveGroupTitles.get(0)).get(0) != null && !TextUtils.isEmpty(liveGroups.get(liveGroupTitles.get(0)).get(0).getVideocode())) {
					ReplayCourse courseData = liveGroups.get(liveGroupTitles.get(0)).get(0);
					String videoCode = null;
					if (courseData != null) {
						videoCode = courseData.getVideocode();
					}
					if (!TextUtils.isEmpty(videoCode)) {
						videoView.play(videoCode, courseData.getTitle());
						isLiving = false;
						// Marks that lesson as playing so the adapter can show it after the
						// refresh.
						liveGroups.get(liveGroupTitles.get(0)).get(0).setPlaying(true);
						if (liveAdapter != null) {
							liveAdapter.notifyDataSetChanged();
						}
						channelNumber = courseData.getChannelnumber();

						heartbeatTracker = new HeartbeatSender(this);
						heartbeatTracker.schedule(heartbeatTask);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void showLiveNow(LiveCourse liveCourse) {
		liveItemLayout.setVisibility(View.VISIBLE);
		SpannableString str = new SpannableString("[正在直播]" + liveCourse.getTitle());
		// Characters 0 to 6 are the six-character bracketed live tag, which is coloured blue while
		// the course title keeps the default colour.
		str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lbl_blue)), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView) liveItemLayout.findViewById(R.id.live_or_next_notice_title)).setText(str);
		((TextView) liveItemLayout.findViewById(R.id.live_or_next_notice_time)).setText(String.format("%1$s %2$s-%3$s  %4$s",
				liveCourse.getDate(), liveCourse.getStarttime(), liveCourse.getEndtime(), "直播中"));
		((TextView) liveItemLayout.findViewById(R.id.live_or_next_notice_btnentry)).setText("进入直播");
		// The live banner and the next-notice banner are mutually exclusive.
		nextNoticeLayout.setVisibility(View.GONE);
	}

	private void showNextNotice(String title, String date, String starttime, String endtime) {
		if (nextNoticeLayout != null) {
			nextNoticeLayout.setVisibility(View.VISIBLE);
			((TextView) nextNoticeLayout.findViewById(R.id.live_or_next_notice_title))
					.setTextColor(getResources().getColor(R.color.live_end_text_color));
			((TextView) nextNoticeLayout.findViewById(R.id.live_or_next_notice_title)).setText(TextUtils.isEmpty(title) ? "未获取到标题"
					: "[直播预告]" + title);
			((TextView) nextNoticeLayout.findViewById(R.id.live_or_next_notice_time))
					.setTextColor(getResources().getColor(R.color.live_end_text_color));
			try {
				String dateString = date + " " + starttime;
				// Date and start time must join to the form "yyyy-MM-dd HH:mm"; a parse failure
				// leaves liveStartTime unchanged and no countdown starts.
				SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				liveStartTime = simpleFormat.parse(dateString);
				// Starts the once-a-second countdown loop in updateCountdown.
				handler.sendEmptyMessage(6);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			((TextView) nextNoticeLayout.findViewById(R.id.live_or_next_notice_btnentry)).setText("进入直播");
		}
		// Runs even when nextNoticeLayout is null, so the live banner is always hidden.
		liveItemLayout.setVisibility(View.GONE);
	}


	private String formatCountdown(long time) {
		String timeStr = "未获取时间";
		try {
			int hour;
			int minute;
			int second;
			int day;
			// Milliseconds are cut to whole seconds and split. For 90061000 ms: temp 90061, second
			// 1, minute 1501 % 60 = 1, hour 25 % 24 = 1, day 25 / 24 = 1, so "1天 1时 1分 1秒".
			int temp = (int) (time / 1000);
			second = temp % 60;
			minute = temp / 60 % 60;
			hour = temp / 3600 % 24;
			day = temp / 3600 / 24;
			timeStr = "倒计时：" + day + "天 " + hour + "时 " + minute + "分 " + second + "秒";
		} catch (Exception e) {
			timeStr = "未获取时间";
			e.printStackTrace();
		}
		return timeStr;
	}

	@Override
	public void onBackPressed() {
		// The first back press only leaves fullscreen; a second one stops playback and closes the
		// page.
		if (videoView != null && videoView.isFullscreen()) {
			videoView.setFullscreen(false);
		} else {
			if (videoView != null) {
				videoView.stopPlayback(true);
			}
			super.onBackPressed();
		}
	}

	@Override
	public void onScaleChange(boolean isFullscreen) {
		if (isFullscreen) {
			// The tabs and lists under the player are hidden in fullscreen and shown again when it
			// leaves fullscreen.
			bottomLayout.setVisibility(View.GONE);
		} else {
			bottomLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void startOfflineDownload(boolean isPlaying) {
		try {
			// Downloads the video tagged on the player under its current title and the course
			// name; any exception, including a missing tag, is swallowed.
			DownloadHelper.startDownload((BaseActivity) context, isPlaying,
					videoView.getTag().getDownloadUrl(), videoView.getTitle(),
					course.getCourseName(), "26", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String[] getShareContent() {
		String[] shareInfo = null;
		try {
			// Returns url, title, description and cover drawable id as a string; any failure, such
			// as a null course or exam, returns null.
			String examName = publicCourse != null ? publicCourse.getTitle() : CourseListFragment.currentExam.getTitle();
			shareInfo = new String[4];
			// Course name, video title and category name are URL-encoded as UTF-8 so they can be
			// placed in the query string.
			String url = "http://www.lessons-site.example/live/h5liveDetailsView?cid=" + course.getCourseId() + "&coursename=" + URLEncoder.encode(course.getCourseName(), "utf-8")
					+ "&livetitle=" + URLEncoder.encode(String.valueOf(videoView.getTitle()), "utf-8") + "&categoryname=" + URLEncoder.encode(examName, "utf-8");
			shareInfo[0] = url;
			shareInfo[1] = (isLiving ? "正在直播|" : "直播回放|") + examName + "《" + course.getCourseName() + "》极速通关";
			shareInfo[2] = videoView.getTitle();
			shareInfo[3] = String.valueOf(R.drawable.live_cover);
		} catch (Exception e) {
			e.printStackTrace();
			shareInfo = null;
		}
		return shareInfo;
	}

	@Override
	public VitamioVideoView getVideoView() {
		return videoView;
	}

	/**
	 * Drop-down list of past-term titles; picking one loads that term and shows its title on the
	 * selector text.
	 */
	private class PastLessonPopup extends PopupWindow {

		public PastLessonPopup(Context context, ArrayList<PastLesson> lessons) {
			super(context);

			View view = LayoutInflater.from(context).inflate(R.layout.live_home_act_past_lesson_pop, null);
			ListView listView = (ListView) view.findViewById(R.id.live_home_act_past_lesson_pop_listview);
			ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < lessons.size(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("item", lessons.get(i).getTitle());
				data.add(map);
			}

			listView.setAdapter(new SimpleAdapter(context, data, R.layout.live_home_act_past_lesson_pop_item, new String[]{"item"}, new int[]{R.id.live_home_act_past_lesson_pop_listview_item}));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					NBSEventTraceEngine.onItemClickEnter(view, position, this);
					// Positions map one-to-one to pastLessons, because the rows were built from
					// the same list in the same order.
					PastLesson p = pastLessons.get(position);
					loadFormalCourse(p.getId());
					if (pastLessonText != null)
						pastLessonText.setText(p.getTitle());
					dismiss();
					NBSEventTraceEngine.onItemClickExit();
				}
			});

			setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// Outside touches dismiss the popup, and focus lets it take key events such as back.
			setOutsideTouchable(true);
			setFocusable(true);
			setBackgroundDrawable(new ColorDrawable(0));
			setContentView(view);
		}

		@Override
		public void showAsDropDown(View anchor) {
			// On API 24 and above the height is set to the space below the anchor, for example
			// 1920 - 600 = 1320 px when the anchor ends at y 600 on a 1920 px screen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Rect rect = new Rect();
				anchor.getGlobalVisibleRect(rect);
				int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
				setHeight(h);
			}
			super.showAsDropDown(anchor);
		}
	}
}
