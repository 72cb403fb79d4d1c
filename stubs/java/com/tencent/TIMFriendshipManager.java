/*
 * Stand-in for com.tencent.TIMFriendshipManager of the Tencent instant-messaging SDK (not to be had
 * here): the profile (nickname, face image) of a client's logged-in user; messages carry the
 * sender's nickname. Part of the in-process chat service described in TIMManager.
 */
package com.tencent;

import java.util.HashMap;
import java.util.Map;

public class TIMFriendshipManager {

	private static final Map<TIMManager, TIMFriendshipManager> managers = new HashMap<TIMManager, TIMFriendshipManager>();

	private final TIMManager client;

	private TIMFriendshipManager(TIMManager client) {
		this.client = client;
	}

	/** Profile calls for the app's own client. */
	public static TIMFriendshipManager getInstance() {
		return of(TIMManager.getInstance());
	}

	private static TIMFriendshipManager of(TIMManager client) {
		synchronized (TIMManager.LOCK) {
			TIMFriendshipManager manager = managers.get(client);
			if (manager == null) {
				manager = new TIMFriendshipManager(client);
				managers.put(client, manager);
			}
			return manager;
		}
	}

	public void setNickName(String nickName, TIMCallBack callback) {
		synchronized (TIMManager.LOCK) {
			if (client.getLoginUser() == null) {
				TIMManager.fail(callback, TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
				return;
			}
			// Only this client's in-memory nickname changes, and later messages carry it. The real
			// SDK updates the user's profile on Tencent's server.
			client.nickName = nickName;
			TIMManager.succeed(callback);
		}
	}

	public void setFaceUrl(String faceUrl, TIMCallBack callback) {
		synchronized (TIMManager.LOCK) {
			if (client.getLoginUser() == null) {
				TIMManager.fail(callback, TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
				return;
			}
			client.faceUrl = faceUrl;
			TIMManager.succeed(callback);
		}
	}
}
