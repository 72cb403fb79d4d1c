/*
 * Shows a fill-in question, relying on SingleChoiceFragment for the analysis. newInstance copies
 * the arguments of a single choice page. onCreate reads the question and, inside QuestionActNew
 * (fromWhere 0), keeps the host activity. onCreateView renders the title and stem and restores any
 * earlier answer. A submit click stores the trimmed text as the user's answer, tells the host and
 * calls updateExplanationVisibility, which locks the field and hides the button once
 * shouldShowExplanation holds.
 */
package cn.sydatro.questionnew;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.sydatro.R;
import cn.sydatro.domain.QuestionNew;
import cn.sydatro.pic.PicTextRenderer;
import cn.sydatro.view.CustomToast;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * 试题展示 类型 填空题: the answer is typed in and handed in with the submit button; the analysis
 * then follows the same rules as for the single choice questions, whose page this one extends.
 */
public class FillBlankFragment extends SingleChoiceFragment
{
    /**
     * Its own reference to the question from the arguments; setUseranswer writes into this object.
     */
    private QuestionNew question;
    private int fromWhere;
    /**
     * Set only when fromWhere is 0, and every use is behind the same check.
     */
    private QuestionActNew activity;

    private EditText answerEdit;
    private View submitButton;

    public static FillBlankFragment newInstance(QuestionNew question, int fromWhere)
    {
        FillBlankFragment fragment = new FillBlankFragment();
        // The same arguments as a single choice page.
        fragment.setArguments(SingleChoiceFragment.newInstance(question, fromWhere).getArguments());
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
            // The stem shows only for a question without a parent id; a question with a parentqid
            // gets no stem block here.
            if (!TextUtils.isEmpty(question.getStem()) && TextUtils.isEmpty(question.getParentqid()))
            {
                rootView.findViewById(R.id.lyt_stem).setVisibility(View.VISIBLE);
                new PicTextRenderer(getActivity(), (TextView) rootView.findViewById(R.id.question_stem), question.getStem(), false);
            }
        }
        catch (Exception e)
        {
            // A rendering failure is only logged: the title or stem may stay empty, but the page
            // is still built.
            e.printStackTrace();
        }
        answerEdit = (EditText) rootView.findViewById(R.id.fill_blank_answer);
        // Any earlier answer is put back into the field.
        answerEdit.setText(question.getUseranswer());
        submitButton = rootView.findViewById(R.id.fill_blank_submit);
        submitButton.setOnClickListener(this);
        // Runs last, after answerEdit and submitButton are set, because the override uses both.
        updateExplanationVisibility();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        // Clicks after the explanation is shown do nothing.
        if (!shouldShowExplanation())
        {
            // Trimmed first, so an answer of only spaces counts as empty.
            String answer = answerEdit.getText().toString().trim();
            if (TextUtils.isEmpty(answer))
            {
                CustomToast.createToast(getActivity(), "答案不能为空，请先填写答案再提交！", Toast.LENGTH_SHORT).show();
            }
            else
            {
                question.setUseranswer(answer);
                // setChanged runs before the redraw and onAnswerChanged after it, both only inside
                // QuestionActNew.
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
    public void updateExplanationVisibility()
    {
        // The parent's rules decide the analysis first; this override then adds the lock on the
        // input.
        super.updateExplanationVisibility();
        // Once answered (or only looked at), the answer can no longer be changed.
        boolean show = shouldShowExplanation();
        answerEdit.setEnabled(!show);
        submitButton.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
