/*
 * Stand-in for com.tencent.TIMGroupManager of the Tencent instant-messaging SDK (not to be had
 * here): creating, joining and leaving groups as a client's logged-in user. Part of the in-process
 * chat service described in TIMManager.
 */
package com.tencent;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TIMGroupManager {

	private static final Map<TIMManager, TIMGroupManager> managers = new HashMap<TIMManager, TIMGroupManager>();
	private static int groupCount;

	private final TIMManager client;

	private TIMGroupManager(TIMManager client) {
		this.client = client;
	}

	/** Group calls for the app's own client. */
	public static TIMGroupManager getInstance() {
		return of(TIMManager.getInstance());
	}

	/** Group calls for the client of the given account (see TIMManager.getInstanceById). */
	public static TIMGroupManager getInstanceById(String identifier) {
		return of(TIMManager.getInstanceById(identifier));
	}

	private static TIMGroupManager of(TIMManager client) {
		synchronized (TIMManager.LOCK) {
			TIMGroupManager manager = managers.get(client);
			if (manager == null) {
				manager = new TIMGroupManager(client);
				managers.put(client, manager);
			}
			return manager;
		}
	}

	/**
	 * Joins the group. Fails with 10010 when there is no such group and with 10013 when the user is
	 * already a member.
	 */
	public void applyJoinGroup(String groupId, String reason, TIMCallBack callback) {
		// The reason is ignored, and the user is added at once whatever the group's type. In the
		// real service, a join request can instead wait for an owner's or admin's approval, or be
		// refused, depending on the group's type and settings.
		synchronized (TIMManager.LOCK) {
			String user = client.getLoginUser();
			if (user == null) {
				TIMManager.fail(callback, TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
				return;
			}
			TIMManager.Group group = TIMManager.groups.get(groupId);
			if (group == null) {
				TIMManager.fail(callback, TIMManager.ERR_NO_GROUP, "group does not exist");
			} else if (group.members.contains(user)) {
				TIMManager.fail(callback, TIMManager.ERR_ALREADY_MEMBER, "already a member of the group");
			} else {
				group.members.add(user);
				TIMManager.succeed(callback);
			}
		}
	}

	/**
	 * Creates a group with the given id (one is made up when it is empty); the user and the listed
	 * members belong to it. Fails with 10025 when the id is taken.
	 */
	public void createGroup(String type, List<String> members, String name, String groupId,
			final TIMValueCallBack<String> callback) {
		synchronized (TIMManager.LOCK) {
			String user = client.getLoginUser();
			if (user == null) {
				TIMManager.fail(callback, TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
				return;
			}
			if (TextUtils.isEmpty(groupId)) {
				do {
					// Ids made up here are "@group#" followed by a counter, whereas the real
					// service assigns group ids of its own.
					groupId = "@group#" + (++groupCount);
				} while (TIMManager.groups.containsKey(groupId));
			} else if (TIMManager.groups.containsKey(groupId)) {
				TIMManager.fail(callback, TIMManager.ERR_GROUP_ID_USED, "group id is in use");
				return;
			}
			TIMManager.Group group = new TIMManager.Group(groupId, type, name);
			group.members.add(user);
			if (members != null) {
				group.members.addAll(members);
			}
			TIMManager.groups.put(groupId, group);
			final String id = groupId;
			if (callback != null) {
				TIMManager.post(new Runnable() {
					@Override
					public void run() {
						callback.onSuccess(id);
					}
				});
			}
		}
	}

	/** Leaves the group; its history stays. */
	public void quitGroup(String groupId, TIMCallBack callback) {
		synchronized (TIMManager.LOCK) {
			TIMManager.Group group = client.checkMember(groupId, callback);
			if (group != null) {
				group.members.remove(client.getLoginUser());
				TIMManager.succeed(callback);
			}
		}
	}
}
