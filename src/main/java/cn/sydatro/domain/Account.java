/*
 * Holds the signed-in user's session and profile as read from the login answer, plus the balance,
 * gold, counts and course lists that later requests set. Most members are plain accessors. The two
 * course lists are the only members with behaviour: each getter replaces a null list with a new
 * empty one and keeps it, so callers always get a list they can add to. The lists returned are the
 * account's own lists, not copies.
 */
package cn.sydatro.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user: the login answer (applogin.ashx, read by Gson) plus what later requests add
 * (balance, personal-centre counts, available and expired courses).
 */
public class Account implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uid;
	/**
	 * Has no setter, and neither do uid, username or icon, so their values come only from the
	 * object as it was read.
	 */
	private String sessionid;
	private String username;
	private String nickname;
	private String icon;
	private String email;
	private String qq;
	private String tel;
	private String linkman;
	private String address;
	private String idcard;
	private double balance;
	private int bkgold;
	private String examination;
	private int coursecount;
	private String noticecount;
	private String ordercount;
	private String rebatecount;
	/**
	 * Both lists start empty, but their setters accept null, so the getters below guard against
	 * it.
	 */
	private List<Course> availableCourses = new ArrayList<Course>();
	private List<Course> unAvailableCourses = new ArrayList<Course>();

	public String getUid() {
		return uid;
	}

	public String getSessionid() {
		return sessionid;
	}

	public String getUsername() {
		return username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getIcon() {
		return icon;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getLinkman() {
		return linkman;
	}

	public void setLinkman(String linkman) {
		this.linkman = linkman;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIdCard() {
		return idcard;
	}

	public void setIdCard(String idCard) {
		this.idcard = idCard;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public int getBkgold() {
		return bkgold;
	}

	public void setBkgold(int bkgold) {
		this.bkgold = bkgold;
	}

	public void setExamination(String examination) {
		this.examination = examination;
	}

	public void setCoursecount(int coursecount) {
		this.coursecount = coursecount;
	}

	public void setNoticecount(String noticecount) {
		this.noticecount = noticecount;
	}

	public void setOrdercount(String ordercount) {
		this.ordercount = ordercount;
	}

	public void setRebatecount(String rebatecount) {
		this.rebatecount = rebatecount;
	}

	/** The courses the user has bought and may still study. */
	public List<Course> getAvailableCourses() {
		// A null left by setAvailableCourses(null) is replaced by a stored empty list, so later
		// calls return the same instance and additions to it persist.
		if (availableCourses == null) {
			availableCourses = new ArrayList<Course>();
		}
		return availableCourses;
	}

	/**
	 * Stores the caller's list itself, so later changes the caller makes to that list show here
	 * too.
	 */
	public void setAvailableCourses(List<Course> availableCourses) {
		this.availableCourses = availableCourses;
	}

	/** The courses the user bought whose study time has run out. */
	public List<Course> getUnAvailableCourses() {
		if (unAvailableCourses == null) {
			unAvailableCourses = new ArrayList<Course>();
		}
		return unAvailableCourses;
	}

	public void setUnAvailableCourses(List<Course> unAvailableCourses) {
		this.unAvailableCourses = unAvailableCourses;
	}
}
