/*
 * Drives a live-lesson home screen: a poster banner, a live or upcoming lesson entry, an
 * expandable replay list, a teacher tab, a past-term list, and an embedded video player with
 * heartbeat reporting. Creating the view loads posters and calls setCourse, which asks the server
 * whether access must be checked (request 10). Each answer in handleResponse stores parsed data
 * and posts a numbered message; the Handler then does the screen work and often starts the next
 * request. The chain runs 10 → message 7 → course list (request 0) → message 0 → term list
 * (request 1) plus player start (messages 1, 2), and past terms (request 2). Request codes and
 * message codes are separate number sets that happen to overlap.
 */
package cn.sydatro.main;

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
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.domain.AppPoster;
import cn.sydatro.domain.Course;
import cn.sydatro.domain.LiveCourse;
import cn.sydatro.domain.PastLesson;
import cn.sydatro.domain.PublicCourse;
import cn.sydatro.domain.ReplayCourse;
import cn.sydatro.pc.PackageListActNew;
import cn.sydatro.question.BaseCourseFragment;
import cn.sydatro.question.ChatRoomAct;
import cn.sydatro.question.TeacherInfo;
import cn.sydatro.view.CircleNetworkImage;
import cn.sydatro.view.ConfirmDialog;
import cn.sydatro.view.CustomToast;
import cn.sydatro.vitamio.VitamioMediaController;
import cn.sydatro.vitamio.VitamioVideoView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.yyydjk.library.BannerLayout;

import adapter.CourseExpandableAdapter;

import loader.ApiRequester;
import loader.CourseTracker;
import loader.CourseTracker2;
import loader.DensityUtil;
import loader.DownloadHelper;
import loader.HeartbeatSender;
import loader.HttpHelper;
import loader.Logger;
import loader.NetworkUtil;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the video view in initVideoPlayer, so the player calls back here for full-screen
 * changes, share text and offline downloads.
 */
public class LiveHomeFragment extends BaseCourseFragment implements VitamioVideoView.OnScaleChangeListener, VitamioVideoView.ShareListener,
        VitamioVideoView.DownloadListener {
    /**
     * Starts true, so every entry asks for purchase or a server check until the access answer
     * (request 10) clears it. openReplayCourse and checkFreeLearning branch on it.
     */
    private boolean needCheckFree = true;
    /**
     * Set in onCreate by casting the host activity, so this fragment may only be hosted by
     * MainAct; the later code also uses its tabBar and dialog helpers.
     */
    private MainAct mainActivity;
    private View rootView;
    private BannerLayout bannerLayout;

    //直播广告图片链接
    private List<AppPoster> posters = new ArrayList<>();
    /**
     * Holds the image link of each poster at the same index as posters. Only this list is handed
     * to the banner.
     */
    final List<String> bannerUrls = new ArrayList<>();//广告图url列表
    private TextView bannerPosterText;//广告标题

    /**
     * courseTracker is created in bindListeners and runs for the whole screen. playbackTracker is
     * created only once a channel-backed live course reaches initVideoPlayer. Both are started and
     * stopped together with the fragment's resume and pause.
     */
    private CourseTracker courseTracker;
    private CourseTracker2 playbackTracker;

    //心跳使用的频道号
    private String channelNumber;

    //直播正在播放还是回放正在播放
    private boolean playingLive;
    /**
     * Replaced or cleared by each request 0 answer and refreshed by request 4. Null means no live
     * lesson is running, and the player then falls back to the newest replay.
     */
    private LiveCourse liveCourse;

    private VitamioVideoView videoView;
    private VitamioMediaController mediaController;

    // 上层布局
    private View videoLayout;
    //底部布局
    private View bottomLayout;

    // 课目提示条目、下一节课通知
    private View liveItemView, nextNoticeView;
    // 课目列表、Tab
    private TabLayout tabLayout;

    // 课目数据
    private Course currentCourse;
    private PublicCourse publicCourse;
    private String categoryId;

    // 观看权限检查结果
    private JSONObject freeCheckInfo;

    //回放列表
    private HashMap<String, ArrayList<ReplayCourse>> replayCourseMap;
    /**
     * Gives the display order of the replay groups; replayCourseMap maps each of these names to
     * its lessons. Group 0 is the one expanded by default and the one startPlayback falls back to.
     */
    private ArrayList<String> replayGroupNames;
    private CourseExpandableAdapter replayAdapter;
    private ExpandableListView replayListView;

    //下一节预告时间
    private Date nextNoticeTime;

    //往期课程数据
    private TeacherInfo teacherInfo;
    /**
     * Same shape as the replay pair, but it is filled from the past-term answer (request 2) and
     * exists only after initPastLessons has run.
     */
    private HashMap<String, ArrayList<ReplayCourse>> pastCourseMap;
    private ArrayList<String> pastGroupNames;
    private ArrayList<PastLesson> pastLessons;
    private CourseExpandableAdapter pastAdapter;
    private ExpandableListView pastListView;
    private TextView pastLessonPopText;
    private RelativeLayout adLayout;

    //心跳发送器
    private HeartbeatSender heartbeatSender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Casting here ties the fragment to its host as early as possible. Every later use of
        // mainActivity assumes this cast succeeded.
        super.onCreate(savedInstanceState);
        mainActivity = (MainAct) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the container's layout params are not
        // applied to the root view.
        rootView = inflater.inflate(R.layout.fragment_youmi, null);
        bannerPosterText = (TextView) rootView.findViewById(R.id.banner_poster);
        bannerLayout = (BannerLayout)rootView. findViewById(R.id.banner);
        adLayout = (RelativeLayout) rootView.findViewById(R.id.advertising);
        // The poster request runs independently of the course chain; its answer only touches the
        // banner.
        loadPosters();
        // findViews must run before bindListeners, which dereferences liveItemView, tabLayout,
        // nextNoticeView and replayListView directly.
        findViews();
        bindListeners();
        Course course = App.getInstance().currentCourse;
        currentCourse = course;
        // Starts the request chain with action 1; a null course stops everything here and leaves
        // the lists empty.
        setCourse(course, 1);
        return rootView;
    }


    /**
     * 加载广告
     */
    private void loadPosters() {
        // The only parameter is the app's market name; the answer is expected as {"list":[{title,
        // link, imglink}], "errcode"}.
        final HashMap<String, String> map = new HashMap<>();
        map.put("market", App.marketName);
        HttpHelper.request("http://api3.course-portal.example:8080/appad/getlist", map, (Response.Listener<String>) response -> {
            // Both lists are emptied and the banner is shown empty before parsing, so a failed
            // parse leaves an empty banner rather than the previous posters.
            bannerUrls.clear();
            posters.clear();
            setBannerUrls();
            // Returns once the fragment has been detached, so no parsing or message follows.
            if (!isAdded()) {
                return;
            }
            try {
                JSONObject json = NBSJSONObjectInstrumentation.init(response);
                JSONArray array = json.optJSONArray("list");
                int errCode = json.optInt("errcode");
                // An expired session triggers handleSessionExpired, but parsing still goes on, so
                // any posters in the same answer are kept.
                if (ApiRequester.ERRCODE_SESSION_EXPIRED == errCode) {
                    handleSessionExpired(App.getAccount(activity).getSessionid());
                }
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        AppPoster poster = new AppPoster();
                        poster.setTitle(array.optJSONObject(i).optString("title"));
                        poster.setLink(array.optJSONObject(i).optString("link"));
                        poster.setImglink(array.optJSONObject(i).optString("imglink"));
                        // Adding the image link in the same loop keeps bannerUrls index-aligned
                        // with posters; a missing field adds an empty string.
                        bannerUrls.add(array.optJSONObject(i).optString("imglink"));
                        posters.add(poster);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The banner is updated through the Handler (message 11) after parsing ends. This
            // holds even when the answer threw, in which case whatever was parsed up to the error
            // is shown.
            handler.sendEmptyMessage(11);
        }, error -> {
            error.printStackTrace();
            // A network error only shows a toast, and the banner keeps whatever it showed before.
            showToast(R.string.network_error);
        });
    }

    /**
     * Only action 1 does anything: it stores the course and its category id, passes it to the
     * tracker, and asks for access rules. Any other action value, or a null course, is ignored.
     */
    public void setCourse(Course course, int action) {
        if (course == null) {
            return;
        }
        if (action == 1) {
            currentCourse = course;
            categoryId = currentCourse.getCategoryid();
            // The tracker exists after bindListeners, so during onCreateView this branch is the
            // one that gives it the course.
            if (courseTracker != null) {
                courseTracker.setCourse(course);
            }
            checkCourseAccess(course);
        }
    }

    /**
     * 绑定监听器
     */
    private void bindListeners() {
        // 课目按钮
        liveItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // A null argument tells openReplayCourse to open the live lesson instead of a
                // replay.
                openReplayCourse(null);// 点击直播条目进入直播，传参为null
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        // The divider settings reach the tab strip by casting the TabLayout's first child to
        // LinearLayout. They rely on that child being the strip that holds the tab views.
        LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
        //局部设置其分割线的属性
        linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        //设置分割线图片
        linearLayout.setDividerDrawable(getResources().getDrawable(R.drawable.tablayout_divider_vertical));
        // Divider padding is 10dp converted to pixels for this device.
        linearLayout.setDividerPadding(DensityUtil.dip2px(mainActivity, 10.0F));

        // 设置Tab监听
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The panels are picked by the tab's visible text, so these labels must match
                // exactly the ones updateTabs adds; an unknown label changes nothing.
                switch (tab.getText().toString()) {
                    case "直播课堂":
                        rootView.findViewById(R.id.act_live_home_live_lesson_display).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.act_live_home_past_lesson_display).setVisibility(View.GONE);
                        rootView.findViewById(R.id.act_live_home_teacher_display).setVisibility(View.GONE);
                        break;
                    case "讲师介绍":
                        rootView.findViewById(R.id.act_live_home_live_lesson_display).setVisibility(View.GONE);
                        rootView.findViewById(R.id.act_live_home_past_lesson_display).setVisibility(View.GONE);
                        rootView.findViewById(R.id.act_live_home_teacher_display).setVisibility(View.VISIBLE);
                        break;
                    case "往期课程":
                        rootView.findViewById(R.id.act_live_home_live_lesson_display).setVisibility(View.GONE);
                        rootView.findViewById(R.id.act_live_home_past_lesson_display).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.act_live_home_teacher_display).setVisibility(View.GONE);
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

        // 下一节点击响应
        nextNoticeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // The upcoming-lesson row never opens anything; it only says the live lesson has
                // not started.
                CustomToast.createToast(activity, "直播尚未开始", Toast.LENGTH_SHORT).show();
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        // 回放列表
        replayListView.setEmptyView(rootView.findViewById(R.id.act_live_home_none));
        replayListView.setGroupIndicator(null);
        // These two collections are created once and later only cleared and refilled in place
        // (request 0). The adapter is built over these instances, and notifyDataSetChanged is what
        // makes it redraw.
        replayCourseMap = new HashMap<>();
        replayGroupNames = new ArrayList<>();
        replayAdapter = new CourseExpandableAdapter(activity, replayCourseMap, replayGroupNames);
        replayListView.setAdapter(replayAdapter);
        replayListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The group position becomes a name through replayGroupNames, then the name
                // becomes the child list through replayCourseMap. Both must be kept in step.
                String key = replayGroupNames.get(groupPosition);
                ArrayList<ReplayCourse> lessons = replayCourseMap.get(key);
                ReplayCourse replayCourse = lessons.get(childPosition);
                // State 1 marks a lesson that has not started yet, so only a toast is shown; any
                // other state goes through the access rules in openReplayCourse.
                if (replayCourse.getState() == 1) {
                    CustomToast.createToast(activity, "直播未开始", Toast.LENGTH_SHORT).show();
                } else {
                    openReplayCourse(replayCourse);
                }
                // Returning true consumes the click, so the list does not also run its default
                // child-click handling.
                return true;
            }
        });

        // 轨迹统计
        courseTracker = new CourseTracker(mainActivity, "26");
        // On the first pass through onCreateView currentCourse is still null here, because it is
        // assigned after bindListeners; the following setCourse call hands the course to the
        // tracker.
        if (currentCourse != null) {
            courseTracker.setCourse(currentCourse);
        }
    }

    /**
     * Only these views are looked up here. The video views and past-term views are found later by
     * initVideoPlayer and initPastLessons.
     */
    private void findViews() {
        liveItemView = rootView.findViewById(R.id.act_live_home_live_item);
        tabLayout = (TabLayout) rootView.findViewById(R.id.act_live_home_tablayout);
        nextNoticeView = rootView.findViewById(R.id.act_live_home_next_notice);
        replayListView = (ExpandableListView) rootView.findViewById(R.id.act_live_home_live_lesson_listview);
        bottomLayout = rootView.findViewById(R.id.act_live_home_bottom_layout);
    }

    // 生命周期函数
    @Override
    public void onResume() {
        // Resumes only what already exists: the heartbeat sender (created by startPlayback), the
        // player's lifecycle state (1 here, 0 in onPause), and both trackers. Each null check
        // covers the case where the course chain has not reached that step yet.
        super.onResume();
        // 心跳
        if (heartbeatSender != null && !heartbeatSender.isRunning()) {
            heartbeatSender.setRunning(true);
        }

        if (videoView != null) {
            videoView.setLifecycleState(1);
        }

        if (courseTracker != null) {
            courseTracker.start();
        }
        if (playbackTracker != null) {
            playbackTracker.start();
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume, so heartbeats and tracking time stop while the fragment is not in the
        // foreground.
        super.onPause();
        // 心跳
        if (heartbeatSender != null && heartbeatSender.isRunning()) {
            heartbeatSender.setRunning(false);
        }

        if (videoView != null) {
            videoView.setLifecycleState(0);
        }

        if (courseTracker != null) {
            courseTracker.stop();
        }
        if (playbackTracker != null) {
            playbackTracker.stop();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the heartbeat sender and stops both trackers.
        super.onDestroy();
        if (heartbeatSender != null) {
            heartbeatSender.release();
        }
        if (courseTracker != null) {
            courseTracker.stop();
        }
        if (playbackTracker != null) {
            playbackTracker.stop();
        }
        // Only message 6 is removed, which ends the one-second countdown loop; other queued
        // messages can still arrive.
        handler.removeMessages(6);
    }

    /**
     * 检查观看权限，结果在handleResponse中处理
     */
    private void checkCourseAccess(Course course) {
        // The session id and uid come from the stored account, and definition is fixed at "ld".
        // The answer arrives in handleResponse as request code 10.
        HashMap<String, String> params = new HashMap<>();
        params.put("sessionid", App.getAccount(activity).getSessionid());
        params.put("uid", App.getAccount(activity).getUid());
        params.put("courseid", "" + course.getCourseId());
        params.put("ip", NetworkUtil.getIpAddress());
        params.put("definition", "ld");
        sendRequest("https://api.course-api.example/App/checkcourse_v7.ashx", params, 10);
    }

    /**
     * 检查课程权限
     */
    private void checkFreeLearning() {
        // Asks the server whether the current course may be watched live; it is reached only from
        // openReplayCourse when needCheckFree is true and the live row was tapped.
        HashMap<String, String> params = new HashMap<>();
        params.put("sessionid", App.getAccount(activity).getSessionid());
        params.put("uid", App.getAccount(activity).getUid());
        // A missing course or a course id of 0 shows a toast and sends no request.
        if (currentCourse != null && currentCourse.getCourseId() != 0) {
            params.put("courseid", currentCourse.getCourseId() + "");
        } else {
            CustomToast.createToast(activity, "获取不到当前课程", Toast.LENGTH_SHORT).show();
            return;
        }
        params.put("type", "26");
        HttpHelper.request("https://api2.course-api.example/Api/checkfreelearningstate.ashx", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The parsed answer is also kept in freeCheckInfo. A null parse, or a
                    // JSONException from a malformed body, gives the same "no permission found"
                    // toast.
                    freeCheckInfo = NBSJSONObjectInstrumentation.init(response);
                    if (freeCheckInfo == null) {
                        showToast("未检查到您的观看权限！");
                        return;
                    }
                    int errcode = freeCheckInfo.optInt("errcode");
                    String errmsg = freeCheckInfo.optString("errmsg");
                    // errcode -1 offers purchase; confirming opens the package list, with the
                    // public course and current course attached only when a public course is set.
                    // Cancel does nothing.
                    if (errcode == -1) {
                        mainActivity.showConfirmDialog("提示", errmsg,
                                "确定", new ConfirmDialog.DialogButtonListener() {

                                    @Override
                                    public void onButtonClick(int button, View v) {
                                        if (publicCourse != null) {
                                            startActivity(new Intent(activity,
                                                    PackageListActNew.class)
                                                    .putExtra("publicCourse",
                                                            publicCourse)
                                                    .putExtra("course",
                                                            currentCourse)
                                                    .putExtra("isFilterExercise",
                                                            true));
                                        } else {
                                            startActivity(new Intent(activity, PackageListActNew.class).putExtra("isFilterExercise", true));
                                        }
                                    }
                                }, "取消",
                                new ConfirmDialog.DialogButtonListener() {

                                    @Override
                                    public void onButtonClick(int button, View v) {

                                    }
                                });
                    } else if (errcode == 0) {
                        // errcode 0 opens the chat room on the live lesson, with needCheckFree
                        // passed through. Without a public course, the title comes from
                        // CourseListFragment.currentExam. Any errcode other than -1 and 0 does
                        // nothing.
                        Intent intent = new Intent(mainActivity, ChatRoomAct.class);
                        intent.putExtra("LearnType", "26");
                        intent.putExtra("isReplay", false);
                        intent.putExtra("needCheckFree", needCheckFree);
                        intent.putExtra("data", liveCourse);
                        intent.putExtra("categoryid", categoryId);
                        intent.putExtra("fromPublicCourseLive", false);
                        intent.putExtra("course", currentCourse);
                        //没有公开课时使用默认标题
                        intent.putExtra("categoryname",
                                publicCourse != null ? publicCourse.getTitle() : CourseListFragment.currentExam.getTitle());
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("未检查到您的观看权限！");
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure shows a dialog whose button finishes the whole host activity,
                // not just this screen.
                showConfirmDialog("获取数据出错-free-error", new ConfirmDialog.DialogButtonListener() {
                    @Override
                    public void onButtonClick(int button, View v) {
                        mainActivity.finish();
                    }
                });
            }
        });
    }

    /**
     * 进入回放教室界面
     */
    private void openReplayCourse(ReplayCourse replayCourse) {

        // There are three outcomes. With checks needed, a replay asks the user to buy, while the
        // live row (null) asks the server through checkFreeLearning. Without checks, the chat room
        // opens directly, on the live lesson or on the chosen replay.
        if (needCheckFree) {
            if (replayCourse != null) {
                mainActivity.showConfirmDialog("提示",
                        "你尚未购买此课程，是否立即购买", "立即购买",
                        new ConfirmDialog.DialogButtonListener() {
                            @Override
                            public void onButtonClick(int option, View v) {
                                if (publicCourse != null) {
                                    startActivity(new Intent(activity,
                                            PackageListActNew.class).putExtra(
                                            "publicCourse", publicCourse)
                                            .putExtra("course", currentCourse)
                                            .putExtra("isFilterExercise", true));
                                } else {
                                    startActivity(new Intent(activity, PackageListActNew.class).putExtra("isFilterExercise", true));
                                }
                            }
                        }, "暂不购买", new ConfirmDialog.DialogButtonListener() {
                            @Override
                            public void onButtonClick(int button, View v) {

                            }
                        });
            } else {
                // Only the live entry gets a server-side check; replays always go to the purchase
                // dialog while checks are needed.
                checkFreeLearning();
            }
        } else {
            // This intent carries the same extras as the one in checkFreeLearning, apart from
            // isReplay and data, which depend on the argument.
            Intent intent = new Intent(mainActivity, ChatRoomAct.class);
            intent.putExtra("LearnType", "26");
            intent.putExtra("needCheckFree", needCheckFree);
            if (replayCourse == null) {
                intent.putExtra("isReplay", false);
                // liveCourse may be null here, for example when no live lesson exists; the chat
                // room is still opened with that null data.
                intent.putExtra("data", liveCourse);
            } else {
                // canPlayReplay is called with true because this branch already knows replayCourse
                // is non-null. A replay without a video code shows a toast and opens nothing.
                boolean openReplay = canPlayReplay(replayCourse, true);
                if (openReplay) {
                    intent.putExtra("isReplay", true);
                    intent.putExtra("data", replayCourse);
                } else {
                    return;//没有重播信息不进入房间
                }
            }
            intent.putExtra("fromPublicCourseLive", false);
            intent.putExtra("categoryid", categoryId);
            intent.putExtra("course", currentCourse);
            //没有公开课时使用默认标题
            intent.putExtra(
                    "categoryname",
                    publicCourse != null ? publicCourse
                            .getTitle() : CourseListFragment.currentExam.getTitle());
            startActivity(intent);
        }
    }

    /**
     * Returns false for a null item or a false flag without any message; otherwise it casts to
     * ReplayCourse and accepts it only when its video code is non-empty, toasting when it is
     * empty.
     */
    private boolean canPlayReplay(Object item, boolean isReplayNotNull) {
        if (item == null || !isReplayNotNull) {
            return false;
        }
        if (TextUtils.isEmpty(((ReplayCourse) item).getVideocode())) {
            showToast("重播视频正在剪辑中，请你稍后再来。");
            return false;
        }
        return true;
    }

    /**
     * 加载大课列表及最新一节大课
     */
    public void loadFormalCourse(int termid) {
        // Both the current list and past terms come from this endpoint. termid 0 sends an empty
        // termid and routes the answer to request 0 (live row, replay list, notice, teacher); a
        // real term id, for example 7, sends "7" and routes to request 2 (past-term list).
        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("courseid", currentCourse.getCourseId() + "");
            params.put("ip", NetworkUtil.getIpAddress());
            params.put("from", "androidapp");
            params.put("videosource", "aly");
            params.put("termid", termid == 0 ? "" : termid + "");
            params.put("definition", "ld");
            sendRequest("http://api.course-api.example/App/liveclass/getformalcourse_v3.ashx", params,
                    (termid == 0 ? 0 : 2));
        } catch (Exception e) {
            showToast("网络请求出错");
            e.printStackTrace();
        }
    }

    /**
     * Sends termid "0" rather than empty, and routes the answer to request 4, which only refreshes
     * the live row. It is called when the countdown to the next lesson runs out.
     */
    private void loadDefaultTerm() {
        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("courseid", currentCourse.getCourseId() + "");
            params.put("ip", NetworkUtil.getIpAddress());
            params.put("from", "androidapp");
            params.put("videosource", "aly");
            params.put("termid", "0");
            params.put("definition", "ld");
            sendRequest("http://api.course-api.example/App/liveclass/getformalcourse_v3.ashx", params,
                    4);
        } catch (Exception e) {
            showToast("网络请求出错");
            e.printStackTrace();
        }
    }

    /**
     * Runs on message 1, after every replay-list refresh, and rebinds the same player views each
     * time. The video only starts when message 2 reaches startPlayback.
     */
    private void initVideoPlayer() {
        videoLayout = rootView
                .findViewById(R.id.act_live_home_videolayout);

        videoView = (VitamioVideoView) rootView
                .findViewById(R.id.act_live_home_alivc_video_view);
        mediaController = (VitamioMediaController) rootView
                .findViewById(R.id.act_live_home_alivc_controller);
        videoView.setMediaController(mediaController);
        videoView.setParentLayout(videoLayout);
        videoView.setOnScaleChangeListener(this);
        videoView.setShareListener(this);
        videoView.setDownLoadListener(this);
        // Any earlier playback is stopped and the previous heartbeat sender released before a new
        // one can be created, so only one sender reports at a time.
        videoView.stopPlayback(true);
        if (heartbeatSender != null) {
            heartbeatSender.release();
        }

        // Only a live course with a channel number hides the ad block, shows the player and queues
        // playback. Otherwise the ad area stays visible and playback is never queued from here.
        if (liveCourse != null && !TextUtils.isEmpty(liveCourse.getChannelnumber())) {
            adLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);
            handler.sendEmptyMessage(2);
            // A new playback tracker is made on every such pass; the one it replaces is neither
            // stopped nor released here.
            playbackTracker = new CourseTracker2(mainActivity,
                    "26");
            playbackTracker.setCourse(currentCourse);
        }
    }

    /**
     * Without a course id nothing is sent. The term list then never arrives, so the past-term tab
     * and its list stay unbuilt.
     */
    private void loadTermList() {
        HashMap<String, String> params = new HashMap<>();
        if (currentCourse == null || currentCourse.getCourseId() == 0) {
            return;
        }
        params.put("courseid", currentCourse.getCourseId() + "");
        sendRequest("http://api.course-api.example/App/liveclass/getformalcourseterm.ashx", params,
                1);
    }

    /**
     * Redraws the replay list from data already parsed by request 0, and opens the first group
     * only when one exists, because expanding group 0 of an empty list would fail.
     */
    private void refreshReplayList() {
        replayAdapter.notifyDataSetChanged();
        if (replayCourseMap.size() != 0) {
            replayListView.expandGroup(0);
        }
        // The term-list request (request 1) and the player setup (message 1) are started here, so
        // both wait until the replay list is known.
        loadTermList();
        handler.sendEmptyMessage(1);
    }

    /**
     * 启动倒计时
     */
    private void updateCountdown() {
        // Runs once per message 6. With a null nextNoticeTime nothing is scheduled, so the loop
        // stops.
        if (nextNoticeTime != null) {
            long remainingMillis = nextNoticeTime.getTime() - System
                    .currentTimeMillis();
            // With one second or less left, the countdown stops and the live row is fetched again
            // (loadDefaultTerm). Otherwise the text is updated and message 6 is posted again in
            // 1000 ms.
            if (remainingMillis <= 1000) {
                loadDefaultTerm();
            } else {
                TextView textview = ((TextView) nextNoticeView
                        .findViewById(R.id.live_or_next_notice_time));
                textview.setText(formatCountdown(remainingMillis));
                handler.sendEmptyMessageDelayed(
                        6,
                        1000L);
            }
        }
    }

    /**
     * Rebuilds the tabs from scratch. With no teacher icon and no past terms, the tab bar is
     * hidden. Past terms but no teacher gives live and past tabs. A teacher gives live and teacher
     * tabs, plus a past tab when past terms exist.
     */
    private void updateTabs() {
        if (tabLayout != null) {
            tabLayout.removeAllTabs();
            tabLayout.setVisibility(View.VISIBLE);
            // An empty icon string counts as no teacher, since the parser stores optString values
            // and a missing "icon" becomes an empty string.
            if (teacherInfo == null || teacherInfo.getIcon().isEmpty()) {
                if (pastLessons == null || pastLessons.size() == 0) {
                    tabLayout.setVisibility(View.GONE);
                    // No tabs: the live panel shows, not the last course's teacher or past terms.
                    rootView.findViewById(R.id.act_live_home_live_lesson_display).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.act_live_home_teacher_display).setVisibility(View.GONE);
                    rootView.findViewById(R.id.act_live_home_past_lesson_display).setVisibility(View.GONE);
                } else {
                    tabLayout.addTab(tabLayout.newTab().setText("直播课堂"));
                    tabLayout.addTab(tabLayout.newTab().setText("往期课程"));
                }
            } else {
                // The teacher panel is filled whenever the teacher tab is added. Each Chinese full
                // stop in the introduction is followed by a line break, so sentences show on
                // separate lines.
                tabLayout.addTab(tabLayout.newTab().setText("直播课堂"));
                tabLayout.addTab(tabLayout.newTab().setText("讲师介绍"));
                ((CircleNetworkImage) rootView.findViewById(R.id.act_live_home_teacher_icon)).setImageUrl(teacherInfo.getIcon(), App.imageLoader);
                ((TextView) rootView.findViewById(R.id.act_live_home_teacher_name)).setText(teacherInfo.getName());
                ((TextView) rootView.findViewById(R.id.act_live_home_teacher_introduce)).setText(teacherInfo.getIntroduce().replaceAll("。", "。\n"));
                if (pastLessons != null && pastLessons.size() != 0) {
                    tabLayout.addTab(tabLayout.newTab().setText("往期课程"));
                }
            }
        }
    }

    /**
     * Reached only through message 3, which request 1 sends only when at least one past term was
     * parsed, so pastLessons.get(0) has an element. It creates new collections and a new adapter
     * on every call.
     */
    private void initPastLessons() {
        pastCourseMap = new HashMap<>();
        pastGroupNames = new ArrayList<>();
        pastListView = (ExpandableListView) rootView.findViewById(R.id.act_live_home_past_lesson_listview);
        pastListView.setGroupIndicator(null);
        pastListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                String key = pastGroupNames.get(groupPosition);
                ArrayList<ReplayCourse> lessons = pastCourseMap.get(key);
                ReplayCourse replayCourse = lessons.get(childPosition);
                if (replayCourse.getState() == 1) {
                    CustomToast.createToast(activity, "直播未开始", Toast.LENGTH_SHORT).show();
                } else {
                    openReplayCourse(replayCourse);
                }
                return true;
            }
        });
        pastAdapter = new CourseExpandableAdapter(mainActivity, pastCourseMap, pastGroupNames);
        pastListView.setAdapter(pastAdapter);

        pastLessonPopText = (TextView) rootView.findViewById(R.id.act_live_home_past_lesson_pop_text);
        // The first term is loaded straight away (request 2), and its title shows as the current
        // choice in the drop-down text.
        loadFormalCourse(pastLessons.get(0).getId());
        pastLessonPopText.setText(pastLessons.get(0).getTitle());
        // The popup's rows are built from pastLessons as it is at this moment.
        pastLessonPopup = new PastLessonPopup(mainActivity, pastLessons);
        pastLessonPopText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                if (pastLessonPopup.isShowing()) {
                    pastLessonPopup.dismiss();
                } else {
                    pastLessonPopup.showAsDropDown(pastLessonPopText);
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        // Tabs are built after the term list exists, so the past tab appears when terms were
        // found.
        handler.sendEmptyMessage(5);
    }

    private PastLessonPopup pastLessonPopup;

    /**
     * The drop-down of past terms; choosing a row loads that term and closes the popup. It is
     * focusable and closes on outside touch, with a transparent background.
     */
    private class PastLessonPopup extends PopupWindow {
        public PastLessonPopup(Context context, ArrayList<PastLesson> lessons) {
            super(context);
            View contentView = LayoutInflater.from(context).inflate(R.layout.live_home_act_past_lesson_pop, null);
            ListView popListView = (ListView) contentView.findViewById(R.id.live_home_act_past_lesson_pop_listview);
            ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < lessons.size(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("item", lessons.get(i).getTitle());
                items.add(map);
            }
            SimpleAdapter simpleAdapter = new SimpleAdapter(context, items, R.layout.live_home_act_past_lesson_pop_item, new String[]{"item"}, new int[]{R.id.live_home_act_past_lesson_pop_listview_item});
            popListView.setAdapter(simpleAdapter);
            popListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    NBSEventTraceEngine.onItemClickEnter(view, position, this);
                    // The row position indexes pastLessons directly, which works because the rows
                    // were built from that list in the same order.
                    PastLesson pastLesson = pastLessons.get(position);
                    loadFormalCourse(pastLesson.getId());
                    if (pastLessonPopText != null) {
                        pastLessonPopText.setText(pastLesson.getTitle());
                    }
                    dismiss();
                    NBSEventTraceEngine.onItemClickExit();
                }
            });
            this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.setOutsideTouchable(true);
            this.setFocusable(true);
            this.setBackgroundDrawable(new ColorDrawable(0x00000000));
            this.setContentView(contentView);
        }

        /**
         * On Android N and later, the height is set to the space from the anchor's visible bottom
         * edge to the bottom of the screen. For example, a 1920-pixel screen with the anchor
         * ending at 600 gives a height of 1320. Older versions keep WRAP_CONTENT.
         */
        @Override
        public void showAsDropDown(View anchor) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Rect rect = new Rect();
                anchor.getGlobalVisibleRect(rect);
                int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
                setHeight(h);
            }
            super.showAsDropDown(anchor);
        }
    }

    /**
     * Like refreshReplayList, this expands the first group only when there is one.
     */
    private void refreshPastList() {
        pastAdapter.notifyDataSetChanged();
        if (pastCourseMap.size() != 0) {
            pastListView.expandGroup(0);
        }
    }

    @Override
    protected void handleResponse(JSONObject json, int requestCode) throws Exception {
        // The base class runs first, then the request code selects the parser. Each branch stores
        // data in fields and posts a Handler message instead of drawing views directly.
        super.handleResponse(json, requestCode);
        switch (requestCode) {
            case 10:
                // Only the value "2" of field "m26" turns checks on; any other value, including a
                // missing field, turns them off. Message 7 then loads the current list.
                if (json.optString("m26").equals("2")) {
                    // 需要权限
                    needCheckFree = true;
                } else {
                    //  不需要检查权限
                    needCheckFree = false;
                }
                handler.sendEmptyMessage(7);
                break;
            case 0:// 检查是否在直播,“直播课堂，下一节预告,回放列表”
                try {
                    // The last course's live class, lessons, next class and teacher go; this answer brings its own, if any.
                    liveCourse = null;
                    teacherInfo = null;
                    nextNoticeTime = null;
                    liveItemView.setVisibility(View.GONE);
                    nextNoticeView.setVisibility(View.GONE);
                    replayCourseMap.clear();
                    replayGroupNames.clear();
                    JSONObject json1 = json.optJSONObject("living");
                    if (json1 != null) {
                        // A "living" object replaces the live course; without one, liveCourse
                        // stays null from the reset above.
                        liveCourse = LiveCourse
                                .parseJson(json1 instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(json1) : json1.toString());
                    }
                    // Expected shape: list of {first: group name, second: [lesson]}; missing
                    // lesson fields become empty strings or 0.
                    JSONArray array = json.optJSONArray("list");
                    if (array != null && array.length() != 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject json2 = array.optJSONObject(i);
                            replayGroupNames.add(json2.optString("first"));
                            JSONArray array2 = json2.optJSONArray("second");
                            ArrayList<ReplayCourse> courses = new ArrayList<ReplayCourse>();
                            if (array2 != null && array2.length() != 0) {
                                for (int j = 0; j < array2.length(); j++) {
                                    ReplayCourse replayCourse = new ReplayCourse();
                                    JSONObject json3 = array2.optJSONObject(j);
                                    replayCourse.setTitle(json3.optString("title"));
                                    replayCourse.setRemark(json3.optString("remark"));
                                    replayCourse.setChannelnumber(json3.optString("channelnumber"));
                                    replayCourse.setVideocode(json3.optString("videocode"));
                                    replayCourse.setStarttime(json3.optString("starttime"));
                                    replayCourse.setEndtime(json3.optString("endtime"));
                                    replayCourse.setDate(json3.optString("date"));
                                    replayCourse.setState(json3.optInt("state"));
                                    replayCourse.setChatroomid(json3.optString("chatroomid"));
                                    courses.add(replayCourse);
                                }
                            }
                            // The map is keyed by group name. If two groups share a name, the
                            // later lesson list is stored under that name and both positions show
                            // it.
                            replayCourseMap.put(replayGroupNames.get(i), courses);
                        }
                    }
                    replayAdapter.notifyDataSetChanged();
                    JSONObject nextNoticeObj = json.optJSONObject("nextnotice");
                    Logger.debug("LiveHomeAct", nextNoticeObj instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(nextNoticeObj) : String.valueOf(nextNoticeObj));
                    // 直播预告
                    if (nextNoticeObj != null) {
                        String title = nextNoticeObj.optString("title");
                        String starttime = nextNoticeObj.optString("starttime");
                        String endtime = nextNoticeObj.optString("endtime");
                        String date = nextNoticeObj.optString("date");
                        // The notice shows only when title, start time, end time and date are all
                        // non-empty; otherwise the upcoming row stays hidden from the reset.
                        if (!TextUtils.isEmpty(title)
                                && !TextUtils.isEmpty(starttime)
                                && !TextUtils.isEmpty(endtime)
                                && !TextUtils.isEmpty(date)) {
                            showNextNotice(title, date, starttime, endtime);

                        }
                    }
                    JSONObject teacherJson = json.optJSONObject("teacher");
                    // Only the icon, "truename" and "jieshao" fields are read into the teacher
                    // object.
                    if (teacherJson != null) {
                        teacherInfo = new TeacherInfo();
                        teacherInfo.setIcon(teacherJson.optString("icon"));
                        teacherInfo.setName(teacherJson.optString("truename"));
                        teacherInfo.setIntroduce(teacherJson.optString("jieshao"));
                    }
                    // Message 0 redraws the list and then starts both the term-list request and
                    // the player setup.
                    handler.sendEmptyMessage(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 1:
                JSONArray infoListJson = json.optJSONArray("list");
                // A fresh list is made for each answer. A missing or empty "list" leaves it empty
                // and goes straight to updateTabs (message 5); otherwise message 3 builds the
                // past-term views, which then sends 5 itself.
                pastLessons = new ArrayList<PastLesson>();
                if (infoListJson != null) {
                    if (infoListJson.length() == 0) {
                        handler.sendEmptyMessage(5);
                    } else {
                        for (int i = 0; i < infoListJson.length(); i++) {
                            JSONObject infoJson = infoListJson.optJSONObject(i);
                            PastLesson pastLesson = new PastLesson();
                            pastLesson.setId(infoJson.optInt("id"));
                            pastLesson.setTitle(infoJson.optString("title"));
                            pastLesson.setSubtitle(infoJson.optString("subtitle"));
                            pastLessons.add(pastLesson);
                        }
                        handler.sendEmptyMessage(3);
                    }
                } else {
                    handler.sendEmptyMessage(5);
                }

                break;

            case 2:
                try {
                    JSONArray array = json.optJSONArray("list");
                    // The old past-term data is cleared only when the new list has entries. An
                    // empty answer keeps the previous term's lessons, although message 4 still
                    // redraws.
                    if (array != null && array.length() != 0) {
                        pastCourseMap.clear();
                        pastGroupNames.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject json2 = array.optJSONObject(i);
                            pastGroupNames.add(json2.optString("first"));
                            JSONArray array2 = json2.optJSONArray("second");
                            ArrayList<ReplayCourse> courses = new ArrayList<ReplayCourse>();
                            if (array2 != null && array2.length() != 0) {
                                for (int j = 0; j < array2.length(); j++) {
                                    ReplayCourse replayCourse = new ReplayCourse();
                                    JSONObject json3 = array2.optJSONObject(j);
                                    replayCourse.setTitle(json3.optString("title"));
                                    replayCourse.setRemark(json3.optString("remark"));
                                    replayCourse.setChannelnumber(json3.optString("channelnumber"));
                                    replayCourse.setVideocode(json3.optString("videocode"));
                                    replayCourse.setStarttime(json3.optString("starttime"));
                                    replayCourse.setEndtime(json3.optString("endtime"));
                                    replayCourse.setDate(json3.optString("date"));
                                    replayCourse.setState(json3.optInt("state"));
                                    replayCourse.setChatroomid(json3.optString("chatroomid"));
                                    courses.add(replayCourse);
                                }
                            }
                            pastCourseMap.put(pastGroupNames.get(i), courses);
                        }
                    }
                    handler.sendEmptyMessage(4);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            // Only the live row changes here. A missing "living" leaves the screen as it was, and
            // playback is not restarted.
            case 4:// 刷新直播信息,“刷新直播课堂”
                try {
                    JSONObject json1 = json.optJSONObject("living");
                    if (json1 != null) {
                        liveCourse = LiveCourse
                                .parseJson(json1 instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(json1) : json1.toString());
                        showLiveStatus(liveCourse);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A live course with app name, domain, stream name and address all present plays live.
     * Otherwise the first lesson of the first replay group plays if it has a video code. Each path
     * records which channel number the heartbeat reports.
     */
    private void startPlayback() throws Exception {
        if (liveCourse != null
                && !TextUtils.isEmpty(liveCourse.getAly_appname())
                && !TextUtils.isEmpty(liveCourse.getAly_domain())
                && !TextUtils.isEmpty(liveCourse.getAly_streamname())
                && !TextUtils.isEmpty(liveCourse.getLiveAddress())) {

            showLiveStatus(liveCourse);
            // The player exists only after initVideoPlayer; message 2 is sent from there, so it is
            // normally set by now.
            if (videoView != null) {
                Logger.debug(tag, "liveCourse:" + liveCourse.getLiveAddress());
                videoView.setLiving(true);
                videoView.play(liveCourse.getLiveAddress(),
                        liveCourse.getTitle());
                playingLive = true;
            }

            //心跳初始化
            channelNumber = liveCourse.getChannelnumber();
            // A new sender is made and given heartbeatTask; the task reads channelNumber each time
            // it runs, so it reports the channel set just above.
            heartbeatSender = new HeartbeatSender(mainActivity);
            heartbeatSender.schedule(heartbeatTask);
        } else {
            try {
                // With no replay groups, or an empty first video code, the method returns without
                // playing and without a heartbeat.
                if (replayCourseMap == null || replayCourseMap.size() == 0) {
                    return;
                }
                if (replayCourseMap.get(replayGroupNames.get(0)).get(0) == null || TextUtils.isEmpty(replayCourseMap.get(replayGroupNames.get(0)).get(0).getVideocode())) {
                    return;
                }
                ReplayCourse replayCourse = replayCourseMap.get(replayGroupNames.get(0)).get(0);
                String videoCode = null;
                if (replayCourse != null) {
                    videoCode = replayCourse.getVideocode();
                }
                if (!TextUtils.isEmpty(videoCode)) {
                    videoView.play(videoCode, replayCourse.getTitle());
                    // The playing lesson is flagged and the list redrawn, presumably so the
                    // adapter can highlight it. playingLive=false switches the share text to the
                    // replay wording.
                    playingLive = false;
                    replayCourseMap.get(replayGroupNames.get(0)).get(0)
                            .setPlaying(true);
                    if (replayAdapter != null) {
                        replayAdapter.notifyDataSetChanged();
                    }
                    //心跳初始化
                    channelNumber = replayCourse.getChannelnumber();
                    heartbeatSender = new HeartbeatSender(mainActivity);
                    heartbeatSender.schedule(heartbeatTask);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the live row with a blue prefix, the date and times, and an enter-classroom label, and
     * hides the upcoming row. The two rows never show together.
     */
    private void showLiveStatus(LiveCourse obj) {

        // 显示正在直播条目
        liveItemView.setVisibility(View.VISIBLE);

        String title = "[正在直播]" + obj.getTitle();
        SpannableString ss = new SpannableString(title);
        // Indexes 0 to 6 cover exactly the six characters of the "[正在直播]" prefix, so only that
        // prefix is coloured and the title keeps its normal colour.
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lbl_blue)), 0, 6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) liveItemView.findViewById(R.id.live_or_next_notice_title))
                .setText(ss);
        ((TextView) liveItemView.findViewById(R.id.live_or_next_notice_time))
                .setText(String.format("%1$s %2$s-%3$s  %4$s", obj.getDate(),
                        obj.getStarttime(), obj.getEndtime(), "直播中"));
        ((TextView) liveItemView.findViewById(R.id.live_or_next_notice_btnentry)).setText("进入教室");
        // 下一节预告
        nextNoticeView.setVisibility(View.GONE);
    }

    /**
     * 显示下一节预告
     */
    private void showNextNotice(String title, String date, String startTime,
                                String endTime) {
        // Also hides the live row and the upcoming row's enter button, since this row only counts
        // down and its click only toasts.
        if (nextNoticeView != null) {
            nextNoticeView.setVisibility(View.VISIBLE);
            ((TextView) nextNoticeView
                    .findViewById(R.id.live_or_next_notice_title))
                    .setTextColor(getResources().getColor(
                            R.color.live_end_text_color));
            ((TextView) nextNoticeView
                    .findViewById(R.id.live_or_next_notice_title))
                    .setText(TextUtils.isEmpty(title) ? "未获取到标题" : "[直播预告]"
                            + title);
            ((TextView) nextNoticeView
                    .findViewById(R.id.live_or_next_notice_time))
                    .setTextColor(getResources().getColor(
                            R.color.live_end_text_color));
            try {
                // Date and start time are joined with a space and parsed as yyyy-MM-dd HH:mm. A
                // value in any other form fails to parse, so nextNoticeTime stays as it was and no
                // countdown starts.
                String timeStr = date + " " + startTime;
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                nextNoticeTime = format.parse(timeStr);
                handler.sendEmptyMessage(6);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            ((TextView) nextNoticeView
                    .findViewById(R.id.live_or_next_notice_btnentry))
                    .setVisibility(View.GONE);
        }
        liveItemView.setVisibility(View.GONE);
    }

    /**
     * Splits the milliseconds into whole days, hours, minutes and seconds. For example, 90061000
     * ms is 90061 s: 1 s, 1501 min mod 60 = 1, 25 h mod 24 = 1, 1 day, giving "倒计时：1天 1时 1分 1秒".
     */
    private String formatCountdown(long remainingMillis) {
        String result;
        int second = 0;// 秒
        int minute = 0;// 分
        int hour = 0;// 时
        int day = 0;// 天
        try {
            second = (int) (remainingMillis / 1000 % 60);
            minute = (int) (remainingMillis / 1000 / 60 % 60);
            hour = (int) (remainingMillis / 1000 / 3600 % 24);
            // Days are not wrapped, so waits longer than a month still show as a count of days.
            day = (int) (remainingMillis / 1000 / 3600 / 24);
            result = "倒计时：" + day + "天 " + hour + "时 " + minute + "分 "
                    + second
                    + "秒";
        } catch (Exception e) {
            result = "未获取时间";
            e.printStackTrace();
        }
        return result;
    }

    //========================接收来自VideoView的事件
    private int videoHeight;

    /**
     * Full screen stretches the video layout and hides the bottom area and the host's tab bar.
     * Leaving full screen restores both and gives the layout a 720:420 shape based on its current
     * width.
     */
    @Override
    public void onScaleChange(boolean full) {
        if (full) {
            ViewGroup.LayoutParams lp = videoLayout.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoLayout.setLayoutParams(lp);
            bottomLayout.setVisibility(View.GONE);
            mainActivity.tabBar.setVisibility(View.GONE);
        } else {
            int width = videoLayout.getWidth();
            // A 720-pixel-wide layout gets 420 pixels of height; a 1080-pixel-wide one gets 630.
            videoHeight = (int) (width * 420.0F / 720.0F);
            ViewGroup.LayoutParams lp = videoLayout.getLayoutParams();
            lp.height = videoHeight;
            videoLayout.setLayoutParams(lp);
            bottomLayout.setVisibility(View.VISIBLE);
            mainActivity.tabBar.setVisibility(View.VISIBLE);
        }
    }

    //下载

    @Override
    public void startOfflineDownload(boolean byMobileNet) {
        // Downloads the clip behind the player's tag under the current course's name, with the
        // same type code "26". Any failure, such as a missing tag or course, is only printed.
        try {
            DownloadHelper
                    .startDownload((BaseActivity) activity, byMobileNet, videoView.getTag().getDownloadUrl(),
                            videoView.getTitle(), currentCourse
                                    .getCourseName(), "26", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //分享

    @Override
    public String[] getShareContent() {
        // Returns the share link, headline, video title and cover drawable id as text, or null if
        // anything fails. The link carries the course id and the URL-encoded course name, video
        // title and category name. Without a public course, the category comes from
        // CourseListFragment.currentExam.
        String result[] = null;
        try {
            String categoryname = publicCourse == null ? CourseListFragment.currentExam.getTitle()
                    : publicCourse.getTitle();
            result = new String[4];
            result[0] = "http://www.course-portal.example/live/h5liveDetailsView?cid=" + currentCourse.getCourseId()
                    + "&coursename=" + URLEncoder.encode(currentCourse.getCourseName(), "utf-8") + "&livetitle=" + URLEncoder.encode(String.valueOf(videoView.getTitle()), "utf-8")
                    + "&categoryname=" + URLEncoder.encode(categoryname, "utf-8");
            // The headline begins with the live wording or the replay wording, depending on which
            // path last started playback.
            result[1] = (playingLive ? "正在直播|" : "直播回放|") + categoryname + "《" + currentCourse.getCourseName() + "》极速通关";
            result[2] = videoView.getTitle();
            result[3] = String.valueOf(R.drawable.live_cover);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Every screen this fragment opens first leaves full screen, so the layout is normal when the
     * user comes back.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        if (videoView != null) {
            videoView.setFullscreen(false);
        }
    }

    private void setBannerUrls() {
        // Pushes the whole current URL list into the banner; it is called once with the emptied
        // list and again after parsing.
        bannerLayout.setViewUrls(bannerUrls);
    }

    /**
     * Sends nothing while channelNumber is empty, so a sender scheduled before any channel is
     * known stays silent.
     */
    private TimerTask heartbeatTask = new TimerTask() {

        @Override
        public void run() {
            if (!TextUtils.isEmpty(channelNumber)) {
                heartbeatSender.sendHeartbeat(channelNumber, "26");
            }
        }
    };


    /**
     * Created with the fragment, so its messages run on that thread's looper. This is where the
     * request answers are turned into view changes.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Message codes: 11 banner, 0 replay list, 5 tabs, 1 player setup, 2 start playback, 6
            // countdown tick, 3 past-term views, 4 past list redraw, 7 load the current list.
            switch (msg.what) {
                case 11:
                    setBannerUrls();
                    break;

                case 0:// 刷新小课列表
                    refreshReplayList();
                    break;

                case 5:
                    updateTabs();
                    break;

                case 1:
                    initVideoPlayer();
                    break;

                case 2:// 开始播放直播
                    try {
                        // Playback errors are only printed, so a failed start leaves the player
                        // idle without telling the user.
                        startPlayback();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;

                case 6:
                    updateCountdown();
                    break;

                case 3:
                    initPastLessons();
                    break;

                case 4:
                    refreshPastList();
                    break;

                case 7:
                    loadFormalCourse(0);
                    break;

                default:
                    break;
            }
        }
    };

}
