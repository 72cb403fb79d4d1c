/*
 * Stand-in for com.tencent.TIMTextElem of the Tencent instant-messaging SDK (not to be had here):
 * the text of a message. Part of the in-process chat service described in TIMManager.
 */
package com.tencent;

public class TIMTextElem {

	private String text;

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
