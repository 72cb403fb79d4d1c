/*
 * Shows the analysis of one QuestionNew taken from the fragment arguments. onCreate reads the
 * question and learnType, and onCreateView finds the views and wires the video row. refresh then
 * fills every view from the question. Because the question object is read again on each call, a
 * host can call refresh after the user's answer changes. Option ids become letters by their
 * position, and blank or "null" text hides the knowledge line, the statistics line and the video
 * row.
 */
package cn.sydatro.questionnew;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sydatro.R;
import cn.sydatro.domain.QuestionNew;
import cn.sydatro.pic.PicTextRenderer;
import cn.sydatro.question.ViewVideoAct1;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * The analysis under a question: right or wrong, the answer and the user's answer (as option
 * letters), the explanation, the knowledge points, the answer statistics and, when the question
 * has one, its video.
 */
public class AnalysisFragment extends Fragment
{
    private QuestionNew question;
    private String learnType;

    private TextView resultView;
    private TextView answerView;
    private TextView explanationView;
    private TextView knowledgeView;
    private TextView statisticsView;
    private TextView videoView;

    /**
     * @param args      "question" (QuestionNew) and "learnType"
     * @param fromWhere 0 inside QuestionActNew, else another host
     */
    public static AnalysisFragment newInstance(Bundle args, int fromWhere)
    {
        AnalysisFragment fragment = new AnalysisFragment();
        // The bundle passed in is changed in place: "fromwhere" is added to it before it becomes
        // the arguments.
        args.putInt("fromwhere", fromWhere);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values are read once. The question must be stored as a Serializable under
        // "question".
        question = (QuestionNew) getArguments().getSerializable("question");
        learnType = getArguments().getString("learnType");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_analysis, container, false);
        resultView = (TextView) rootView.findViewById(R.id.analysis_result);
        answerView = (TextView) rootView.findViewById(R.id.analysis_answer);
        explanationView = (TextView) rootView.findViewById(R.id.analysis_explanation);
        knowledgeView = (TextView) rootView.findViewById(R.id.analysis_knowledge);
        statisticsView = (TextView) rootView.findViewById(R.id.analysis_statistics);
        videoView = (TextView) rootView.findViewById(R.id.analysis_video);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // The video page is opened with this fragment's learnType and a fixed title.
                Intent intent = new Intent(getActivity(), ViewVideoAct1.class);
                intent.putExtra("title", "视频解析");
                intent.putExtra("LearnType", learnType);
                startActivity(intent);
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        // Filled now that the views exist; a call to refresh before this point returns early.
        refresh();
        return rootView;
    }

    /** Shows the question's current state (the user's answer may have changed). */
    public void refresh()
    {
        // resultView is null until onCreateView, so an early call does nothing instead of failing.
        if (resultView == null || question == null)
        {
            return;
        }
        String isRight = question.isRight();
        // isRight "1" means right, "2" means wrong, and anything else, null included, means
        // unanswered; each case has its own text colour.
        if ("1".equals(isRight))
        {
            resultView.setText("回答正确");
            resultView.setTextColor(Color.parseColor("#2DB35C"));
        }
        else if ("2".equals(isRight))
        {
            resultView.setText("回答错误");
            resultView.setTextColor(Color.parseColor("#E5412D"));
        }
        else
        {
            resultView.setText("未作答");
            resultView.setTextColor(Color.parseColor("#737373"));
        }
        // An empty letter string means there is no answer, shown as 未作答.
        String userAnswer = toLetters(question.getUseranswer());
        answerView.setText("正确答案：" + toLetters(question.getAnswer())
                + "    您的答案：" + (TextUtils.isEmpty(userAnswer) ? "未作答" : userAnswer));

        String explanation = question.getExplanation();
        if (isBlank(explanation))
        {
            explanationView.setText("解析：暂无解析");
        }
        else
        {
            try
            {
                // The label goes through the renderer together with the explanation. If rendering
                // throws, the same text is set as plain text.
                new PicTextRenderer(getActivity(), explanationView, "解析：" + explanation, false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                explanationView.setText("解析：" + explanation);
            }
        }
        showLine(knowledgeView, "考点：", question.getZhishidian());
        // The statistics line has no label, so its text is shown exactly as given.
        showLine(statisticsView, "", question.getStatistics());
        videoView.setVisibility(isBlank(question.getVideocode()) ? View.GONE : View.VISIBLE);
    }

    private static void showLine(TextView view, String label, String text)
    {
        if (isBlank(text))
        {
            view.setVisibility(View.GONE);
        }
        else
        {
            view.setVisibility(View.VISIBLE);
            view.setText(label + text);
        }
    }

    private static boolean isBlank(String text)
    {
        // The literal "null" counts as blank, as do null and empty strings.
        return TextUtils.isEmpty(text) || "null".equals(text);
    }

    /** Option ids as the letters the options are shown with (the first option is A). */
    private String toLetters(String ids)
    {
        if (TextUtils.isEmpty(ids))
        {
            return "";
        }
        // Called only for non-empty ids, since the check above returns "" first.
        String[] optionIDs = question.getOptionIDs();
        StringBuilder letters = new StringBuilder();
        for (String id : ids.split(","))
        {
            String letter = id.trim();
            // When optionIDs is null, every id passes through unchanged.
            for (int i = 0; optionIDs != null && i < optionIDs.length; i++)
            {
                // Example: options [7, 9, 4] and ids "9,4" give "B,C".
                if (TextUtils.equals(optionIDs[i], letter))
                {
                    letter = String.valueOf(Character.toChars(65 + i));
                    break;
                }
            }
            // Empty items, as in "9,,4", are dropped rather than adding a stray comma.
            if (letter.length() > 0)
            {
                if (letters.length() > 0)
                {
                    letters.append(",");
                }
                letters.append(letter);
            }
        }
        return letters.toString();
    }
}
