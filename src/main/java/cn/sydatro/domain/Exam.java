/*
 * Holds an exam category with its sub-categories, which are nested Exam objects of the same shape.
 * getSmallclass replaces a null list with an empty one and keeps it.
 */
package cn.sydatro.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An exam category: JSON {"id", "title", "smallclass": [ {"id", "title"}, ... ]}.
 */
public class Exam implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private List<Exam> smallclass = new ArrayList<Exam>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<Exam> getSmallclass() {
		if (smallclass == null) {
			smallclass = new ArrayList<Exam>();
		}
		return smallclass;
	}

}
