/*
 * Holds one chat message of a live class: id, sender nickname and icon, time and text. Each has a
 * getter and setter, except the icon, which has only a setter.
 */
package cn.sydatro.domain;

/**
 * A line of a live class's chat log.
 */
public class ChatLog {

	private int id;
	private String nickname;
	/**
	 * Kept as a string; nothing here parses it as a time.
	 */
	private String addtime;
	private String chatcontent;
	private String icon;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getChatcontent() {
		return chatcontent;
	}

	public void setChatcontent(String chatcontent) {
		this.chatcontent = chatcontent;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
