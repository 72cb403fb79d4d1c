/*
 * Stand-in for com.tencent.TIMCallBack of the Tencent instant-messaging SDK (not to be had here):
 * the outcome of a chat-service call that returns no value. Part of the in-process chat service
 * described in TIMManager.
 */
package com.tencent;

public interface TIMCallBack {

	void onError(int code, String desc);

	void onSuccess();
}
