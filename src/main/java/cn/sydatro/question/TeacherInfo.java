/*
 * A plain holder for a teacher's icon, name and introduction strings, each read and written
 * through its getter and setter without checks.
 */
package cn.sydatro.question;

/**
 * The teacher of a live course.
 */
public class TeacherInfo {

	private String icon;
	private String name;
	private String introduce;

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}
}
