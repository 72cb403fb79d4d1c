/*
 * Stand-in for com.tencent.TIMConversationType of the Tencent instant-messaging SDK (not to be had
 * here): the kind of a conversation. Part of the in-process chat service described in TIMManager.
 */
package com.tencent;

public enum TIMConversationType {
	/** A group's conversation; its peer is the group id. */
	Group
}
