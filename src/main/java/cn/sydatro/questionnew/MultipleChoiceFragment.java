/*
 * Shows a multiple-choice question: a "(type)" label, a padded title, a stem for a question with
 * no parent, and one lettered row per option ID, with selections restored from a comma-separated
 * stored answer. Taps toggle rows and reveal the submit button but do not save anything.
 * Submitting joins the selected option IDs with commas, stores them in the question, re-evaluates
 * the analysis and hides the button. The analysis child fragment, the fromWhere host handling and
 * the locking of answers while the analysis shows follow the same rules as the other question
 * fragments.
 */
package cn.sydatro.questionnew;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sydatro.R;
import cn.sydatro.domain.QuestionNew;
import cn.sydatro.main.MainAct;
import cn.sydatro.pic.PicTextRenderer;
import cn.sydatro.view.CustomToast;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import loader.DensityUtil;
import loader.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 多选题
 */
public class MultipleChoiceFragment extends BaseQuestionFragment implements View.OnClickListener {

    private LinearLayout stemLayout;
    private ViewGroup optionRoot;
    /**
     * Rows in getOptionIDs order; each row's tag holds its option ID, and its selected state is
     * what getSelectedAnswer reads.
     */
    private ArrayList<ViewGroup> optionGroups;
    private Button submitButton;
    private AnalysisFragment explainFragment;

    private QuestionNew question;

    /**
     * Non-null only when fromWhere is 0; every use is guarded by that check.
     */
    private QuestionActNew questionActivity;
    private QuestionFragment parentFragment;

    //来源：0 为 QuestionActNew，其他为 MainAct
    private int fromWhere;

    private MainAct mainActivity;

    public MultipleChoiceFragment() {

    }

    /**
     * @param fromwhere 来源：0 为 QuestionActNew，其他为 MainAct
     */
    public static MultipleChoiceFragment newInstance(QuestionNew question,int fromwhere) {
        MultipleChoiceFragment fragment = new MultipleChoiceFragment();
        Bundle args = new Bundle();
        args.putSerializable("question", question);
        fragment.setArguments(args);

        // This still reaches the fragment after setArguments, because the fragment holds this same
        // Bundle object.
        args.putInt("fromwhere", fromwhere);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs creation through newInstance; otherwise getArguments() is null here.
        question = (QuestionNew) getArguments().getSerializable("question");
        fromWhere = getArguments().getInt("fromwhere");
        if (fromWhere == 0) {
            questionActivity = (QuestionActNew) getActivity();
            parentFragment = (QuestionFragment) getParentFragment();
        } else {
            mainActivity = (MainAct) getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_single_choice_question, null);
        setupViews(view);
        return view;
    }

    //设置界面
    private void setupViews(View root) {
        submitButton = (Button) root.findViewById(R.id.btn_multi_submit);//提交
        //设置题型
        String quetypename = String.format("(%s)", question.getQuetypename());
        TextView questionType = (TextView) root.findViewById(R.id.question_type);
        questionType.setText(quetypename);

        //设置题目

        int quetypeLength = question.getQuetypename().length();
        String blank = "";
        while (quetypeLength-- > 0) {
            blank = "&nbsp;&nbsp;&nbsp;&nbsp;" + blank;
        }
        blank = blank + "&nbsp;&nbsp;&nbsp;&nbsp;";

        TextView questionTitle = (TextView) root.findViewById(R.id.question_title);


        try {
            // A render failure is printed and swallowed, so the stem and options still get built.
            new PicTextRenderer(getActivity(), questionTitle, blank + question.getTitle(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Applies only to a standalone question (empty parentqid) with a non-empty stem; otherwise
        // lyt_stem keeps its layout visibility and stemLayout stays null.
        if (!TextUtils.isEmpty(question.getStem()) && TextUtils.isEmpty(question.getParentqid())) {
            stemLayout = (LinearLayout) root.findViewById(R.id.lyt_stem);// 题干视图
            stemLayout.setVisibility(View.VISIBLE);

            TextView tvstem = (TextView) root.findViewById(R.id.question_stem);
            try {
                new PicTextRenderer(getActivity(), tvstem, question.getStem(), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //设置选项
        optionRoot = (ViewGroup) root.findViewById(R.id.question_option_root);
        int optionCount = question.getOptionIDs().length;
        optionGroups = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        String userAnswer = question.getUseranswer();

        for (int index = 0; index < optionCount; index++) {
            View optionView = inflater.inflate(R.layout.sub_question_option, null);
            TextView tab = (TextView) optionView.findViewById(R.id.question_option_tab);
            TextView txt = (TextView) optionView.findViewById(R.id.question_option_txt);

            // The multiple-choice selector drawable gives the tab its own selected look.
            tab.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.multiple_question_option_selector));
            // Index 0 gives "A", index 1 gives "B".
            tab.setText(Html.fromHtml(String.valueOf(Character.toChars(65 + index))));

            //选项
            try {
                new PicTextRenderer(getActivity(), txt, question.getOption()[index], true);
            } catch (Exception e) {
                e.printStackTrace();
            }


            ViewGroup optionGroup = (ViewGroup) optionView.findViewById(R.id.question_option);
            //设置选项、答案，使其唯一性
            String optionID = question.getOptionIDs()[index];
            optionGroup.setTag(optionID);
            //回显用户选择的选项
            if (userAnswer!=null&&("," + userAnswer + ",").contains("," + optionID + ",")) {
                tab.setSelected(true);
                optionGroup.setSelected(true);
            }

            optionGroup.setOnClickListener(this);
            LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            childParams.leftMargin = DensityUtil.dip2px(getActivity(), 15.0F);
            childParams.rightMargin = DensityUtil.dip2px(getActivity(), 15.0F);
            childParams.topMargin = DensityUtil.dip2px(getActivity(), 20.0F);
            optionRoot.addView(optionView, childParams);
            optionGroups.add(optionGroup);
        }

        //设置解析
        updateExplainVisibility();
        // Submitting with nothing selected shows a toast and stores nothing.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                String answer = getSelectedAnswer();
                if (TextUtils.isEmpty(answer)) {
                    CustomToast.createToast(getActivity(), "答案不能为空，请先选择答案再提交！", Toast.LENGTH_SHORT).show();
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }

                // Stores the comma-joined IDs; this is the only place this class writes the user
                // answer.
                question.setUseranswer(answer);
                if (fromWhere == 0)
                    questionActivity.setChanged(true);
                updateExplainVisibility();
                if (fromWhere == 0)
                    questionActivity.onAnswerChanged();

                // Hidden after a submit; the next accepted tap shows it again.
                submitButton.setVisibility(View.GONE);
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each return path calls onClickEventExit to pair with this enter call.
        NBSEventTraceEngine.onClickEventEnter(v, this);
        // Once the analysis shows, taps change nothing, so the submitted answer stays fixed.
        if (isNeedShowAnalysis()) {
            Logger.debug("MultipleChoiceFragmentNew","isNeedShowAnalysis true 用户不可以作答！");
            NBSEventTraceEngine.onClickEventExit();
            return;
        }
        //点击之后选项样式
        submitButton.setVisibility(View.VISIBLE);
        ViewGroup optionGroup = (ViewGroup) v;
        // Flips the row and its first child together, so several rows can be selected at once.
        if (optionGroup.isSelected()) {
            optionGroup.setSelected(false);
            optionGroup.getChildAt(0).setSelected(false);
        } else {
            optionGroup.setSelected(true);
            optionGroup.getChildAt(0).setSelected(true);
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    //刷新界面
    @Override
    public void refreshContent() {
        // Toggles the analysis regardless of isNeedShowAnalysis: hidden becomes shown and
        // refreshed, shown becomes hidden.
        ensureExplainFragment();
        if (explainFragment.isHidden()) {
            getChildFragmentManager().beginTransaction().show(explainFragment).commitAllowingStateLoss();
            // Commits run asynchronously, so an analysis fragment whose add is still pending is
            // not refreshed.
            if (explainFragment.isAdded()) {
                explainFragment.refresh();
            }
        } else {
            getChildFragmentManager().beginTransaction().hide(explainFragment).commitAllowingStateLoss();
        }
    }


    private void ensureExplainFragment() {
        // Created once and then reused (a restored one included). The MainAct source has no
        // activity learnType, so "14" is passed.
        if (explainFragment == null)
            explainFragment = (AnalysisFragment) getChildFragmentManager().findFragmentById(R.id.lyt_explain);
        // A new analysis fragment gets the question and a learnType chosen by source.
        if (explainFragment == null) {
            Bundle args = new Bundle();
            args.putSerializable("question", question);
            if (fromWhere == 0) {
                args.putString("learnType", questionActivity.learnType);
            } else {
                args.putString("learnType", "14");
            }


            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            explainFragment = AnalysisFragment.newInstance(args, fromWhere);
            transaction.add(R.id.lyt_explain, explainFragment).commitAllowingStateLoss();

        } else if (!explainFragment.isAdded()) {
            getChildFragmentManager().beginTransaction().add(R.id.lyt_explain, explainFragment).commitAllowingStateLoss();
        }
    }

    //设置解析
    public void updateExplainVisibility() {
        ensureExplainFragment();
        if (isNeedShowAnalysis()) {
            getChildFragmentManager().beginTransaction().show(explainFragment).commitAllowingStateLoss();

            if (explainFragment.isAdded()) {
                explainFragment.refresh();
            }
        } else {
            getChildFragmentManager().beginTransaction().hide(explainFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Source 0: practice shows the analysis unless isRight is "0", exam hides it, analysis mode
     * shows it, other modes hide it. Other sources show it unless isRight is "0". isRight() must
     * not be null.
     */
    public boolean isNeedShowAnalysis() {

        boolean isNeedShow = true;
        if (fromWhere == 0) {
            if (questionActivity.studyMode == QuestionActNew.StudyMode.EnumStudyMode_Practice) {
                if (question.isRight().equals("0")) {
                    isNeedShow = false;
                }
            } else if (questionActivity.studyMode == QuestionActNew.StudyMode.EnumStudyMode_Exam) {
                isNeedShow = false;
            } else if (questionActivity.studyMode == QuestionActNew.StudyMode.EnumStudyMode_Analysis) {
                isNeedShow = true;
            } else {
                isNeedShow = false;
            }
        } else {
            if (question.isRight().equals("0")) {
                isNeedShow = false;
            }
        }
        return isNeedShow;
    }

    //获取用户选择的答案，以逗号分隔
    public String getSelectedAnswer() {
        boolean hasPrevious = false;
        StringBuffer stringBuilder = new StringBuffer();
        for (int index = 0; index < optionGroups.size(); index++) {
            if (optionGroups.get(index).isSelected()) {
                if (hasPrevious == true) {
                    if (!TextUtils.isEmpty(stringBuilder) && !stringBuilder.toString().endsWith(",")) {
                        stringBuilder.append(",");
                    }
                }

                stringBuilder.append(optionGroups.get(index).getTag());
                hasPrevious = true;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Forwards activity results to the child fragments and skips the null entries that
     * getFragments may contain.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment curFragment : fragments) {
                if (curFragment != null) {
                    curFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
}
