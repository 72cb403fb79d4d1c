/*
 * Holds an open course's exam category id, kept as a string, and its title, through plain
 * accessors.
 */
package cn.sydatro.domain;

import java.io.Serializable;

/**
 * A public (open) live course: its exam category and its title.
 */
public class PublicCourse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String categoryid;
	private String title;

	public String getCategoryid() {
		return categoryid;
	}

	public void setCategoryid(String categoryid) {
		this.categoryid = categoryid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
