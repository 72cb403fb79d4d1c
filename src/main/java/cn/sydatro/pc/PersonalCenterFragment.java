/*
 * Shows the personal-center screen: the account's contact name and avatar, an unread-message red
 * dot, and entry points that open other screens or place a phone call after confirmation. When the
 * view is created, two requests tagged 7 and 8 are sent, and handleResponse copies their profile
 * counts and coin balance into the shared App account object. Buying a course first resolves a
 * category id, either from CourseListFragment.currentExam or by fetching the category tree. It
 * then posts message 0 to the handler, which loads that category's courses and opens
 * PackageListActNew with the result. Callbacks check isAdded, so they do nothing once the fragment
 * is detached.
 */
package cn.sydatro.pc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.account.AccountInfoAct;
import cn.sydatro.alipush.MessageDao;
import cn.sydatro.domain.Exam;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.CourseListFragment;
import cn.sydatro.main.MainAct;
import cn.sydatro.main.StudyHistoryAct;
import cn.sydatro.offline.OffLineManageActivity;
import cn.sydatro.question.BaseCourseFragment;
import cn.sydatro.view.CircleNetworkImage;
import cn.sydatro.view.ConfirmDialog;
import cn.sydatro.view.RedPointTextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import loader.ApiRequester;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 个人中心页面
 */
public class PersonalCenterFragment extends BaseCourseFragment implements
        View.OnClickListener {

    private CircleNetworkImage avatarImage;// 用户头像
    private RedPointTextView noticePoint;// 通知的消息圈点小红点
    /**
     * Created lazily in onResume and read only to decide whether the notice red dot shows.
     */
    private MessageDao messageDao;
    private View rootView;
    /**
     * Set by the cast in onCreate, so the fragment must be hosted by MainAct or creation throws
     * ClassCastException.
     */
    private MainAct mainAct;
    /**
     * Written by openCourseCategory or its category-tree callback and read when the handler
     * receives message 0; it stays null if no category was ever matched.
     */
    private String categoryId;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    loadCoursesByCategory(categoryId);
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
        mainAct = (MainAct) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with a null parent, so the layout's root layout parameters are not resolved
        // against a container.
        rootView = inflater.inflate(R.layout.fragment_personal_center, null);
        // 返回
        rootView.findViewById(R.id.bkw_login_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button switches MainAct to the home tab rather than leaving the
                // activity.
                selectHomeTab();
            }
        });
        ((TextView) rootView.findViewById(R.id.lbl_account))
                .setText(TextUtils.isEmpty(App.getAccount(context)
                        .getLinkman()) ? "暂无" : App.getAccount(context).getLinkman());// 帐号信息
        // 用户头像
        avatarImage = (CircleNetworkImage) rootView
                .findViewById(R.id.head_personal_center);
        // Every entry below routes to this fragment's onClick, which dispatches on the view id.
        rootView.findViewById(R.id.lyt_account).setOnClickListener(this);// 帐号信息
        rootView.findViewById(R.id.fragment_personal_notice).setOnClickListener(
                this);// 消息通知
        rootView.findViewById(R.id.lyt_my_course).setOnClickListener(this);// 我的课程
        rootView.findViewById(R.id.lbl_buy_course).setOnClickListener(this);// 购买课程
        rootView.findViewById(R.id.tvWallet_fragment_personal_center)
                .setOnClickListener(this);// 我的钱包
        rootView.findViewById(R.id.settings_personal_center).setOnClickListener(
                this);// 设置
        rootView.findViewById(R.id.btn_consulting).setOnClickListener(this);// 在线咨询
        rootView.findViewById(R.id.lbl_my_order).setOnClickListener(this);// 学习记录
        rootView.findViewById(R.id.lyt_to_call_phone).setOnClickListener(this);// 拨打电话
        rootView.findViewById(R.id.lyt_to_wechat).setOnClickListener(this);// 微信我的
        rootView.findViewById(R.id.lyt_to_take_examination).setOnClickListener(this);// 在线做一件真题

        // The tag numbers 7 and 8 passed by these two requests pick the matching branch in
        // handleResponse.
        requestUserInfo();
        requestBalance();
        return rootView;
    }

    // 切换到首页
    private void selectHomeTab() {
        mainAct.selectTab(MainAct.TAB_HOME);
        // Clears the static MainAct.needsRefresh flag whenever this fragment returns to home, both
        // from the back button and from onActivityResult.
        MainAct.needsRefresh = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 红点初始化
        try {
            if (messageDao == null) {
                messageDao = new MessageDao(getContext());
            }
            if (noticePoint == null) {
                noticePoint = (RedPointTextView) rootView
                        .findViewById(R.id.fragment_personal_notice);
            }
            // The dot shows as soon as any stored message is unread, because the loop breaks
            // there. It is hidden only when the list is null or empty, or when the last index is
            // reached and that message is read, which means every earlier one was read too.
            // Example: [read, unread] reaches i=1 and shows the dot; [read, read] reaches i=1 and
            // hides it.
            if (messageDao.getAll() != null && messageDao.getAll().size() != 0) {
                for (int i = 0; i < messageDao.getAll().size(); i++) {
                    if (!messageDao.getAll().get(i).isRead()) {
                        noticePoint.setShow(true);
                        break;
                    } else {
                        if (i == messageDao.getAll().size() - 1
                                && messageDao.getAll().get(i).isRead()) {
                            noticePoint.setShow(false);
                        }
                    }
                }
            } else {
                noticePoint.setShow(false);
            }
        } catch (Exception e) {
            // Any failure here is only printed, and the dot keeps whatever state it had before.
            e.printStackTrace();
        }

        if (avatarImage != null) {
            // Re-applied on every resume, so an icon changed on another screen shows on return;
            // the default image covers the loading and failure cases.
            avatarImage.setImageUrl(App.getAccount(context).getIcon(), App.imageLoader);
            // 设置加载前，加载中，加载失败的默认图片
            avatarImage.setDefaultImageResId(R.drawable.default_headicon);
            avatarImage.setErrorImageResId(R.drawable.default_headicon);
        }
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here fall through and nothing happens.
        switch (v.getId()) {
            case R.id.lyt_account:// 帐号信息
                startActivity(new Intent(context, AccountInfoAct.class));
                break;
            case R.id.lbl_buy_course:// 购买课程
                openCourseCategory();
                break;
            case R.id.tvWallet_fragment_personal_center:// 我的钱包
                // The wallet entry opens SyllabusAct and, like the course entry below, is started
                // through the host activity rather than the fragment.
                mainAct.startActivity(new Intent(context, SyllabusAct.class));
                break;
            case R.id.lyt_my_course:// 我的课程
                // Type extra 0 is the only value this screen passes to OffLineManageActivity.
                mainAct.startActivity(new Intent(context,
                        OffLineManageActivity.class).putExtra("type", 0));
                break;
            case R.id.lbl_my_order:// 学习记录
                startActivity(new Intent(context, StudyHistoryAct.class));
                break;
            case R.id.lyt_to_take_examination:// 在线做一件真题
                // Started with request code 0 on MainAct, so the result reaches MainAct first;
                // code 0 is the value onActivityResult here maps to returning to the home tab.
                mainAct.startActivityForResult(new Intent(context,
                        ExamTypeListAct.class).putExtra("type", 0), 0);
                break;
            case R.id.lyt_to_wechat:// 微信我的
                startActivity(new Intent(context, WeChatMyAct.class));
                break;
            case R.id.lyt_to_call_phone:// 拨打电话
                ((BaseActivity) getActivity()).
                        showConfirmDialog(getString(R.string.app_alert)
                                , "是否呼叫电话 010-55500100", getString(R.string.app_confirm), new ConfirmDialog.DialogButtonListener() {
                                    @Override
                                    public void onButtonClick(int buttonId, View v) {
                                        Intent intent = new Intent(Intent.ACTION_CALL);
                                        Uri data = Uri.parse("tel:01055500100");
                                        intent.setData(data);
                                        startActivity(intent);
                                    }
                                }, getString(R.string.app_cancel), new ConfirmDialog.DialogButtonListener() {
                                    @Override
                                    public void onButtonClick(int buttonId, View v) {

                                    }
                                });
                break;
            case R.id.fragment_personal_notice:// 消息通知
                startActivity(new Intent(context, MessageActivity.class));
                break;
            case R.id.settings_personal_center:// 设置
                startActivity(new Intent(context, PersonalSettings.class));
                break;
            case R.id.btn_consulting:// 在线咨询
                ((BaseActivity) getActivity()).
                        showConfirmDialog(getString(R.string.app_alert)
                                , "是否呼叫电话 400-555-0199", getString(R.string.app_confirm), new ConfirmDialog.DialogButtonListener() {
                                    @Override
                                    public void onButtonClick(int buttonId, View v) {
                                        Intent intent = new Intent(Intent.ACTION_CALL);
                                        Uri data = Uri.parse("tel:4005550199");
                                        intent.setData(data);
                                        startActivity(intent);
                                    }
                                }, getString(R.string.app_cancel), new ConfirmDialog.DialogButtonListener() {
                                    @Override
                                    public void onButtonClick(int buttonId, View v) {

                                    }
                                });
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are acted on only when they are RESULT_OK and carry a data Intent, so an OK
        // result with no data is ignored. Request code 0 returns to home, and 9 asks MainAct to
        // refresh.
        if (Activity.RESULT_OK == resultCode && data != null) {
            switch (requestCode) {
                case 0:
                    selectHomeTab();
                    break;
                case 9:
                    if (resultCode == Activity.RESULT_OK) {
                        mainAct.refresh();
                    }
                    break;
            }
        }
        // The superclass still receives every result, including ignored ones.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @description 请求用户信息
     */
    private void requestUserInfo() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Both profile requests identify the user by the session id and uid stored in the App
        // account.
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        sendRequest("https://api2.learning-portal.example/Api/mcinfo.ashx", params, 7);
    }

    /**
     * @description 请求学币
     */
    private void requestBalance() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        sendRequest("https://api2.learning-portal.example/Api/mybalance.ashx", params, 8);
    }

    @Override
    protected void handleResponse(JSONObject result, int tag) throws Exception {
        // Responses that arrive after the fragment has been detached are dropped before touching
        // the account or the superclass.
        if (isAdded()) {
            super.handleResponse(result, tag);
            switch (tag) {
                case 7:// 个人中心接口
                    // Balance and examination are stored before coursecount is parsed, so a
                    // missing or non-numeric coursecount throws out of handleResponse and leaves
                    // those two fields updated but the later counts unchanged.
                    App.getAccount(context).setBalance(result.optDouble("balance"));
                    App.getAccount(context).setExamination(result.optString("examination"));
                    App.getAccount(context).setCoursecount(Integer.parseInt(result.optString("coursecount")));
                    App.getAccount(context).setNoticecount(result.optString("noticecount"));
                    App.getAccount(context).setOrdercount(result.optString("ordercount"));
                    App.getAccount(context).setRebatecount(result.optString("rebatecount"));
                    break;
                case 8:// 学币
                    // Only the text before the first dot is parsed, which drops any fraction; for
                    // example, "12.50" splits to "12" and stores 12.
                    App.getAccount(context).setBkgold(Integer.parseInt(result.optString("bkgold").split("\\.")[0]));
                    break;
            }
        }
    }

    @Override
    protected void onRequestStarted(int tag) {
        // The same isAdded guard as handleResponse, so loading feedback is skipped after detach.
        if (isAdded()) {
            super.onRequestStarted(tag);
        }
    }

    @Override
    protected void onRequestFailed(int tag) {
        // Failure feedback is skipped after detach as well.
        if (isAdded()) {
            super.onRequestFailed(tag);
        }
    }

    /**
     * @description 进入课程类别
     */
    private void openCourseCategory() {
        // Fast path: if the current exam already has an id, it becomes the category id and the
        // course load is posted at once.
        if (!TextUtils.isEmpty(CourseListFragment.currentExam.getId())) {
            categoryId = CourseListFragment.currentExam.getId();
            handler.sendEmptyMessage(0);
        } else {
            request("http://api.learning-portal.example/App/getcategory.ashx", new ArrayList(), 0);
            // The response body is URL-encoded JSON, decoded as UTF-8 before parsing; a non-zero
            // errcode leaves the screen unchanged.
            ApiRequester.request("http://api.learning-portal.example/App/getcategory.ashx", null,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object response) {
                            parseResponse((String) response);
                        }

                        public void parseResponse(String response) {
                            if (isAdded()) {
                                JSONArray smallClass;
                                try {
                                    JSONObject result = new JSONObject(URLDecoder.decode(response, "utf-8"));
                                    if (result.optInt("errcode") == 0) {
                                        JSONArray bigClass = result.optJSONArray("bigclass");
                                        if (bigClass != null && bigClass.length() > 0) {
                                            // 存储
                                            for (int i = 0; i < bigClass.length(); i++) {
                                                Exam exam = new Exam();
                                                JSONObject itemClass = bigClass.optJSONObject(i);
                                                exam.setId(itemClass.optString("id"));
                                                exam.setTitle(itemClass.optString("title"));
                                                smallClass = itemClass.optJSONArray("smallclass");
                                                if (smallClass != null && smallClass.length() > 0) {
                                                    for (int m = 0; m < smallClass.length(); m++) {
                                                        JSONObject jSmallClass = smallClass.optJSONObject(m);
                                                        if (jSmallClass.optString("title").equals(CourseListFragment.currentExam.getTitle())) {
                                                            categoryId = jSmallClass.optString("id");
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    continue;
                                                }
                                            }
                                            // Posted through the handler, so loadCoursesByCategory
                                            // runs on the handler's looper rather than inside this
                                            // callback.
                                            handler.sendEmptyMessage(0);
                                        } else {
                                            // An empty or missing bigclass array is reported as
                                            // toast text through message 1000.
                                            handler.obtainMessage(1000, "获取考试门类为空").sendToTarget();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    });
        }
    }

    /**
     * The parameter shadows the categoryId field; the handler passes the field's value at the
     * moment message 0 is handled.
     */
    private void loadCoursesByCategory(String categoryId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("categoryid", categoryId);
        ApiRequester.request("http://api.learning-portal.example/App/getcoursebycategory_v3.ashx", params,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        parseResponse((String) response);
                    }

                    public void parseResponse(String response) {
                        if (isAdded()) {
                            JSONArray jCourse;
                            try {
                                JSONObject result = new JSONObject(URLDecoder.decode(response, "utf-8"));
                                if (result.optInt("errcode") == 0) {
                                    jCourse = result.optJSONArray("courselist");
                                    result.optString("coursetype");
                                    // The list is only checked for being non-empty. The whole
                                    // decoded result is then serialized back to a string and
                                    // passed under the "exam" extra for PackageListActNew to
                                    // parse.
                                    if (jCourse != null && jCourse.length() > 0) {
                                        Intent intent = new Intent(context,
                                                PackageListActNew.class);
                                        intent.putExtra("exam", result.toString());
                                        startActivity(intent);
                                    } else {
                                        // A missing or empty courselist shows a toast instead of
                                        // opening the package list.
                                        showToast("暂无课程");
                                    }
                                }
                            } catch (JSONException e) {
                                // Malformed JSON shows the unknown-JSON toast; any other exception
                                // is only printed.
                                showToast(R.string.unknown_json);
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error is reported to the user by toast and then printed.
                        showToast(R.string.network_error);
                        error.printStackTrace();
                    }
                });
    }

}
