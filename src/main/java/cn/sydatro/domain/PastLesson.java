/*
 * Holds a past term's id, title and subtitle; the subtitle can be set but is never read back here.
 */
package cn.sydatro.domain;

/**
 * A past term of a live course.
 */
public class PastLesson {

	private int id;
	private String title;
	private String subtitle;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
}
