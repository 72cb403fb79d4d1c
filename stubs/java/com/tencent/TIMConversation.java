/*
 * Stand-in for com.tencent.TIMConversation of the Tencent instant-messaging SDK (not to be had
 * here): a client's conversation with a group. What is sent is kept in the group's history and
 * handed to the other members' message listeners. Part of the in-process chat service described
 * in TIMManager.
 */
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {

	private final TIMManager manager;
	private final TIMConversationType type;
	private final String peer;

	TIMConversation(TIMManager manager, TIMConversationType type, String peer) {
		this.manager = manager;
		this.type = type;
		this.peer = peer;
	}

	/** The peer: for a group conversation, the group id. */
	public String getIdentifer() {
		return peer;
	}

	public TIMConversationType getType() {
		return type;
	}

	/**
	 * Up to count messages of the group's history, oldest first: the latest ones, or when lastMsg is
	 * given, those sent before it. Only members may read it.
	 */
	public void getMessage(final int count, final TIMMessage lastMsg, final TIMValueCallBack<List<TIMMessage>> callback) {
		synchronized (TIMManager.LOCK) {
			final TIMManager.Group group = manager.checkMember(peer, callback);
			if (group == null) {
				return;
			}
			List<TIMMessage> older = new ArrayList<TIMMessage>();
			for (TIMMessage message : group.history) {
				if (lastMsg == null || message.seq < lastMsg.seq) {
					older.add(message);
				}
			}
			final List<TIMMessage> result = new ArrayList<TIMMessage>();
			for (TIMMessage message : older.subList(Math.max(0, older.size() - Math.max(0, count)), older.size())) {
				result.add(message.copyFor(this));
			}
			TIMManager.post(new Runnable() {
				@Override
				public void run() {
					callback.onSuccess(result);
				}
			});
		}
	}

	/**
	 * Sends the message to the group as this client's user: it is kept in the group's history and
	 * each other member's client gets it through its message listeners.
	 */
	public void sendMessage(final TIMMessage msg, final TIMValueCallBack<TIMMessage> callback) {
		synchronized (TIMManager.LOCK) {
			TIMManager.Group group = manager.checkMember(peer, callback);
			if (group == null) {
				return;
			}
			if (msg == null || msg.getElementCount() == 0) {
				TIMManager.fail(callback, TIMManager.ERR_EMPTY_MESSAGE, "message has no element");
				return;
			}
			// Sequence numbers come from a per-group counter in memory, so history lasts only
			// while the process runs. In the real SDK the server assigns them and keeps the group
			// history.
			msg.markSent(this, manager.getLoginUser(), manager.nickName, ++group.lastSeq);
			group.history.add(msg);
			TIMManager.post(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onSuccess(msg);
					}
				}
			});
			TIMManager.deliver(group, msg, manager);
		}
	}
}
