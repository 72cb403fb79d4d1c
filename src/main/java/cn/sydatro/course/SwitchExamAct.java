/*
 * Reuses the exam selection screen but always inflates its own layout, whatever ID it is given.
 */
package cn.sydatro.course;

import cn.sydatro.R;

public class SwitchExamAct extends SelectExamAct {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.activity_switch_exam);
	}
	
}
