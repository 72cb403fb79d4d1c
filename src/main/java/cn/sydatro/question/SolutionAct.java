/*
 * Shows the 答案解析 page and, when showSolution is called, fills its text view from
 * App.getInstance().currentQuestion. The view is looked up in onCreate, so showSolution must not
 * run before that.
 */
package cn.sydatro.question;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.domain.Question;
import cn.sydatro.main.TitledPageAct;

/**
 * 答案解析: the answer and the explanation of the current question (App.currentQuestion).
 */
public class SolutionAct extends TitledPageAct {

	private TextView solutionText;

	public SolutionAct() {
		super(R.layout.act_solution, "答案解析");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		solutionText = (TextView) findViewById(R.id.solution_text);
	}

	/** Shows the answer and the explanation of the current question. */
	public void showSolution() {
		Question question = App.getInstance().currentQuestion;
		// Without a current question only a toast appears, and the text is left as it was.
		if (question == null) {
			showToast("暂无解析");
			return;
		}
		String explanation = question.getExplanation();
		// The answer is shown as stored, with no conversion to option letters; an empty
		// explanation reads 暂无解析.
		solutionText.setText("正确答案：" + question.getAnswer() + "\n解析："
				+ (TextUtils.isEmpty(explanation) ? "暂无解析" : explanation));
		solutionText.setVisibility(View.VISIBLE);
	}
}
