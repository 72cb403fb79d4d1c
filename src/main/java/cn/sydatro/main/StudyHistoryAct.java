/*
 * Shows only a title bar titled 学习记录, through TitledPageAct's plain layout.
 */
package cn.sydatro.main;

/**
 * 学习记录
 */
public class StudyHistoryAct extends TitledPageAct {

	public StudyHistoryAct() {
		super("学习记录");
	}
}
