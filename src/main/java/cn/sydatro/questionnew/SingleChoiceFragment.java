/*
 * Renders a single-choice question from the QuestionNew stored in its arguments: a type label, the
 * title, the stem for a question without a parent qid, and one lettered row per option ID.
 * fromWhere picks the host. A value of 0 means a QuestionActNew with a QuestionFragment parent;
 * its study mode decides when the explanation shows, and it is told of answer changes. Any other
 * value means MainAct. A tap selects one option, stores its ID as the user answer and rechecks the
 * explanation, whose AnalysisFragment child is created once and afterwards only shown or hidden.
 * While the explanation shows, taps are ignored.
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
 * 试题展示 类型 Single选择题
 * */
public class SingleChoiceFragment extends BaseQuestionFragment implements View.OnClickListener
{
    private ViewGroup optionRoot;
    private LinearLayout stemLayout;

    private QuestionNew question;
    private QuestionFragment questionFragment;

    /**
     * Parallel to the option IDs: entry i is the clickable row lettered A + i and tagged with that
     * ID.
     */
    private ArrayList<ViewGroup> optionGroups;
    /**
     * Reassigned for every option, so after rendering it points at the last row's letter.
     */
    private TextView optionTabView;

    private AnalysisFragment explainFragment;

    /**
     * Only one of activity and mainActivity is set, chosen by fromWhere in onCreate.
     */
    private QuestionActNew activity;
    private MainAct mainActivity;
    private int fromWhere;

    /**
     * QuestionFragment passes 0; any other value makes onCreate treat the host as MainAct.
     */
    public static SingleChoiceFragment newInstance(QuestionNew question,int fromWhere)
    {
        SingleChoiceFragment singleChoiceFragment = new SingleChoiceFragment();
        Bundle args = new Bundle();
        args.putSerializable("question",question);
        args.putInt("fromwhere",fromWhere);
        singleChoiceFragment.setArguments(args);

        return singleChoiceFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        question = (QuestionNew) getArguments().getSerializable("question");
        fromWhere = getArguments().getInt("fromwhere");
        if (fromWhere == 0)
        {
            activity = (QuestionActNew) getActivity();
            questionFragment = (QuestionFragment) getParentFragment();
        }
        else
        {
            mainActivity = (MainAct) getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_single_choice_question,null);
        renderQuestion(rootView);
        return rootView;
    }

    private void renderQuestion(View rootView)
    {
        String quetypename = String.format("(%s)",question.getQuetypename());
        ((TextView)rootView.findViewById(R.id.question_type)).setText(quetypename);

        // 标题前按题型名长度留出空白
        int count = question.getQuetypename().length();
        String blank = "";
        // A type name of 3 characters gives 3 × 4 + 4 = 16 &nbsp; entities before the title.
        while(count-- > 0)
        {
            blank = "&nbsp;&nbsp;&nbsp;&nbsp;" + blank;
        }
        blank = blank + "&nbsp;&nbsp;&nbsp;&nbsp;";
        TextView titleTextView = (TextView) rootView.findViewById(R.id.question_title);
        // A rendering error is printed and skipped, so the rest of the question still builds.
        try
        {
            new PicTextRenderer(getActivity(),titleTextView,blank+question.getTitle(),false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Shown only for a question with no parent qid; a sub-question's stem stays hidden here.
        if (!TextUtils.isEmpty(question.getStem()) && TextUtils.isEmpty(question.getParentqid())) //题目的短文
        {
            stemLayout = (LinearLayout) rootView.findViewById(R.id.lyt_stem);
            stemLayout.setVisibility(View.VISIBLE);

            try
            {
                new PicTextRenderer(getActivity(),(TextView) rootView.findViewById(R.id.question_stem),question.getStem(),false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        optionRoot = (ViewGroup) rootView.findViewById(R.id.question_option_root);

        // Rows follow the option IDs, and getOption() is read with the same i, so it needs at
        // least as many entries.
        int optionCount = question.getOptionIDs().length;
        optionGroups = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        String useranswer = question.getUseranswer();
        for (int i = 0; i < optionCount; i++)
        {
            View optionLayout = inflater.inflate(R.layout.sub_question_option,null);
            TextView optionTextView = ((TextView)optionLayout.findViewById(R.id.question_option_txt));
            optionTabView = ((TextView)optionLayout.findViewById(R.id.question_option_tab));
            // 65 + i is the character code of 'A' shifted by i, so the third option (i = 2) is
            // lettered C.
            optionTabView.setText(Html.fromHtml(String.valueOf(Character.toChars(65 + i))));

            try
            {
                new PicTextRenderer(getActivity(),optionTextView,question.getOption()[i],true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            ViewGroup optionGroup = (ViewGroup)optionLayout.findViewById(R.id.question_option);
            String id = question.getOptionIDs()[i];
            optionGroup.setTag(id);
            // A stored answer marks only the letter tab; the row's own selected state, which
            // saveUserAnswer reads, is set only by a tap.
            boolean selected = TextUtils.equals(useranswer, id);
            if (selected)
            {
                optionTabView.setSelected(true);
            }
            optionGroup.setOnClickListener(this);

            LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            childParams.leftMargin = DensityUtil.dip2px(getActivity(), 15.0F);
            childParams.rightMargin = DensityUtil.dip2px(getActivity(), 15.0F);
            childParams.topMargin = DensityUtil.dip2px(getActivity(), 20.0F);
            optionRoot.addView(optionLayout, childParams);
            optionGroups.add(optionGroup);
        }
        // Decides right away whether the explanation shows, e.g. a page in analysis mode opens
        // with it visible.
        updateExplanationVisibility();
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        // A showing explanation locks the answer, so the tap is dropped.
        if (shouldShowExplanation())
        {
            Logger.debug("SingleChoiceFragmentNew","isNeedShowAnalysis true 用户不可以作答！");
            NBSEventTraceEngine.onClickEventExit();
            return;
        }
        // Clearing first keeps at most one row selected.
        clearSelection();
        ViewGroup parent = (ViewGroup) v;
        parent.setSelected(true);
        // The row and its first child are marked together, the same pair clearSelection resets.
        parent.getChildAt(0).setSelected(true);

        saveUserAnswer();

        // setChanged runs before the explanation check and onAnswerChanged, so the activity's
        // changed flag is already set when it is told of the answer.
        if (fromWhere == 0)
        {
            activity.setChanged(true);
        }
        updateExplanationVisibility();
        if (fromWhere == 0)
        {
            activity.onAnswerChanged();
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    @Override
    public void refreshContent()
    {
        // Toggles the explanation whatever the study mode, unlike updateExplanationVisibility,
        // which follows shouldShowExplanation.
        ensureExplainFragment();
        if (explainFragment.isHidden())
        {
            getChildFragmentManager().beginTransaction().show(explainFragment).commitAllowingStateLoss();
            // Commits run later, so an explanation that ensureExplainFragment added in this same
            // call is not added yet and skips refresh.
            if (explainFragment.isAdded())
            {
                explainFragment.refresh();
            }
        }
        else
        {
            getChildFragmentManager().beginTransaction().hide(explainFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Takes up the explanation restored with this fragment, else creates and adds it on first use,
     * or re-adds the existing instance if it is not added. It never creates a second one.
     */
    private void ensureExplainFragment()
    {
        if (explainFragment == null)
        {
            explainFragment = (AnalysisFragment) getChildFragmentManager().findFragmentById(R.id.lyt_explain);
        }
        if (explainFragment == null)
        {
            Bundle args = new Bundle();
            args.putSerializable("question",question);
            // The explanation gets this question and the host's learn type; outside QuestionActNew
            // the fixed value "14" is passed.
            if (fromWhere == 0)
            {
                args.putString("learnType", activity.learnType);
            }
            else
            {
                args.putString("learnType", "14");
            }
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            explainFragment = AnalysisFragment.newInstance(args,fromWhere);
            transaction.add(R.id.lyt_explain,explainFragment).commitAllowingStateLoss();
        }
        else if (!explainFragment.isAdded())
        {
            getChildFragmentManager().beginTransaction().add(R.id.lyt_explain,explainFragment).commitAllowingStateLoss();
        }
    }

    public void updateExplanationVisibility()
    {
        ensureExplainFragment();
        if (shouldShowExplanation())
        {
            getChildFragmentManager().beginTransaction().show(explainFragment).commitAllowingStateLoss();
            if (explainFragment.isAdded())
            {
                explainFragment.refresh();
            }
        }
        else
        {
            getChildFragmentManager().beginTransaction().hide(explainFragment).commitAllowingStateLoss();
        }
    }

    /**
     * In practice mode, a question whose isRight() is "0" gives false, so taps are accepted, and
     * any other value gives true. Exam mode always gives false, analysis mode always true, any
     * other mode false. Outside QuestionActNew only isRight() decides.
     */
    public boolean shouldShowExplanation()
    {
        boolean needShow = true;
        if (fromWhere == 0)
        {
            if (activity.studyMode == QuestionActNew.StudyMode.EnumStudyMode_Practice)
            {
                if (question.isRight().equals("0"))
                {
                    needShow = false;
                }
            }
            else if (activity.studyMode == QuestionActNew.StudyMode.EnumStudyMode_Exam)
            {
                needShow = false;
            }
            else if (activity.studyMode != QuestionActNew.StudyMode.EnumStudyMode_Analysis)
            {
                needShow = false;
            }
        }
        else
        {
            if (question.isRight().equals("0"))
            {
                needShow = false;
            }
        }
        return needShow;
    }

    private void clearSelection()
    {
        for (ViewGroup viewGroup : optionGroups)
        {
            viewGroup.setSelected(false);
            viewGroup.getChildAt(0).setSelected(false);
        }
    }

    private void saveUserAnswer()
    {
        // Empty when no row is selected; otherwise the ID of the first selected row.
        String answer = "";
        for (int i = 0; i < optionGroups.size(); i++)
        {
            if (optionGroups.get(i).isSelected())
            {
                answer = (String) optionGroups.get(i).getTag();
                break;
            }
        }
        question.setUseranswer(answer);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands results on to each non-null child, which includes the explanation fragment once it
        // is added.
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
}
