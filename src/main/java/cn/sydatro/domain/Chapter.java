/*
 * Describes one section of a paper for a chapter picker: its title, the index of its first
 * question and how many questions it covers.
 */
package cn.sydatro.domain;

import java.io.Serializable;

/**
 * A section of a paper in the chapter drop-down: its name and the questions it spans (from
 * startIndex, count of them).
 */
public class Chapter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private int startIndex;
	/**
	 * The constructor does not set this, so it stays 0 until setCount is called.
	 */
	private int count;

	public Chapter(String title, int startIndex) {
		this.title = title;
		this.startIndex = startIndex;
	}

	public String getTitle() {
		return title;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
