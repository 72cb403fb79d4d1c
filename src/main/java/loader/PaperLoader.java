/*
 * Takes the user from a course's unit or knowledge-point list to a question screen, using a chain
 * of HTTP requests. loadUnits and loadKnowledge fetch lists and pass the parsed items to whichever
 * Callback was stored last. onUnitSelected records the chosen unit and calls loadLastPaper. Its
 * listener then goes to loadNewPaper or, after an optional prompt, to loadRecordPaper. Those
 * listeners put the parsed paper into App and start QuestionAct or QuestionActNew. Every request
 * takes its parameters from buildParams, which reads the shared currentUnit field, so the unit
 * must be selected before any paper request is made.
 */
package loader;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.util.UnitIdHelper;
import cn.sydatro.domain.Knowledge;
import cn.sydatro.domain.TestPaper;
import cn.sydatro.domain.TestPaperNew;
import cn.sydatro.domain.Unit;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.HomeFragment;
import cn.sydatro.main.MainAct;
import cn.sydatro.question.QuestionAct;
import cn.sydatro.questionnew.QuestionActNew;
import cn.sydatro.view.ConfirmDialog;
import cn.sydatro.view.LoadingDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaperLoader {

    /**
     * Used as the log tag for Logger.debug in onUnitSelected.
     */
    private final String TAG = PaperLoader.class.getSimpleName();
    /**
     * The constructor casts the given Context to BaseActivity, so a Context that is not a
     * BaseActivity fails with ClassCastException there.
     */
    private BaseActivity activity;
    private Context context;
    /**
     * Sent as the "type" parameter, and chooses which endpoint and which parsing branch each step
     * uses.
     */
    private String learnType;
    /**
     * One shared slot: each loadUnits or loadKnowledge call replaces it, so both list listeners
     * report to whichever callback was set most recently.
     */
    private Callback callback;
    /**
     * Created lazily by showLoading and used only by the paper loads; the list loads use the
     * activity's own loading dialog instead.
     */
    private LoadingDialog loadingDialog;
    /**
     * Read by buildParams for "unitid"; it stays null until onUnitSelected runs, so earlier
     * requests build unitid from a null unit.
     */
    private Unit currentUnit;

    public PaperLoader(Context c, String learnType) {
        this.activity = (BaseActivity) c;
        this.context = c;
        this.learnType = learnType;
    }

    /**
     * Returns early for a finishing activity so no dialog is attached to a window that is going
     * away; an empty msg keeps the text set by the previous call.
     */
    private void showLoading(String msg, boolean cancelable) {
        if (activity.isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(context);
        }
        if (!TextUtils.isEmpty(msg)) {
            loadingDialog.setLoadingText(msg);
        }
        if (loadingDialog != null) {
            loadingDialog.show();
            loadingDialog.setCancelable(cancelable);
        }
    }

    /**
     * Can be called when no dialog was ever created or none is showing; it then does nothing.
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private Response.Listener<String> unitListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String result) {
            parseUnitList(result);
        }

        public void parseUnitList(String result) {
            activity.dismissLoadingDialog();
            try {
                // The body is URL-decoded as UTF-8 before JSON parsing, so any literal '+' in the
                // payload becomes a space and a malformed percent sequence throws into the catch
                // below.
                JSONObject json = new JSONObject(URLDecoder.decode(result, "utf-8"));
                List<Object> unitsList = new ArrayList<>();
                // For learnType "18" the units sit under "list" and are mapped field by field. A
                // missing "list" gives an empty result, and a missing crosstalk field throws into
                // the catch.
                if (TextUtils.equals(learnType, "18")) {
                    if (json.has("list")) {
                        JSONArray list = json.getJSONArray("list");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject object = list.getJSONObject(i);
                            Unit unit = new Unit();
                            unit.setUnitIdStr(object.getString("crosstalk_id"));
                            unit.setTitle(object.getString("crosstalk_title"));
                            unit.setContent(object.getString("crosstalk_content"));
                            unit.setTime(object.getString("crosstalk_timelength"));
                            unit.setWatchState(object.getString("crosstalk_watchstate"));
                            unitsList.add(unit);
                        }
                    }
                } else {
                    // For other types optJSONArray returns null when "val" is absent, and the
                    // callback then receives an empty list.
                    JSONArray val = json.optJSONArray("val");
                    if (val != null) {
                        int size = val.length();
                        unitsList.clear();
                        for (int i = 0; i < size; i++) {
                            JSONObject jsonObject = val.optJSONObject(i);
                            if (TextUtils.equals("14", learnType)) {
                                if (jsonObject.optString("title") != null) {
                                    // Entries for learnType "14" are mapped into Unit by Gson from
                                    // the entry's JSON text.
                                    Unit unit = new Gson().fromJson(jsonObject.toString(), Unit.class);
                                    unitsList.add(unit);

                                }
                            } else {
                                //添加本章是否有题的判断
                                int questionCount = -1;
                                try {
                                    questionCount = jsonObject.getInt("quecount");
                                } catch (JSONException e) {
                                }
                                // questionCount starts at -1, so only an explicit zero drops a
                                // unit. For example, quecount 5 is kept, 0 is dropped, and a
                                // missing or non-numeric quecount is kept.
                                if (questionCount != 0) {
                                    Unit unit = new Gson().fromJson(jsonObject.toString(), Unit.class);
                                    unitsList.add(unit);
                                }

                            }
                        }
                    }
                }
                // The callback is called even when the list is empty; without a callback the
                // parsed list is discarded.
                if (callback != null) {
                    callback.onResult(unitsList);
                }
            } catch (Exception e) {
                // Catches everything, including decode and Gson errors, so any malformed body ends
                // with the unknown_json toast and no callback.
                activity.dismissLoadingDialog();
                activity.showToast(R.string.unknown_json);
                e.printStackTrace();
            }
        }
    };

    /**
     * 加载单元
     */
    public void loadUnits(Callback callback) {
        // The callback is stored before the request so that unitListener can find it when the
        // response arrives.
        this.callback = callback;
        activity.showLoadingDialog(false);
        String url;
        HashMap<String, String> params = buildParams();
        // Only the endpoint differs by learnType; the parameters are the same for both.
        if (TextUtils.equals(learnType, "18")) {
            url = "http://api.service.example/App/getcrosstalkunit.ashx";
        } else {
            url = "http://api.service.example/App/getunit_v2.ashx";
        }
        ApiRequester.request(url, params, unitListener, new ErrorHandler());
    }

    /**
     * Shared failure path for every request. It dismisses both the activity's dialog and this
     * class's own dialog because it serves both the list loads and the paper loads. Only instances
     * built with a non-empty message show a toast; the no-argument constructor fails silently.
     */
    class ErrorHandler implements Response.ErrorListener {

        private String message;

        public ErrorHandler(String message) {
            this.message = message;
        }

        public ErrorHandler() {
            this(null);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            activity.dismissLoadingDialog();
            hideLoading();
            if (!TextUtils.isEmpty(message)) {
                activity.showToast(message);
            }
            error.printStackTrace();
        }
    }

    /**
     * Parses the knowledge-point list into Knowledge objects for the stored callback.
     */
    private Response.Listener<String> knowledgeListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String result) {
            parseKnowledge(result);
        }

        public void parseKnowledge(String result) {
            activity.dismissLoadingDialog();
            try {
                JSONObject json = new JSONObject(result);
                // optInt yields 0 when "errcode" is missing, so such a body is treated as success.
                // A non-zero code ends without a toast and without a callback.
                if (json.optInt("errcode") == 0) {
                    List<Object> knowList = new ArrayList<>();
                    knowList.clear();
                    // getJSONArray throws when "list" is missing, and that lands in the
                    // unknown_json toast below.
                    JSONArray knowArr = json.getJSONArray("list");
                    for (int i = 0; i < knowArr.length(); i++) {
                        JSONObject knowObj = knowArr.optJSONObject(i);
                        String knowJson = knowObj.toString();
                        // For course id 1475, an entry whose NodeName equals the fixed title is
                        // left out; for any other course no entry is filtered by name.
                        if (knowArr.optJSONObject(i).optString("NodeId") != null && (App.getInstance().currentCourse.getCourseId() != 1475 || !knowArr.optJSONObject(i).optString("NodeName").equals("本书涉及的法规"))) {
                            knowList.add(new Gson().fromJson(knowJson, Knowledge.class));
                        }
                    }
                    if (callback != null) {
                        callback.onResult(knowList);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                activity.showToast(R.string.unknown_json);
            }
        }
    };

    /**
     * 加载知识点
     */
    public void loadKnowledge(Callback callback) {
        // Uses the same callback slot and loading dialog as loadUnits, so overlapping calls share
        // one callback.
        this.callback = callback;
        activity.showLoadingDialog(false);
        String url = "http://localapi.service.example/app/showknowpoint/getsonnodelist.ashx";
        ApiRequester.request(url, buildParams(), knowledgeListener, new ErrorHandler());
    }

    /**
     * 单元选择
     *
     * @param position
     * @param unit
     */
    public void onUnitSelected(int position, Unit unit, Unit unit2) {
        // The loading dialog is shown first. The unit is stored both in App and in currentUnit,
        // because buildParams reads the field. A unit whose quecount is zero stops here with a
        // toast. For learnType "15", unit2 replaces unit for all later requests, even though the
        // question-count check used unit. When position is above zero, a confirm dialog must be
        // clicked before loading; position zero loads at once. For learnType "1", no request is
        // made.
        activity.showLoadingDialog(false);
        App.getInstance().currentUnit = unit;
        currentUnit = unit;
        if (currentUnit.getQuecount() == 0) {
            Logger.debug(TAG, "题目列表为空");
            activity.dismissLoadingDialog();
            activity.showToast("您查找的题目列表为空");
        }else if (TextUtils.equals(learnType, "15")) {
            App.getInstance().currentUnit = unit2;
            currentUnit = unit2;
            if (position > 0) {
                activity.showConfirmDialog("亲，只有一章可以免费试用哟", new ConfirmDialog.DialogButtonListener() {
                    @Override
                    public void onButtonClick(int which, View v) {
                        loadLastPaper();
                    }
                });
            } else if (!"1".equals(learnType)) {
                loadLastPaper();
            }
        } else if (!"1".equals(learnType)) {
            loadLastPaper();
        }

    }

    private void loadLastPaper() {
        // The error handler carries a fixed message, so a network failure here shows a toast,
        // unlike the other requests.
        String url = "http://api.service.example/App/getlastpaper.ashx";

        ApiRequester.request(url, buildParams(), lastPaperListener, new ErrorHandler("当前章节暂无试题"));
    }

    private HashMap<String, String> buildParams() {
        // A fresh map is built on each call so that callers can add their own keys. Account,
        // session and course are read from App each time, so they reflect the current login.
        HashMap<String, String> params = new HashMap<>();
        params.put("sessionid", App.getAccount(activity).getSessionid());
        params.put("uid", App.getAccount(activity).getUid());
        params.put("courseid", String.valueOf(App.getInstance().currentCourse.getCourseId()));
        params.put("unitid", UnitIdHelper.getUnitId(learnType, currentUnit));
        params.put("type", learnType);
        params.put("videosource", "aly");
        return params;
    }

    private Response.Listener<String> lastPaperListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String result) {
            handleLastPaper(result);
        }

        // Decides between resuming and starting fresh. A paperid of "0" loads a new paper. Any
        // other value asks whether to import the latest record: confirm loads that paper and
        // cancel loads a new one. PriceFormatter.shouldSkipPrompt skips the question and resumes
        // directly. A missing paperid yields an empty string, which takes the record branch.
        public void handleLastPaper(String result) {
            activity.dismissLoadingDialog();
            try {
                JSONObject json = new JSONObject(result);
                int errCode = json.optInt("errcode");
                String errMsg = json.optString("errmsg");
                if (errCode == 0) {
                    final String paperId = json.optString("paperid");
                    if (paperId.equals("0")) {
                        loadNewPaper();
                    } else {
                        if (!PriceFormatter.shouldSkipPrompt()) {
                            Resources res = activity.getResources();
                            activity.showConfirmDialog(res.getString(R.string.app_alert), "是否导入最近一次的学习记录？",
                                    res.getString(R.string.app_confirm),
                                    new ConfirmDialog.DialogButtonListener() {
                                        @Override
                                        public void onButtonClick(int which, View v) {
                                            loadRecordPaper(paperId);
                                        }
                                    }, res.getString(R.string.app_cancel), new ConfirmDialog.DialogButtonListener() {
                                        @Override
                                        public void onButtonClick(int which, View v) {
                                            loadNewPaper();
                                        }
                                    });
                        } else {
                            loadRecordPaper(paperId);
                        }
                    }
                } else {
                    // A non-zero errcode shows the server's errmsg, which may be empty.
                    activity.showToast(errMsg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                activity.showToast(R.string.unknown_json);
            }
        }
    };

    private void loadNewPaper() {
        HashMap<String, String> params = buildParams();
        // Uses this class's own dialog, which testPaperListener or ErrorHandler later dismisses.
        showLoading("正在为您私人定制题库", false);

        // Only for learnType "31": HomeFragment.menuMode 1 sends isorder "1", and any other mode
        // sends "0".
        if (TextUtils.equals(learnType, "31")) {
            switch (HomeFragment.menuMode) {
                case 1:
                    params.put("isorder", "1");
                    break;
                default:
                    params.put("isorder", "0");
                    break;
            }
        }
        // MainAct.newQuestionMode chooses both the endpoint here and the parser in
        // testPaperListener. It is read again when the response arrives, so changing it in between
        // would parse one format with the other parser.
        if (MainAct.newQuestionMode) {
            if (TextUtils.equals(learnType, "7")) {
                params.put("questionnumber", "0");
            }
            final String url = "http://api.service.example/App/loadpaper/loadnewpaper.ashx";
            ApiRequester.request(url, params, testPaperListener, new ErrorHandler());
        } else {
            String url = "http://localapi.service.example/App/loadpaper/loadinit_v3.2.ashx";
            ApiRequester.request(url, params, testPaperListener, new ErrorHandler());
        }

    }

    /**
     * Parses a freshly generated paper and opens the matching question screen.
     */
    private Response.Listener<String> testPaperListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String result) {
            handleNewPaper(result);
        }

        public void handleNewPaper(String result) {
            hideLoading();
            try {
                JSONObject json = new JSONObject(result);
                if (MainAct.newQuestionMode) {
                    // The parsed paper is stored in App instead of being put in the Intent. A null
                    // result or zero questions shows the empty-chapter toast and opens nothing.
                    App.getInstance().testPaperNew = TestPaperNew.parse(json);
                    TestPaperNew testPaper = App.getInstance().testPaperNew;
                    if (testPaper == null || testPaper.getQuestionList().size() <= 0) {
                        activity.showToast("当前章节暂无试题");
                    } else {
                        Intent intent = new Intent(activity, QuestionActNew.class);
                        intent.putExtra("isAnalysisMode", false);
                        intent.putExtra("learnType", learnType);
                        activity.startActivity(intent);
                    }
                } else {
                    App.getInstance().testPaper = TestPaper.parse(json);
                    TestPaper testPaper = App.getInstance().testPaper;
                    if (testPaper == null || testPaper.getQuestionList().size() <= 0) {
                        activity.showToast("当前章节暂无试题");
                    } else {
                        // Only this path marks the paper as fresh. It starts QuestionAct for a
                        // result with request code 1, while the new-mode screen is started without
                        // a result and with isAnalysisMode false.
                        App.getInstance().isFreshPaper = true;
                        Intent intent = new Intent(activity, QuestionAct.class);
                        intent.putExtra("learnType", learnType);
                        activity.startActivityForResult(intent, 1);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                activity.showToast(R.string.unknown_json);
            }
        }
    };


    /**
     * 加载记录
     *
     * @param paperId
     */
    private void loadRecordPaper(final String paperId) {
        // Same parameters and dialog as loadNewPaper plus the paperid, but without the isorder or
        // questionnumber extras.
        HashMap<String, String> params = buildParams();
        params.put("paperid", paperId);
        showLoading("正在为您私人定制题库", false);
        if (MainAct.newQuestionMode) {
            String url = "http://api.service.example/App/loadpaper/loadrecordpaper.ashx";
            ApiRequester.request(url, params, recordPaperListener, new ErrorHandler());
        } else {
            String url = "http://api.service.example/App/loadinitbylid_v2.ashx";
            ApiRequester.request(url, params, recordPaperListener, new ErrorHandler());
        }
    }

    private Response.Listener<String> recordPaperListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String result) {
            handleRecordPaper(result);
        }

        // Like handleNewPaper, except that it never sets isFreshPaper.
        public void handleRecordPaper(String result) {
            hideLoading();
            try {
                JSONObject json = new JSONObject(result);
                int errCode = json.optInt("errcode");
                // An expired session is reported to the activity, but parsing still goes on with
                // the same body afterwards.
                if (ApiRequester.ERRCODE_SESSION_EXPIRED == errCode) {
                    activity.handleSessionExpired(App.getAccount(activity).getSessionid());
                }
                if (MainAct.newQuestionMode) {
                    App.getInstance().testPaperNew = TestPaperNew.parse(json);
                    TestPaperNew testPaper = App.getInstance().testPaperNew;
                    if (testPaper == null || testPaper.getQuestionList().size() <= 0) {
                        activity.showToast("当前章节暂无试题");
                    } else {
                        Intent intent = new Intent(activity, QuestionActNew.class);
                        intent.putExtra("isAnalysisMode", false);
                        intent.putExtra("learnType", learnType);
                        activity.startActivity(intent);
                    }
                } else {
                    App.getInstance().testPaper = TestPaper.parse(json);
                    TestPaper testPaper = App.getInstance().testPaper;
                    if (testPaper == null || testPaper.getQuestionList().size() <= 0) {
                        activity.showToast("当前章节暂无试题");
                    } else {
                        Intent intent = new Intent(activity, QuestionAct.class);
                        intent.putExtra("learnType", learnType);
                        activity.startActivityForResult(intent, 1);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                activity.showToast(R.string.unknown_json);
            }
        }
    };

    /**
     * 取消网络请求
     */
    public void cancelRequests() {
        // Passes each listener's hashCode to ApiRequester.cancel; neither loading dialog is
        // dismissed here.
        if (unitListener != null)
            ApiRequester.cancel(unitListener.hashCode());

        if (knowledgeListener != null)
            ApiRequester.cancel(knowledgeListener.hashCode());

        if (lastPaperListener != null)
            ApiRequester.cancel(lastPaperListener.hashCode());

        if (testPaperListener != null)
            ApiRequester.cancel(testPaperListener.hashCode());

        if (recordPaperListener != null)
            ApiRequester.cancel(recordPaperListener.hashCode());
    }

    /**
     * Items are Unit from loadUnits and Knowledge from loadKnowledge, so the receiver must cast
     * according to which load it started.
     */
    public interface Callback {
        void onResult(List<Object> list);
    }
}
