/*
 * Shows one question of the paper held by QuestionActNew, at the position given in the fragment
 * arguments, with its number, the total count and the unit name in a header. Once the view exists,
 * a handler message decides what to do. A question whose detail is not loaded yet is fetched from
 * the server; the listener fills the QuestionNew model, marks it loaded and posts the same message
 * again. That second pass picks a child fragment by struct and enginemode and places it in the
 * option container. The current child is kept so the activity can toggle its explanation or select
 * a sub-question, and activity results and view teardown are passed on to the children.
 */
package cn.sydatro.questionnew;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.util.UnitIdHelper;
import cn.sydatro.domain.QuestionNew;
import cn.sydatro.question.BaseCourseFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import loader.ApiRequester;
import loader.ContentParser;
import loader.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有试题类型的容器
 */
public class QuestionFragment extends BaseCourseFragment{

    /**
     * Replaced in onCreate by the value newInstance stored in the arguments; the header shows
     * index + 1, so index 0 reads as question 1.
     */
    public int index = 0;//索引，从 0 开始
    /**
     * Taken in onCreate as the same object held in activity.paper's question list, so details the
     * listener fills in are seen through that list as well, until setQuestion swaps it.
     */
    private QuestionNew question;
    /**
     * The child placed by showQuestion: null until the first show, then replaced on each later
     * show.
     */
    private BaseQuestionFragment optionFragment;

    private TextView curQuestionView;

    private QuestionActNew activity;

    /**
     * Listener of the latest detail request; each request gets a new one bound to the question at
     * that moment.
     */
    private QuestionDetailListener detailListener;

    /**
     * Stores only the position. The question itself is looked up in onCreate from the activity's
     * paper, so the host must be a QuestionActNew whose paper is already set by then.
     */
    public static QuestionFragment newInstance(int index)
    {
        QuestionFragment questionFragment = new QuestionFragment();
        Bundle args = new Bundle();
        args.putInt("index",index);
        questionFragment.setArguments(args);
        return questionFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // showQuestion makes the children anew: restored ones would stay on the views of a dropped page.
        super.onCreate(null);
        initFromArguments();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_questionnew,null);
        curQuestionView = (TextView) rootView.findViewById(R.id.cur_question);
        curQuestionView.setText(String.valueOf(index + 1));
        ((TextView) rootView.findViewById(R.id.total_question)).setText(String.valueOf(activity.paper.getQuestionList().size()));
        ((TextView) rootView.findViewById(R.id.unit_name)).setText(activity.paper.getUnitname());

        // Posted rather than handled here, so the handler runs on a later loop pass after
        // onCreateView has returned and the option container belongs to the fragment's view.
        handler.obtainMessage(1).sendToTarget();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        try
        {
            // Removes every child so a recreated view starts empty and showQuestion adds fresh
            // ones; a null list throws inside the loop and, like a failing commit, is caught and
            // printed.
            for (Fragment fragment : getChildFragmentManager().getFragments())
            {
                if (fragment != null)
                {
                    getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        super.onDestroyView();
    }

    private void initFromArguments()
    {
        // Called from onCreate, when the fragment is already attached, so getActivity returns the
        // host; the cast throws for any host that is not a QuestionActNew.
        activity = (QuestionActNew) getActivity();
        index = getArguments().getInt("index");
        question = activity.paper.getQuestionList().get(index);
    }

    private void loadQuestionDetail()
    {
        Logger.debug(tag,"loadQuestion 加载试题 " +  (index + 1));

        // The request names the session, user, course, unit, paper and question; unitid comes from
        // UnitIdHelper using the activity's learn type and unit, and videosource is always "aly".
        Map<String,String> params = new HashMap<>();
        params.put("sessionid", App.getAccount(context).getSessionid());
        params.put("uid", App.getAccount(context).getUid());
        params.put("courseid","" + activity.course.getCourseId());
        params.put("unitid", UnitIdHelper.getUnitId(activity.learnType,activity.unit));
        params.put("qid", question.getQid());
        params.put("paperid",activity.paper.getPaperid());
        params.put("videosource","aly");

        // Bound to the question at request time; its handleResponse marks that object as loaded.
        detailListener = new QuestionDetailListener(question);
        ApiRequester.request("https://api.quiz.example/App/loadpaper/loadquestion_v2.3.ashx",params,detailListener,errorListener);
    }

    private Response.ErrorListener  errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            error.printStackTrace();
            // The toast shows only while the fragment is attached, not being removed and not
            // hidden, since a failed request can come back after the page was left.
            if (isAdded() && !isRemoving() && !isDetached() && !isHidden())
            {
                showToast("您的网络出错啦");
            }
        }
    };

    /**
     * Built with the default constructor, so it runs messages on the looper of the thread that
     * creates the fragment. Message 1 is the only code handled; onCreateView posts it, and
     * handleResponse posts it again after a successful load.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 1://显示当前题
                    // Drops an index outside the paper's list, e.g. index 10 when the list has 10
                    // questions.
                    if (index < 0 || index > activity.paper.getQuestionList().size() - 1)
                    {
                        return;
                    }
                    // For an unloaded question the first pass only starts the request; the
                    // response posts message 1 again and this branch then shows it.
                    if (question.isHasLoadDetail())
                    {
                        // The response can arrive after the fragment is detached; the loaded flag
                        // stays set, so the next onCreateView shows from the model without a new
                        // request.
                        if (isAdded())
                        {
                            Logger.debug(tag,"showQuestion 显示试题 " + (index + 1));
                            if (index == activity.anchorIndex)
                            {
                                activity.onAnchorReached();
                            }
                            showQuestion();
                        }
                    }
                    else
                    {
                        loadQuestionDetail();
                    }
                    break;
            }
        }
    };

    private void showQuestion()
    {
        //显示试题描述标题跟选项的容器
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // A composite question (struct 2) always gets SubQuestionFragment, whatever its engine
        // mode. Otherwise enginemode 1 to 4 choose the single-choice, multiple-choice, judgement
        // or fill-blank child, each given fromWhere 0, which SingleChoiceFragment reads as being
        // hosted under this fragment. Any other mode gets EmptyFragment and a debug log.
        if (question.getStruct() == 2) //组合题
        {
            transaction.replace(R.id.lyt_title_option, optionFragment = SubQuestionFragment.newInstance(question));
        }
        else
        {
            switch (question.getEnginemode()) {
                case 1://单选题
                    transaction.replace(R.id.lyt_title_option, optionFragment = SingleChoiceFragment.newInstance(question,0));
                    break;
                case 2:
                    transaction.replace(R.id.lyt_title_option, optionFragment = MultipleChoiceFragment.newInstance(question, 0));
                    break;
                case 3:
                    transaction.replace(R.id.lyt_title_option, optionFragment = JudgementFragment.newInstance(question, 0));
                    break;
                case 4:
                    transaction.replace(R.id.lyt_title_option, optionFragment = FillBlankFragment.newInstance(question, 0));
                    break;
                default:
                    transaction.replace(R.id.lyt_title_option, optionFragment = EmptyFragment.newInstance());
                    Logger.debug(tag, "showQuestion 显示试题错误：未知试题引擎-- " + question.getEnginemode());
                    break;
            }
        }

        // Allows the commit even after the activity has saved its state, which a message following
        // a network response can reach; such a commit is not kept in the saved state.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Delegates to the current child; SingleChoiceFragment, for one, shows its explanation when
     * hidden and hides it when shown. Needs showQuestion to have run first, since optionFragment
     * is null before that.
     */
    public void toggleExplanation()
    {
        optionFragment.refreshContent();
    }

    /**
     * When a composite question is already shown, its child switches the sub-question; in every
     * other case the index is only stored on the model.
     */
    public void setSubQuestionIndex(int index)
    {
        if (optionFragment != null && optionFragment instanceof SubQuestionFragment)
        {
            ((SubQuestionFragment) optionFragment).selectSubQuestion(index);
        }
        else
        {
            question.setCurSubQuestionIndex(index);
        }
    }

    //更新QuestionFragment所对应的1个试题NewQuestion,
    public void setQuestion(QuestionNew question) {
        // Only the reference changes: nothing is reloaded or redrawn here, and a pending detail
        // listener still holds the question it was created with.
        this.question = question;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands each result to every non-null child, so child fragments see results delivered to
        // this one.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null)
        {
            for (Fragment fragment : fragments)
            {
                if (fragment != null)
                {
                    fragment.onActivityResult(requestCode,resultCode,data);
                }
            }
        }
    }

    /**
     * 加载试题信息 监听
     * */
    class QuestionDetailListener implements Response.Listener<String>
    {

        /**
         * The question this request was made for. handleResponse marks this object as loaded,
         * while the fill works on the fragment's current question.
         */
        private QuestionNew question;

        @Override
        public void onResponse(String response)
        {
            handleResponse(response);
        }

        public QuestionDetailListener(QuestionNew question)
        {
            this.question = question;
        }

        /**
         * Missing keys fall back to the opt defaults: an empty string, 0, or NaN for fenzhi.
         */
        private void fillQuestion(JSONObject jsonQuestion,QuestionNew question)
        {

            question.setCollectstate(jsonQuestion.optString("collectstate"));
            question.setEnginemode(jsonQuestion.optInt("enginemode"));
            question.setStruct(jsonQuestion.optInt("struct"));
            question.setFenzhi(jsonQuestion.optDouble("fenzhi"));
            question.setNotecontent(jsonQuestion.optString("notecontent"));
            question.setQuetypename(jsonQuestion.optString("quetypename"));
            question.setStatistics(jsonQuestion.optString("statistics"));

            try
            {
                // Knowledge points and their codes are each joined with a newline between entries,
                // e.g. entries a, b and c give "a\nb\nc". An entry lacking the key adds nothing,
                // but a separator appended after an earlier entry stays, so [a, none] gives "a\n".
                JSONArray zhishidian = jsonQuestion.optJSONArray("zhishidian");//知识点
                if (zhishidian != null) //知识点
                {
                    StringBuffer knowPoints = new StringBuffer();
                    StringBuffer knowPointCodes = new StringBuffer();
                    int length = zhishidian.length();
                    for (int i = 0; i < length; i++)
                    {
                        JSONObject obj = zhishidian.getJSONObject(i);
                        if (obj.has("knowpoint"))
                        {
                            knowPoints.append(obj.optString("knowpoint"));
                            if (i < length - 1)
                            {
                                knowPoints.append("\n");
                            }
                        }
                        if (obj.has("knowpointcode"))
                        {
                            knowPointCodes.append(obj.optString("knowpointcode"));
                            if (i < length - 1)
                            {
                                knowPointCodes.append("\n");
                            }
                        }
                        // Takes the trimmed videocode of the first entry that has a non-empty one;
                        // a code the question already had is kept.
                        if (TextUtils.isEmpty(question.getVideocode()))
                        {
                            question.setVideocode(zhishidian.optJSONObject(i).optString("videocode").trim());
                        }
                    }
                    question.setZhishidian(knowPoints.toString());
                    question.setKnowcontent(knowPointCodes.toString());
                }

            }
            catch (Exception e)
            {
                // A non-object entry makes getJSONObject throw and ends the loop; the joined point
                // strings are then not stored.
                e.printStackTrace();
            }

            // Each field comes from the parsed content map; String.valueOf turns a missing key
            // into the text "null".
            Map<String, Object> content = ContentParser.parse(jsonQuestion.optString("content"));

            question.setTitle(String.valueOf(content.get("Title")));
            question.setUnitId(String.valueOf(content.get("UnitId")));
            question.setqGuid(String.valueOf(content.get("QGuid")));
            question.setStem(String.valueOf(content.get("Stem")));
            question.setExtent(String.valueOf(content.get("Extent")));
            question.setThisType(String.valueOf(content.get("ThisType")));
            question.setPageCode(String.valueOf(content.get("PageCode")));
            question.setExplanation(String.valueOf(content.get("Explanation")));
            question.setOption(String.valueOf(content.get("Option")));
            question.setOptionIDs(String.valueOf(content.get("OptionID")));
            question.setOptionList(String.valueOf(content.get("OptionList")));
        }

        public void handleResponse(String json)
        {
            try
            {
                // A malformed body raises JSONException, which is handled below with a toast.
                JSONObject jsonObject = NBSJSONObjectInstrumentation.init(json);
                int errcode = jsonObject.optInt("errcode");
                // A non-zero errcode does nothing: the question stays unloaded and no message is
                // posted.
                if (errcode == 0)
                {
                    // The first element of mainque holds the main question; branchque holds the
                    // branch questions of a composite one, matched by qid.
                    JSONObject jsonQuestion = jsonObject.optJSONArray("mainque").optJSONObject(0);
                    JSONArray branchque = jsonObject.optJSONArray("branchque");
                    // Any struct other than 1 takes the composite path. The sub-question whose qid
                    // equals the main qid gets mainque, every other one gets the first branchque
                    // entry with the same qid, and one with no match is left unchanged.
                    if (QuestionFragment.this.question.getStruct() == 1) //单个题
                    {
                        fillQuestion(jsonQuestion,QuestionFragment.this.question);
                    }
                    else //组合题
                    {
                        for (QuestionNew ques : QuestionFragment.this.question.getSubquestionList()) {
                            if (ques.getQid().equals(QuestionFragment.this.question.getQid()))
                            {
                                fillQuestion(jsonQuestion,ques);
                            }
                            else
                            {
                                if (branchque != null && branchque.length() > 0)
                                {
                                    for (int i = 0; i < branchque.length(); i++)
                                    {
                                        JSONObject obj = branchque.optJSONObject(i);
                                        if (ques.getQid().equals(obj.optString("qid")))
                                        {
                                            fillQuestion(obj,ques);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Marks the listener's question, then posts message 1 so the handler now takes
                    // the show branch.
                    question.setHasLoadDetail(true);
                    handler.obtainMessage(1).sendToTarget();
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                showToast(R.string.unknown_json);
            }
        }
    }
}
