/*
 * Shows only a title bar titled 推荐返利, through TitledPageAct's plain layout.
 */
package cn.sydatro.main;

/**
 * 推荐返利
 */
public class RecommendedRebate extends TitledPageAct {

	public RecommendedRebate() {
		super("推荐返利");
	}
}
