/*
 * Holds one user question with the asker's photo, name, text and time, plus its list of replies,
 * as public fields with no accessors.
 */
package cn.sydatro.domain;

import java.io.Serializable;
import java.util.List;

/**
 * A question asked under 有问必答 (a practice question's comment list), with the replies to it.
 */
public class Comment implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String userphoto;
	public String petname;
	public String content;
	public String addtime;
	public List<Reply> reply;
}
