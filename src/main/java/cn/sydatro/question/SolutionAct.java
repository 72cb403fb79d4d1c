package cn.sydatro.question;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.domain.Question;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;

/**
 * 答案解析: the answer and the explanation of the current question (App.currentQuestion).
 */
public class SolutionAct extends BaseActivity {

	private TextView solutionText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_solution);
		((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitleText("答案解析");
		solutionText = (TextView) findViewById(R.id.solution_text);
	}

	/** Shows the answer and the explanation of the current question. */
	public void showSolution() {
		Question question = App.getInstance().currentQuestion;
		if (question == null) {
			showToast("暂无解析");
			return;
		}
		String explanation = question.getExplanation();
		solutionText.setText("正确答案：" + question.getAnswer() + "\n解析："
				+ (TextUtils.isEmpty(explanation) ? "暂无解析" : explanation));
		solutionText.setVisibility(View.VISIBLE);
	}
}
