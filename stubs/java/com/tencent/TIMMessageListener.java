/*
 * Stand-in for com.tencent.TIMMessageListener of the Tencent instant-messaging SDK (not to be had
 * here): told of the messages that other members send to the groups the client's user belongs
 * to. Part of the in-process chat service described in TIMManager.
 */
package com.tencent;

import java.util.List;

public interface TIMMessageListener {

	/** New messages, on the main thread. The return value is not used. */
	boolean onNewMessages(List<TIMMessage> msgs);
}
