/*
 * Screen that only supplies the title 我的订单 to TitledPageAct.
 */
package cn.sydatro.pc;

import cn.sydatro.main.TitledPageAct;

/**
 * 我的订单 (my orders)
 */
public class MyOrderAct extends TitledPageAct {

	public MyOrderAct() {
		super("我的订单");
	}
}
