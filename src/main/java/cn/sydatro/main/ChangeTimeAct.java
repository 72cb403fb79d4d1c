/*
 * Shows only a title bar titled 修改考试时间, through TitledPageAct's plain layout.
 */
package cn.sydatro.main;

/**
 * 修改考试时间
 */
public class ChangeTimeAct extends TitledPageAct {

	public ChangeTimeAct() {
		super("修改考试时间");
	}
}
