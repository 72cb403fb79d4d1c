/*
 * Shows a judgement question: a "(type)" label, a padded title and one lettered row per option ID,
 * with the stored user answer restored. Tapping a row makes it the only selected one and writes
 * its option ID into the question, but only while the analysis is hidden. A child AnalysisFragment
 * in R.id.lyt_explain holds the analysis: ensureExplainFragment creates or re-adds it, and
 * updateExplainVisibility shows or hides it according to isNeedShowAnalysis. fromWhere, read in
 * onCreate, sets which host reference is filled. Only the QuestionActNew source (0) gets change
 * notifications and the activity's study mode and learnType.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sydatro.R;
import cn.sydatro.domain.QuestionNew;
import cn.sydatro.main.MainAct;
import cn.sydatro.pic.PicTextRenderer;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import loader.DensityUtil;
import loader.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 判断题
 */
public class JudgementFragment extends BaseQuestionFragment implements View.OnClickListener {

    private ViewGroup optionRoot;
    /**
     * One clickable row per option, in the same order as getOptionIDs; each row's tag holds its
     * option ID.
     */
    private ArrayList<ViewGroup> optionGroups;
    /**
     * Null until ensureExplainFragment finds or creates it.
     */
    private AnalysisFragment explainFragment;

    private QuestionNew question;
    /**
     * Set only when fromWhere is 0 and null otherwise, so every use sits behind a fromWhere == 0
     * check.
     */
    private QuestionActNew questionActivity;
    private QuestionFragment parentFragment;

    //来源：0 为 QuestionActNew，其他为 MainAct
    private int fromWhere;

    private MainAct mainActivity;

    public JudgementFragment() {

    }

    /**
     * @param fromwhere 来源：0 为 QuestionActNew，其他为 MainAct
     */
    public static JudgementFragment newInstance(QuestionNew question, int fromwhere) {
        // Question and source go into the arguments, which the fragment manager keeps when it
        // recreates the fragment.
        JudgementFragment fragment = new JudgementFragment();
        Bundle args = new Bundle();
        args.putSerializable("question", question);
        args.putInt("fromwhere", fromwhere);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs creation through newInstance: without arguments getArguments() is null and this
        // line throws.
        question = (QuestionNew) getArguments().getSerializable("question");
        fromWhere = getArguments().getInt("fromwhere");
        // The casts expect a QuestionActNew host for source 0 and a MainAct host for any other
        // value; a different host fails the cast.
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
        View view = inflater.inflate(R.layout.fragment_judgement_question, null);
        setupViews(view);
        return view;
    }

    //设置界面
    private void setupViews(View root) {
        //设置题型
        String quetypename = String.format("(%s)", question.getQuetypename());
        TextView questionType = (TextView) root.findViewById(R.id.question_type);
        questionType.setText(quetypename);

        // Pads the title with four &nbsp; per character of the type name, plus four more. For
        // example, a 3-character name gives 16. This keeps the title's first line clear of the
        // "(type)" label in its own view.
        int quetypeLength = question.getQuetypename().length();
        String blank = "";
        while (quetypeLength-- > 0) {
            blank = "&nbsp;&nbsp;&nbsp;&nbsp;" + blank;
        }
        blank = blank + "&nbsp;&nbsp;&nbsp;&nbsp;";

        //设置题目
        TextView questionTitle = (TextView) root.findViewById(R.id.question_title);


        try {
            // A render failure is printed and swallowed, so the option rows are still built.
            new PicTextRenderer(getActivity(), questionTitle, blank + question.getTitle(), false);
        } catch (Exception e) {
            e.printStackTrace();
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

            // Letters run from 'A' (index 0) to 'B' (index 1) and onward.
            tab.setText(Html.fromHtml(String.valueOf(Character.toChars(65 + index))));


            try {
                new PicTextRenderer(getActivity(), txt, question.getOption()[index], true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ViewGroup optionGroup = (ViewGroup) optionView.findViewById(R.id.question_option);
            //设置选项、答案，使其唯一性
            String optionID = question.getOptionIDs()[index];
            // saveUserAnswer reads this tag back as the answer.
            optionGroup.setTag(optionID);
            //回显用户选择的选项
            if (TextUtils.equals(userAnswer, optionID)) tab.setSelected(true);

            optionGroup.setOnClickListener(this);
            LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Each row gets 15dp side margins and a 20dp top margin, converted to pixels.
            childParams.leftMargin = DensityUtil.dip2px(getActivity(), 15.0F);
            childParams.rightMargin = DensityUtil.dip2px(getActivity(), 15.0F);
            childParams.topMargin = DensityUtil.dip2px(getActivity(), 20.0F);
            optionRoot.addView(optionView, childParams);
            optionGroups.add(optionGroup);
        }

        //设置解析
        updateExplainVisibility();
    }

    @Override
    public void onClick(View v) {
        // Every return path must call onClickEventExit to pair with this enter call.
        NBSEventTraceEngine.onClickEventEnter(v, this);
        // Answering is locked once the analysis shows, such as in analysis mode or in practice
        // after isRight becomes something other than "0".
        if (isNeedShowAnalysis()) {
            Logger.debug("JudgementFragmentNew","isNeedShowAnalysis true 用户不可以作答！");
            NBSEventTraceEngine.onClickEventExit();
            return;
        }
        //点击之后选项样式
        clearSelection();
        ViewGroup optionGroup = (ViewGroup) v;
        optionGroup.setSelected(true);
        // The row's first child is styled together with the row.
        optionGroup.getChildAt(0).setSelected(true);


        // Runs after the selection change so that it stores the clicked row's option ID.
        saveUserAnswer();

        if (fromWhere == 0)
            questionActivity.setChanged(true);

        //设置解析
        updateExplainVisibility();

        // The activity hears about the answer only after the analysis visibility has been
        // re-evaluated.
        if (fromWhere == 0)
            questionActivity.onAnswerChanged();
        NBSEventTraceEngine.onClickEventExit();
    }


    //刷新界面
    @Override
    public void refreshContent() {
        // Toggles the analysis: hidden becomes shown and refreshed, shown becomes hidden, whatever
        // isNeedShowAnalysis returns.
        ensureExplainFragment();
        if (explainFragment.isHidden()) {
            getChildFragmentManager().beginTransaction().show(explainFragment).commitAllowingStateLoss();
            // Fragment transactions commit asynchronously, so a fragment whose add is still
            // pending is not refreshed here.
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
        // A new analysis fragment receives the question and a learnType that depends on the
        // source.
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
     * shows it, and any other mode hides it. Other sources show it unless isRight is "0".
     * isRight() must not be null, because equals is called on it.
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

    //重置选择
    private void clearSelection() {
        // Resets each row and its first child, mirroring what onClick sets.
        for (ViewGroup optionGroup : optionGroups) {
            optionGroup.setSelected(false);
            optionGroup.getChildAt(0).setSelected(false);
        }
    }

    //记录用户选择
    private void saveUserAnswer() {
        // Returns the first selected row's option ID, or "" when no row is selected.
        String answer = "";
        for (int index = 0; index < optionGroups.size(); index++) {
            if (optionGroups.get(index).isSelected()) {
                answer = (String) optionGroups.get(index).getTag();
                break;
            }
        }

        question.setUseranswer(answer);
    }

    /**
     * Passes activity results on to the child fragments, such as the analysis fragment. Null list
     * entries are skipped because the support library's getFragments can contain them.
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
