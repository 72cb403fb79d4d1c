/*
 * Stand-in for com.tencent.TIMValueCallBack of the Tencent instant-messaging SDK (not to be had
 * here): the outcome of a chat-service call that returns a value. Part of the in-process chat
 * service described in TIMManager.
 */
package com.tencent;

public interface TIMValueCallBack<T> {

	void onError(int code, String desc);

	void onSuccess(T value);
}
