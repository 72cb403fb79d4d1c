/*
 * Models a course both as a row of the course menu (type 0, 1 or 2) and as a purchase item holding
 * its packages. Packages are grouped by attribution in list order. putCheckedIds keeps at most one
 * checked package per group, in a map keyed by the same attribution. setPackages clears these
 * checks because they belong to the old list. The selection methods rebuild the groups from the
 * current package list on every call.
 */
package cn.sydatro.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A course. In the course menu {@link #getType()} tells the row kind: 0 a course, 1 a divider row,
 * 2 the exam header row. When buying, the course carries its packages ({@link Classes}); one
 * package can be checked per attribution group.
 */
public class Course implements Serializable {

	private static final long serialVersionUID = 1L;

	private int type;
	private int courseId;
	private String courseName;
	private String categoryid;
	private String courseType;
	private String ctname;
	private String price;
	private String buyType;
	private String studyTime;
	private List<Classes> packages = new ArrayList<Classes>();
	/** attribution -> the package checked in that group */
	private LinkedHashMap<String, Classes> checkedPackages = new LinkedHashMap<String, Classes>();

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getCourseId() {
		return courseId;
	}

	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public String getCourseName() {
		return courseName;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	public String getCategoryid() {
		return categoryid;
	}

	public void setCategoryid(String categoryid) {
		this.categoryid = categoryid;
	}

	public void setCourseType(String courseType) {
		this.courseType = courseType;
	}

	public void setCtname(String ctname) {
		this.ctname = ctname;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setBuyType(String buyType) {
		this.buyType = buyType;
	}

	public void setStudyTime(String studyTime) {
		this.studyTime = studyTime;
	}

	public List<Classes> getPackages() {
		if (packages == null) {
			packages = new ArrayList<Classes>();
		}
		return packages;
	}

	public void setPackages(List<Classes> packages) {
		this.packages = packages;
		getCheckedPackages().clear();
	}

	/**
	 * Recreates the map when it is null, as getPackages does for the list, so the public methods
	 * never meet a null map.
	 */
	private LinkedHashMap<String, Classes> getCheckedPackages() {
		if (checkedPackages == null) {
			checkedPackages = new LinkedHashMap<String, Classes>();
		}
		return checkedPackages;
	}

	/**
	 * The packages grouped by attribution: attribution -> titles of its packages, in list order.
	 */
	public LinkedHashMap<String, List<String>> getCoursePackages() {
		LinkedHashMap<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
		for (Classes classes : getPackages()) {
			if (classes == null) {
				continue;
			}
			// A package with no attribution falls into the "" group, so putCheckedIds must be
			// given "" to check it.
			String key = classes.getAttribution() == null ? "" : classes.getAttribution();
			List<String> titles = groups.get(key);
			// Example: packages A with attribution 基础, B with 冲刺 and C with 基础 give {基础: [A, C],
			// 冲刺: [B]}. Each group keeps the position of its first package.
			if (titles == null) {
				titles = new ArrayList<String>();
				groups.put(key, titles);
			}
			titles.add(classes.getTitle());
		}
		return groups;
	}

	/** Checks the package in its attribution group, replacing the one checked before. */
	public void putCheckedIds(String attribution, Classes classes) {
		getCheckedPackages().put(attribution, classes);
	}

	/** The checked packages, one per attribution group in group order. */
	public List<Classes> getSelectedPackageByType() {
		List<Classes> selected = new ArrayList<Classes>();
		// Gives one entry per group, so a group with nothing checked yields null. In the example
		// above with only B checked, the result is [null, B]. Checks under keys that are no longer
		// groups are ignored.
		for (String key : getCoursePackages().keySet()) {
			selected.add(getCheckedPackages().get(key));
		}
		return selected;
	}

	/** This course if one of its packages is checked, else an empty list. */
	public List<Course> getSelectedCourse() {
		List<Course> selected = new ArrayList<Course>();
		// One non-null entry is enough, so the list holds this course at most once.
		for (Classes classes : getSelectedPackageByType()) {
			if (classes != null) {
				selected.add(this);
				break;
			}
		}
		return selected;
	}
}
