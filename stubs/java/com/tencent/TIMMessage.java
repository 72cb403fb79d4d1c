/*
 * Stand-in for com.tencent.TIMMessage of the Tencent instant-messaging SDK (not to be had here): a
 * chat message made of text elements. The chat service fills in its sender, time and conversation
 * when it is sent. Part of the in-process chat service described in TIMManager.
 */
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {

	private final List<TIMTextElem> elements = new ArrayList<TIMTextElem>();
	private TIMConversation conversation;
	private String sender;
	private String senderNickName;
	private long timestamp;
	/** Order of the message in its group's history. */
	long seq;

	/** Adds an element; 0 when it was added, 1 when there was none to add. */
	public int addElement(TIMTextElem elem) {
		// Only text elements can be added here, while the real addElement takes any TIMElem, such
		// as an image or a sound.
		if (elem == null) {
			return 1;
		}
		elements.add(elem);
		return 0;
	}

	public int getElementCount() {
		return elements.size();
	}

	public TIMTextElem getElement(int index) {
		return elements.get(index);
	}

	/** The conversation the message belongs to; null until it is sent. */
	public TIMConversation getConversation() {
		return conversation;
	}

	/** The identifier of the account that sent it; null until it is sent. */
	public String getSender() {
		return sender;
	}

	/** The sender's nickname when it was sent (null when the sender set none). */
	public String getSenderNickName() {
		return senderNickName;
	}

	/** When it was sent, in seconds since 1970. */
	public long timestamp() {
		return timestamp;
	}

	void markSent(TIMConversation conversation, String sender, String senderNickName, long seq) {
		this.conversation = conversation;
		this.sender = sender;
		this.senderNickName = senderNickName;
		this.timestamp = System.currentTimeMillis() / 1000;
		this.seq = seq;
	}

	/** The same message as seen in another client's conversation. */
	TIMMessage copyFor(TIMConversation other) {
		TIMMessage copy = new TIMMessage();
		copy.elements.addAll(elements);
		copy.conversation = other;
		copy.sender = sender;
		copy.senderNickName = senderNickName;
		copy.timestamp = timestamp;
		copy.seq = seq;
		return copy;
	}
}
