/*
 * Reuses the exam-type list with its own screen and row layouts, and opens SwitchExamAct for the
 * exam the user taps. The list, adapter and exam data are fields inherited from ExamTypeListAct.
 */
package cn.sydatro.course;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.sydatro.R;
import cn.sydatro.domain.Exam;
import cn.sydatro.pc.ExamTypeListAct;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class SwitchClassAct extends ExamTypeListAct {
	
	@Override
	protected void setupViews() {
		setContentView(R.layout.activity_switch_class);
		// The title bar menu button reports to this activity's click handler, which comes from the
		// parent class.
		findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.list_exam);
		adapter = new ExamTypeListAct.ExamListAdapter(context, R.layout.item_select_unit, examList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				// The adapter holds Exam objects, so the tapped item is cast directly.
				Exam exam = (Exam) parent.getItemAtPosition(position);
				openSwitchExamAct(exam);
				NBSEventTraceEngine.onItemClickExit();
			}
		});
	}
	
	private void openSwitchExamAct(Exam exam){
		Intent intent = new Intent(context, SwitchExamAct.class);
		intent.putExtra("exam", exam);
		startActivityForResult(intent, 0);
	}
	
}
