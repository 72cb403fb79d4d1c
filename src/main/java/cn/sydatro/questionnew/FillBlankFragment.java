package cn.sydatro.questionnew;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.sydatro.R;
import cn.sydatro.domain.QuestionNew;
import cn.sydatro.pic.PicTextRenderer;
import cn.sydatro.view.CustomToast;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * 试题展示 类型 填空题: the answer is typed in and handed in with the submit button; the analysis
 * then follows the same rules as for the choice questions.
 */
public class FillBlankFragment extends BaseQuestionFragment implements View.OnClickListener
{
    private QuestionNew question;
    private int fromWhere;
    private QuestionActNew activity;

    private EditText answerEdit;
    private View submitButton;
    private AnalysisFragment explainFragment;

    public static FillBlankFragment newInstance(QuestionNew question, int fromWhere)
    {
        FillBlankFragment fragment = new FillBlankFragment();
        Bundle args = new Bundle();
        args.putSerializable("question", question);
        args.putInt("fromwhere", fromWhere);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        question = (QuestionNew) getArguments().getSerializable("question");
        fromWhere = getArguments().getInt("fromwhere");
        if (fromWhere == 0)
        {
            activity = (QuestionActNew) getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fill_blank_question, null);
        ((TextView) rootView.findViewById(R.id.question_type)).setText(String.format("(%s)", question.getQuetypename()));
        try
        {
            new PicTextRenderer(getActivity(), (TextView) rootView.findViewById(R.id.question_title), question.getTitle(), false);
            if (!TextUtils.isEmpty(question.getStem()) && TextUtils.isEmpty(question.getParentqid()))
            {
                rootView.findViewById(R.id.lyt_stem).setVisibility(View.VISIBLE);
                new PicTextRenderer(getActivity(), (TextView) rootView.findViewById(R.id.question_stem), question.getStem(), false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        answerEdit = (EditText) rootView.findViewById(R.id.fill_blank_answer);
        answerEdit.setText(question.getUseranswer());
        submitButton = rootView.findViewById(R.id.fill_blank_submit);
        submitButton.setOnClickListener(this);
        updateExplanationVisibility();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        if (!isNeedShowAnalysis())
        {
            String answer = answerEdit.getText().toString().trim();
            if (TextUtils.isEmpty(answer))
            {
                CustomToast.createToast(getActivity(), "答案不能为空，请先填写答案再提交！", 0).show();
            }
            else
            {
                question.setUseranswer(answer);
                if (fromWhere == 0)
                {
                    activity.setChanged(true);
                }
                updateExplanationVisibility();
                if (fromWhere == 0)
                {
                    activity.onAnswerChanged();
                }
            }
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    @Override
    public void refreshContent()
    {
        ensureExplainFragment();
        if (explainFragment.isHidden())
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

    private void ensureExplainFragment()
    {
        if (explainFragment == null)
        {
            Bundle args = new Bundle();
            args.putSerializable("question", question);
            args.putString("learnType", fromWhere == 0 ? activity.learnType : "14");
            explainFragment = AnalysisFragment.newInstance(args, fromWhere);
            getChildFragmentManager().beginTransaction().add(R.id.lyt_explain, explainFragment).commitAllowingStateLoss();
        }
    }

    private void updateExplanationVisibility()
    {
        ensureExplainFragment();
        boolean show = isNeedShowAnalysis();
        // Once answered (or only looked at), the answer can no longer be changed.
        answerEdit.setEnabled(!show);
        submitButton.setVisibility(show ? View.GONE : View.VISIBLE);
        if (show)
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

    /** As for the choice questions: practice shows it once answered, exam never, analysis always. */
    private boolean isNeedShowAnalysis()
    {
        if (fromWhere == 0)
        {
            if (activity.studyMode == QuestionActNew.StudyMode.EnumStudyMode_Practice)
            {
                return !"0".equals(question.isRight());
            }
            return activity.studyMode == QuestionActNew.StudyMode.EnumStudyMode_Analysis;
        }
        return !"0".equals(question.isRight());
    }
}
