/*
 * Drives the slide-out course menu of MainAct: it restores the chosen exam and its course list
 * from per-user preferences, or fetches the list by category id, then orders it so the account's
 * available courses come first. Tapping a row, restoring at start-up and every fresh load all end
 * in notifyCourseSelected. Each sets mainActivity.isCourseLocked from whether the course is
 * available and saves the choice as JSON under curCourse. The static currentExam and
 * displayedCourses are shared with the adapter and other screens, and onActivityCreated must run
 * before any click because it creates userPrefs. A preference listener refetches the account's
 * courses when the mycourse key changes; the menu labels open screens, check sign-in or log out.
 */
package cn.sydatro.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.account.LoginAct;
import cn.sydatro.course.SwitchClassAct;
import cn.sydatro.domain.Course;
import cn.sydatro.domain.Exam;
import cn.sydatro.pc.ExamTypeListAct;
import cn.sydatro.pc.PackageListActNew;
import cn.sydatro.pc.PendingCourseHolder;
import cn.sydatro.pc.PersonalSettings;
import cn.sydatro.pc.SignAct;
import cn.sydatro.pc.SyllabusAct;
import cn.sydatro.question.BaseCourseFragment;
import cn.sydatro.view.ConfirmDialog.DialogButtonListener;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import loader.ApiRequester;
import loader.AppUtil;
import loader.CommonParams;
import loader.CourseJsonParser;
import loader.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the menu labels and for the adapter's switch icon. It also
 * listens to the per-user preference file that onActivityCreated registers it on.
 */
public class CourseListFragment extends BaseCourseFragment implements OnSharedPreferenceChangeListener,
        OnClickListener {

    /**
     * Exam whose courses are listed. It is set from the saved default_exam JSON, from the built-in
     * default or from an activity result, and the adapter's header row reads it.
     */
    public static Exam currentExam;

    /**
     * Set to true only after the logout request (request code 3) gets its response in
     * handleResponse.
     */
    public static boolean needsLogin = false;

    private ListView courseListView;

    /**
     * Backing list of courseAdapter: one header row of type 2, then the loaded courses with
     * available ones first. refreshCourseList rebuilds it in place, so the adapter keeps the same
     * list object.
     */
    public static List<Course> displayedCourses = new ArrayList<>();
    private CourseListFragment.CourseAdapter courseAdapter;

    private SharedPreferences userPrefs;

    private MainAct mainActivity;

    private String categoryId;

    /**
     * Sequence number handed to the course-select listener. It starts at 1 and
     * notifyCourseSelected increases it after every call.
     */
    private int selectionOrder = 1;

    /**
     * Preference file named exameTitle; it holds the title of the current exam under the key of
     * the same name.
     */
    private SharedPreferences examPrefs;

    /**
     * Courses of the current exam in server order, built either from the cached courseList JSON or
     * from the latest category fetch.
     */
    private List<Course> loadedCourses = new ArrayList<Course>();

    /**
     * Snapshot of the account's available courses, taken each time refreshCourseList runs.
     */
    List<Course> availableCourses;

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    openPackageList(categoryId);
                    break;
                case 1000:
                    showToast(String.valueOf(msg.obj));
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a MainAct; the cast fails for any other activity.
        mainActivity = (MainAct) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_left_fragment, container, false);
        if (BaseActivity.themeMode == 2) {
            view.setBackgroundColor(getResources().getColor(R.color.left_bg_night));
        }

        courseListView = (ListView) view.findViewById(R.id.course_list);
        courseListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Course choosedCourse = (Course) parent.getItemAtPosition(position);
                // Only course rows (type 0) react to a tap; the type 2 header row is ignored here
                // because its switch icon has its own click listener.
                if (choosedCourse.getType() != 0) {
                    return;
                }
                // For an available course, the account's own Course object with the same id is
                // selected and saved, instead of the list entry, which was built with only
                // categoryid, id and title.
                if (isAvailableCourse((Course) choosedCourse)) {
                    for (int i = 0; i < App.getAccount(mainActivity).getAvailableCourses().size(); i++) {
                        Course course = App.getAccount(mainActivity).getAvailableCourses().get(i);
                        if (choosedCourse.getCourseId() == course.getCourseId()) {
                            courseAdapter.notifyDataSetChanged();
                            mainActivity.isCourseLocked = false;
                            notifyCourseSelected(course);
                            mainActivity.menu.toggle();
                            Editor editor = userPrefs.edit();
                            Gson gson = new Gson();
                            // commit writes synchronously, so onActivityCreated can restore this
                            // choice on the next start.
                            editor.putString("curCourse", gson.toJson(course, Course.class)).commit();
                            break;
                        }
                    }
                } else {
                    // A course the account lacks is still selected, but isCourseLocked is set so
                    // the activity can treat it as locked.
                    courseAdapter.notifyDataSetChanged();
                    mainActivity.isCourseLocked = true;
                    notifyCourseSelected(choosedCourse);
                    mainActivity.menu.toggle();
                    Editor editor = userPrefs.edit();
                    Gson gson = new Gson();
                    editor.putString("curCourse", gson.toJson(choosedCourse, Course.class)).commit();
                }
            }
        });

        // The resource id 0 is never used, because getView inflates its own layouts for each row
        // type.
        courseAdapter = new CourseAdapter(mainActivity, 0, displayedCourses);
        courseListView.setAdapter(courseAdapter);
        view.findViewById(R.id.lbl_person_center).setOnClickListener(this);
        view.findViewById(R.id.lbl_safe_exit).setOnClickListener(this);
        view.findViewById(R.id.lbl_software_set).setOnClickListener(this);
        view.findViewById(R.id.lbl_recommender_rebate).setOnClickListener(this);
        view.findViewById(R.id.lbl_sign_act).setOnClickListener(this);
        view.findViewById(R.id.lbl_syllabus).setOnClickListener(this);
        view.findViewById(R.id.lbl_find_change).setOnClickListener(this);
        if ("青年金融家训练营".equals("建筑八大员岗位资格考试")) {
            view.findViewById(R.id.lbl_recommender_rebate).setVisibility(View.GONE);
            view.findViewById(R.id.lbl_sign_act).setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Every message releases App and resets AppUtil; what 1000 and what 1 first show msg.obj as a
     * toast.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1000:
                showToast(String.valueOf(msg.obj));
                App.release();
                AppUtil.reset();
                break;
            case 1:
                showToast(String.valueOf(msg.obj));
                App.release();
                AppUtil.reset();
                break;
            default:
                App.release();
                AppUtil.reset();
                break;
        }
    }

    /**
     * 判断当前选中课程是否在有效课程列表中
     */
    public boolean isAvailableCourse(Course curCourse) {
        if (isUnavailableCourse(curCourse)) {
            HomeFragment.expired = true;
        } else {
            HomeFragment.expired = false;
        }
        boolean result = false;
        for (Course course : App.getAccount(mainActivity).getAvailableCourses()) {
            if (curCourse.getCourseId() == course.getCourseId()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns false for a null course and skips null entries in the account's unavailable list, so
     * only a matching course id gives true.
     */
    public boolean isUnavailableCourse(Course curCourse) {
        if (curCourse != null) {
            for (Course course : App.getAccount(mainActivity).getUnAvailableCourses()) {
                if (course != null) {
                    if (curCourse.getCourseId() == course.getCourseId()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each uid gets its own preference file, so the exam, the cached course list and the
        // current course are kept per account.
        String userPrefsFileName = "user_" + App.getAccount(mainActivity).getUid();
        examPrefs = mainActivity.getSharedPreferences("exameTitle", Context.MODE_PRIVATE);
        userPrefs = mainActivity.getSharedPreferences(userPrefsFileName, Context.MODE_PRIVATE);
        // Registered here and unregistered in onDestroy; from now on every write this fragment
        // makes to userPrefs also reaches onSharedPreferenceChanged.
        userPrefs.registerOnSharedPreferenceChangeListener(this);

        String examJSONObj = userPrefs.getString("default_exam", null);
        Logger.debug("default_examdefault_exam", examJSONObj);
        // On first run the saved exam and course cache are cleared and the built-in default exam
        // JSON is used, which forces a fresh category fetch below.
        if (LogInActivity.isFirstRun) {
            userPrefs.edit().putString("default_exam", "").commit();
            userPrefs.edit().putString("courseList", "").commit();
            examPrefs.edit().putString("exameTitle", "青年金融家训练营").commit();
            LogInActivity.isFirstRun = false;
            // Gson accepts this single-quoted JSON because its fromJson reads leniently.
            examJSONObj = "{'id':'1232','smallclass':[],'title':'青年金融家训练营'}";
        } else {
            // With no saved exam, the same default is used and the course cache is emptied, so the
            // courses are fetched again.
            if (TextUtils.isEmpty(examJSONObj)) {
                examJSONObj = "{'id':'1232','smallclass':[],'title':'青年金融家训练营'}";
                userPrefs.edit().putString("courseList", "").commit();
                examPrefs.edit().putString("exameTitle", "青年金融家训练营").commit();
            }
        }
        if (!TextUtils.isEmpty(examJSONObj)) {
            Gson gson = new Gson();
            currentExam = gson.fromJson(examJSONObj, Exam.class);
            // With a cached list, loadedCourses is rebuilt synchronously; otherwise
            // loadCoursesByCategory fetches it and refreshes the list in its own callback.
            String courseListJsonString = userPrefs.getString("courseList", null);
            if (!TextUtils.isEmpty(courseListJsonString)) {
                try {
                    JSONArray courseList = new JSONArray(courseListJsonString);
                    if (courseList.length() > 0) {
                        for (int i = 0; i < courseList.length(); i++) {
                            Course course = new Course();
                            // Cached entries carry only categoryid, id and title; a missing key
                            // becomes an empty string or 0 through optString and optInt.
                            JSONObject json = courseList.optJSONObject(i);
                            course.setCategoryid(json.optString("categoryid"));
                            course.setCourseId(json.optInt("id"));
                            course.setCourseName(json.optString("title"));
                            loadedCourses.add(course);
                        }
                        userPrefs.edit().putString("courseList", courseList.toString()).commit();
                        mainActivity.dismissLoadingDialog();
                    }
                } catch (JSONException e) {
                    // A malformed cache leaves whatever was parsed so far in loadedCourses, and
                    // the list is still refreshed below.
                    e.printStackTrace();
                }
                refreshCourseList();
            } else {
                loadCoursesByCategory(currentExam.getId());
            }
        } else {
            refreshCourseList();
        }
        // Restores the selected course; a pending course from PendingCourseHolder takes precedence
        // over the saved one.
        String currentCourseString = userPrefs.getString("curCourse", null);
        try {
            if (!TextUtils.isEmpty(currentCourseString)) {
                Gson gson = new Gson();
                Course currentCourse = gson.fromJson(currentCourseString, Course.class);
                if (PendingCourseHolder.pendingCourse != null) {
                    currentCourse = PendingCourseHolder.pendingCourse;
                }
                if (isAvailableCourse(currentCourse)) {
                    mainActivity.isCourseLocked = false;
                } else {
                    mainActivity.isCourseLocked = true;
                }
                notifyCourseSelected(currentCourse);
                // When a pending course replaced the saved one, it is written back so the next
                // restore finds it; pendingCourse itself is not cleared here.
                if (PendingCourseHolder.pendingCourse != null) {
                    courseAdapter.notifyDataSetChanged();
                    Editor editor = userPrefs.edit();
                    Gson gson1 = new Gson();
                    editor.putString("curCourse", gson1.toJson(currentCourse, Course.class)).commit();
                }
            } else {
                // With nothing saved, a pending course is selected as unlocked without checking
                // whether it is available.
                if (PendingCourseHolder.pendingCourse != null) {
                    Course currentCourse = PendingCourseHolder.pendingCourse;
                    mainActivity.isCourseLocked = false;
                    notifyCourseSelected(currentCourse);
                    courseAdapter.notifyDataSetChanged();
                    Editor editor = userPrefs.edit();
                    Gson gson1 = new Gson();
                    editor.putString("curCourse", gson1.toJson(currentCourse, Course.class)).commit();
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // userPrefs stays null when onActivityCreated never ran, so it is unregistered only if it
        // exists.
        if (userPrefs != null) {
            userPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result with request code 0 carries a Serializable exam extra. currentExam
        // is replaced even when the extra is null, in which case the header falls back to the
        // default title; only an exam with a title is saved and its courses fetched.
        if (Activity.RESULT_OK == resultCode && requestCode == 0) {
            currentExam = (Exam) data.getSerializableExtra("exam");
            if (currentExam != null && !TextUtils.isEmpty(currentExam.getTitle())) {
                Editor editor = userPrefs.edit();
                Gson gson = new Gson();
                editor.putString("default_exam", gson.toJson(currentExam)).commit();
                loadCoursesByCategory(currentExam.getId());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lbl_recommender_rebate:
                mainActivity.startActivity(new Intent(context, RecommendedRebate.class));
                break;
            case R.id.image_switch:
                // Started from the fragment, so the chosen exam comes back to onActivityResult
                // above with request code 0.
                startActivityForResult(new Intent(mainActivity, SwitchClassAct.class), 0);
                // Opening the class switcher hides the red dot in the activity header.
                mainActivity.header.redDot.setVisibility(View.GONE);// 隐藏小红点
                break;
            case R.id.lbl_person_center:
                mainActivity.menu.toggle();
                mainActivity.selectTab(MainAct.TAB_PERSONAL);
                MainAct.personCenterOpened = true;
                break;
            case R.id.lbl_find_change:
                // This one is started through the activity, so its result goes to MainAct rather
                // than straight to this fragment.
                mainActivity.startActivityForResult(
                        new Intent(context, ExamTypeListAct.class).putExtra("type", 0), 0);
                break;
            case R.id.lbl_sign_act:
                checkSignIn();
                break;
            case R.id.lbl_syllabus:
                mainActivity.startActivity(new Intent(context, SyllabusAct.class));
                break;
            case R.id.lbl_software_set:
                mainActivity.startActivity(new Intent(context, PersonalSettings.class));
                break;
            // Logout asks for confirmation, then clears the login_state and weixinlogin flags in
            // the default preferences and sends the logout request with code 3. handleResponse
            // reacts to code 3 by opening LoginAct.
            case R.id.lbl_safe_exit:
                mainActivity.showConfirmDialog(getString(R.string.app_alert), "确认退出？",
                        getString(R.string.app_confirm),
                        new DialogButtonListener() {

                            @Override
                            public void onButtonClick(int btn, View dialog) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                prefs.edit().putBoolean("login_state", false).commit();
                                prefs.edit().putBoolean("weixinlogin", false).commit();
                                HashMap<String, String> params = new HashMap<>();
                                params.put("sessionid", App.getAccount(context).getSessionid());
                                params.putAll(CommonParams.getCommonParams());
                                sendRequest("https://api.example/App/loginout.ashx", params, 3);
                            }
                        }, getString(R.string.app_cancel), null);

                break;
            default:
                break;
        }
    }

    /**
     * Uses App's in-memory currentCourse. Because isAvailableCourse updates HomeFragment.expired
     * first, an unavailable course is reported as expired or as never bought before any request is
     * sent.
     */
    private void checkSignIn() {
        Course curCourse = App.getInstance().currentCourse;
        if (curCourse == null) {
            showToast("请选择课程！");
        } else {
            if (!isAvailableCourse(curCourse)) {
                if (HomeFragment.expired) {
                    showToast("您的课程已过期，无法签到");
                } else {
                    showToast("您尚未购买课程");
                }
            } else {
                requestSignIn();
            }
        }
    }

    /**
     * Errcode 0 opens the sign-in screen. Any other code shows the server's errmsg in a dialog
     * whose confirm button opens the package list, and a parse failure shows the unknown_json
     * toast.
     */
    private void requestSignIn() {
        HashMap<String, String> params = new HashMap<>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("courseid", String.valueOf(App.getInstance().currentCourse.getCourseId()));

        showLoadingDialog(false);
        ApiRequester.request("https://api3.example:8080/signin/usersignin", params, new Response.Listener<Object>() {

            @Override
            public void onResponse(Object response) {
                onResult((String) response);
            }

            // The loading dialog is dismissed before parsing, so it closes on every success path.
            public void onResult(String response) {
                dismissLoadingDialog();
                try {
                    JSONObject json = new JSONObject(response);
                    int errcode = json.optInt("errcode");
                    String errmsg = json.optString("errmsg");
                    if (errcode == 0) {
                        startActivity(new Intent(context, SignAct.class));
                    } else {
                        mainActivity.showConfirmDialog("提示", errmsg, "立即购买", new DialogButtonListener() {

                            @Override
                            public void onButtonClick(int btn, View dialog) {
                                startActivity(new Intent(context, PackageListActNew.class));
                            }
                        }, "残忍拒绝", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.unknown_json);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                error.printStackTrace();
                showToast(R.string.network_error);
            }
        });
    }

    @Override
    protected void onRequestStarted(int requestCode) {
        super.onRequestStarted(requestCode);
        if (requestCode == 3) {
            messageHandler.obtainMessage(1).sendToTarget();
        }
    }

    @Override
    protected void onSyncFinished(int requestCode) {
        super.onSyncFinished(requestCode);
        if (requestCode == 3) {
            messageHandler.obtainMessage(1).sendToTarget();
        }
    }

    /**
     * Fetches the courses of a category; the response body is URL-encoded JSON. The callback
     * always reaches mainActivity.dismissLoadingDialog and refreshCourseList, except on a network
     * error, where only a message is posted and the dialog is dismissed.
     */
    private void loadCoursesByCategory(String categoryId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("categoryid", categoryId);
        mainActivity.showLoadingDialog(false);
        ApiRequester.request("https://api.example/App/getcoursebycategory_v3.ashx", params, new Response.Listener<Object>() {

            @Override
            public void onResponse(Object response) {
                onResult((String) response);
            }

            public void onResult(String response) {
                // Cleared before parsing, so any failure below leaves only the header row after
                // the refresh.
                loadedCourses.clear();
                try {
                    String jsonString = URLDecoder.decode(response, "utf-8");
                    Logger.debug(getClass().getSimpleName(), "URLDecoder:" + jsonString);
                    JSONObject json = new JSONObject(jsonString);
                    int errcode = json.optInt("errcode");
                    String errmsg = json.optString("errmsg");
                    if (errcode == 0) {
                        JSONArray courses = json.optJSONArray("courselist");
                        if (null != courses) {
                            for (int i = 0; i < courses.length(); i++) {
                                Course course = new Course();
                                JSONObject json2 = courses.optJSONObject(i);
                                course.setCategoryid(json2.optString("categoryid"));
                                course.setCourseId(json2.optInt("id"));
                                course.setCourseName(json2.optString("title"));
                                // The first course is selected at once, as App's currentCourse and
                                // in prefs, so a category with no available course still has a
                                // selection. For example, ids [5, 8, 9] with 9 available notify 5
                                // first, then 9, and selectionOrder advances twice.
                                if (i == 0) {
                                    App.getInstance().currentCourse = course;
                                    Editor editor = userPrefs.edit();
                                    Gson gson = new Gson();
                                    editor.putString("curCourse", gson.toJson(course, Course.class)).commit();
                                    notifyCourseSelected(course);
                                }
                                loadedCourses.add(course);
                            }

                            // Looks for the first loaded course that the account has; -1 means
                            // none of them is available.
                            int availCourseIndex = -1;
                            for (int i = 0; i < loadedCourses.size(); i++) {
                                if (isAvailableCourse(loadedCourses.get(i))) {
                                    availCourseIndex = i;
                                    break;
                                }
                            }
                            if (availCourseIndex != -1) {
                                Course course = null;
                                // A pending course is used once and then cleared; otherwise the
                                // account's own object for the first available course is selected.
                                if (PendingCourseHolder.pendingCourse == null) {
                                    for (int i = 0; i < App.getAccount(mainActivity).getAvailableCourses().size(); i++) {
                                        if (loadedCourses.get(availCourseIndex).getCourseId() == App.getAccount(mainActivity)
                                                .getAvailableCourses().get(i).getCourseId()) {
                                            course = App.getAccount(mainActivity).getAvailableCourses()
                                                    .get(i);
                                            break;
                                        }
                                    }
                                } else {
                                    course = PendingCourseHolder.pendingCourse;
                                    PendingCourseHolder.pendingCourse = null;
                                }

                                mainActivity.isCourseLocked = false;
                                courseAdapter.notifyDataSetChanged();
                                notifyCourseSelected(course);
                                Editor editor = userPrefs.edit();
                                Gson gson = new Gson();
                                editor.putString("curCourse", gson.toJson(course, Course.class)).commit();
                                userPrefs.edit().putString("courseList", courses.toString()).commit();
                            } else {
                                mainActivity.isCourseLocked = false;
                                // Writing null to SharedPreferences removes the key, so the next
                                // start has no saved course to restore.
                                userPrefs.edit().putString("curCourse", null).commit();
                                userPrefs.edit().putString("courseList", courses.toString()).commit();
                            }
                        } else {
                            // A reply with no courselist array is reported through the activity's
                            // handler with what 1000, as are server errors and parse exceptions.
                            mainActivity.handler.obtainMessage(1000, "获取课程为空").sendToTarget();
                        }
                    } else if (ApiRequester.ERRCODE_SESSION_EXPIRED == errcode) {
                        // The session-expired error code is passed to handleSessionExpired with
                        // the current session id instead of being shown as a toast.
                        handleSessionExpired(App.getAccount(context).getSessionid());
                    } else {
                        mainActivity.handler.obtainMessage(1000, errmsg).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mainActivity.handler.obtainMessage(1000, e.getMessage()).sendToTarget();
                }
                mainActivity.dismissLoadingDialog();
                refreshCourseList();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mainActivity.handler.obtainMessage(1000, error.getMessage()).sendToTarget();
                mainActivity.dismissLoadingDialog();
            }
        });
    }

    /**
     * 刷新左边课程列表
     */
    public void refreshCourseList() {
        displayedCourses.clear();

        availableCourses = App.getAccount(mainActivity).getAvailableCourses();

        if (availableCourses.isEmpty()) {
        }
        Course menu = new Course();
        menu.setType(2);
        displayedCourses.add(menu);
        for (Course course : loadedCourses) {
            if (isAvailableCourse(course)) {
                displayedCourses.add(course);
            }
        }
        // The second pass appends only the courses the first pass did not add, so no course
        // appears twice.
        for (Course course : loadedCourses) {
            if (!displayedCourses.contains(course)) {
                displayedCourses.add(course);
            }
        }
        // displayedCourses is the adapter's own list, so notifying is enough to redraw it.
        courseAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Logger.debug(getClass().getSimpleName(), "onSharedPreferenceChanged, key is " + key);
        if ("mycourse".equals(key)) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("sessionid", App.getAccount(context).getSessionid());
            params.put("uid", App.getAccount(context).getUid());
            // Requests the first page of the account's courses with up to 100 per page.
            params.put("pagesize", "100");
            params.put("pagecurrent", "1");
            ApiRequester.request("https://api2.example/Api/mycourse.ashx", params, new Response.Listener<Object>() {
                @Override
                public void onResponse(Object response) {
                    onResult((String) response);
                }

                public void onResult(String response) {
                    try {
                        String jsonString = URLDecoder.decode(response, "utf-8");
                        JSONObject json = new JSONObject(jsonString);
                        int errcode = json.optInt("errcode");
                        if (errcode == 0) {
                            // CourseJsonParser updates the account's course data, and the refresh
                            // then reorders the menu by the new available list. A non-zero errcode
                            // or a failure is only logged.
                            CourseJsonParser.parseCourses(mainActivity, json);
                            refreshCourseList();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
        }

    }

    /**
     * Picks a layout by row type: 0 is a course row showing its name, 1 a row with no bound data,
     * and any other type the header.
     */
    public class CourseAdapter extends ArrayAdapter<Course> {

        public CourseAdapter(Context context, int resource, List<Course> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Course course = getItem(position);
            int type = course.getType();
            View view;
            if (type == 0) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_main_menu, null);
                TextView lbl = (TextView) view.findViewById(R.id.itemMenuTitle);
                ImageView image = (ImageView) view.findViewById(R.id.itemImage);
                lbl.setText(course.getCourseName());
            } else if (type == 1) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_main_menu_1, null);
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_main_menu_2, null);
                TextView lblParent = (TextView) view.findViewById(R.id.lbl_parent);
                ImageView imageSwitch = (ImageView) view.findViewById(R.id.image_switch);
                // The header shows the current exam's title, or the built-in default title when no
                // exam is set.
                if (currentExam == null) {
                    lblParent.setText("青年金融家训练营");
                } else {
                    lblParent.setText(currentExam.getTitle());
                }
                // The switch icon routes to the fragment's onClick, which opens SwitchClassAct for
                // a result.
                imageSwitch.setOnClickListener(CourseListFragment.this);
            }
            return view;
        }
    }

    /**
     * Passes the course with the current sequence number and then increases it; the first call
     * sends 1, the next 2.
     */
    private void notifyCourseSelected(Course curCourse) {
        mainActivity.courseSelectListener.onCourseSelected(curCourse, selectionOrder);
        selectionOrder++;
    }

    /**
     * Calls the same category endpoint as loadCoursesByCategory but leaves loadedCourses and prefs
     * untouched. If courselist has at least one entry, the whole decoded JSON goes to
     * PackageListActNew as the exam string extra; otherwise a toast is shown.
     */
    private void openPackageList(String categoryId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("categoryid", categoryId);
        ApiRequester.request("https://api.example/App/getcoursebycategory_v3.ashx", params, new Response.Listener<Object>() {

            @Override
            public void onResponse(Object response) {
                onResult((String) response);
            }

            public void onResult(String response) {
                try {
                    JSONObject json = new JSONObject(URLDecoder.decode(response, "utf-8"));
                    int errcode = json.optInt("errcode");
                    if (errcode == 0) {
                        JSONArray courses = json.optJSONArray("courselist");
                        if (null != courses && courses.length() > 0) {
                            startActivity(new Intent(context, PackageListActNew.class).putExtra("exam", json.toString()));
                        } else {
                            showToast("暂无课程");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

    }

    /**
     * Runs after the base class has handled the response: code 1 posts what 1 to messageHandler,
     * and code 3 (logout) opens the login screen and sets needsLogin.
     */
    @Override
    protected void handleResponse(JSONObject json, int reqCode) throws Exception {
        super.handleResponse(json, reqCode);
        switch (reqCode) {
            case 1:
                messageHandler.obtainMessage(1).sendToTarget();
                break;
            case 3:// 退出登录后跳转登录页
                startActivity(new Intent(context, LoginAct.class));
                needsLogin = true;
                break;

            default:
                break;
        }
    }

}
