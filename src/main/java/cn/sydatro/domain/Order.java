/*
 * Holds one order's state, hint, total, amount due, coupon amount, gold coins used and the courses
 * it buys. Values are only set here; the course list is the only thing read back.
 */
package cn.sydatro.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * An order: its state and hint, its prices, the gold coins spent on it and the courses it buys.
 */
public class Order {

	private int state;
	private String hint;
	private double totalprice;
	private double amountdue;
	private double couponprice;
	private int bkgold;
	/**
	 * Starts empty and has no setter, so courses are added through the list that getCourselist
	 * returns.
	 */
	private List<Course> courselist = new ArrayList<Course>();

	public void setState(int state) {
		this.state = state;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public void setTotalprice(double totalprice) {
		this.totalprice = totalprice;
	}

	public void setAmountdue(double amountdue) {
		this.amountdue = amountdue;
	}

	public void setCouponprice(double couponprice) {
		this.couponprice = couponprice;
	}

	public void setBkgold(int bkgold) {
		this.bkgold = bkgold;
	}

	public List<Course> getCourselist() {
		return courselist;
	}
}
