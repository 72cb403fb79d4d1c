/*
 * Carries one reply's author name, time, text and photo as public strings that are read and
 * written directly, with no accessors.
 */
package cn.sydatro.domain;

import java.io.Serializable;

/**
 * A reply to a comment (Comment.reply).
 */
public class Reply implements Serializable {

	private static final long serialVersionUID = 1L;

	public String reply_petname;
	public String reply_addtime;
	public String reply_content;
	public String reply_userphoto;
}
