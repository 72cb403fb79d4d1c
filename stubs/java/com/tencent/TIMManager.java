/*
 * Stand-in for com.tencent.TIMManager of the Tencent instant-messaging SDK (not to be had here).
 *
 * Together with the other com.tencent.TIM* classes it is an in-process chat service: accounts log
 * in with a token, groups are created and joined by id, and a message sent to a group
 * conversation is kept in the group's history (read back with TIMConversation.getMessage) and
 * handed to the message listeners of the group's other members. Callbacks and listeners are called
 * on the main thread, after the call returns, as the service's answers would arrive.
 *
 * Each TIMManager is one client of the service: getInstance() is the app's own; getInstanceById
 * gives the client of another account, e.g. another member of a class's chat group, which logs in
 * and sends through the same calls.
 */
package com.tencent;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class TIMManager {

	static final int ERR_NOT_LOGGED_IN = 6014;
	static final int ERR_INVALID_USER = 6011;
	static final int ERR_INVALID_SIG = 6013;
	static final int ERR_EMPTY_MESSAGE = 6001;
	static final int ERR_NOT_MEMBER = 10007;
	static final int ERR_NO_GROUP = 10010;
	static final int ERR_ALREADY_MEMBER = 10013;
	static final int ERR_GROUP_ID_USED = 10025;

	static final Object LOCK = new Object();

	/** A group of the service. */
	static class Group {
		final String id;
		final String type;
		final String name;
		final Set<String> members = new LinkedHashSet<String>();
		final List<TIMMessage> history = new ArrayList<TIMMessage>();
		long lastSeq;

		Group(String id, String type, String name) {
			this.id = id;
			this.type = type;
			this.name = name;
		}
	}

	static final Map<String, Group> groups = new HashMap<String, Group>();

	private static final TIMManager instance = new TIMManager(null);
	private static final Map<String, TIMManager> otherClients = new HashMap<String, TIMManager>();

	/** The account this client is for (only for the clients of getInstanceById). */
	private final String boundIdentifier;
	private String loginUser;
	String nickName;
	String faceUrl;
	private boolean groupInfoStorage;
	private final List<TIMMessageListener> listeners = new CopyOnWriteArrayList<TIMMessageListener>();
	private final Map<String, TIMConversation> conversations = new HashMap<String, TIMConversation>();

	private TIMManager(String boundIdentifier) {
		this.boundIdentifier = boundIdentifier;
	}

	/** The app's own client. */
	public static TIMManager getInstance() {
		return instance;
	}

	/**
	 * The client of the given account: the app's own client when that account is logged in there,
	 * else a client of its own, which still has to log in.
	 */
	public static TIMManager getInstanceById(String identifier) {
		synchronized (LOCK) {
			if (identifier != null && identifier.equals(instance.loginUser)) {
				return instance;
			}
			TIMManager client = otherClients.get(identifier);
			if (client == null) {
				client = new TIMManager(identifier);
				otherClients.put(identifier, client);
			}
			return client;
		}
	}

	/** Whether the client keeps the profiles of its groups; kept as a setting. */
	public void enableGroupInfoStorage(boolean enable) {
		groupInfoStorage = enable;
	}

	/**
	 * Logs the user in with the token (user signature) that the app's server issued for it. It
	 * fails when the user has no identifier or the token is empty.
	 */
	public void login(int sdkAppId, TIMUser user, String userSig, TIMCallBack callback) {
		synchronized (LOCK) {
			String identifier = user == null ? null : user.getIdentifier();
			if (TextUtils.isEmpty(identifier) || (boundIdentifier != null && !boundIdentifier.equals(identifier))) {
				fail(callback, ERR_INVALID_USER, "invalid user identifier");
				return;
			}
			// The sdkAppId argument is never read, and userSig is only checked for being
			// non-empty. The real SDK has the service verify the signature against the app id, so
			// a wrong token fails there.
			if (TextUtils.isEmpty(userSig)) {
				fail(callback, ERR_INVALID_SIG, "empty user signature");
				return;
			}
			if (!identifier.equals(loginUser)) {
				loginUser = identifier;
				nickName = null;
				faceUrl = null;
				conversations.clear();
			}
			succeed(callback);
		}
	}

	/** The identifier of the logged-in user; null before login. */
	public String getLoginUser() {
		return loginUser;
	}

	public void addMessageListener(TIMMessageListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeMessageListener(TIMMessageListener listener) {
		listeners.remove(listener);
	}

	/** This client's conversation with the peer (for a group, the group id). */
	public TIMConversation getConversation(TIMConversationType type, String peer) {
		synchronized (LOCK) {
			String key = type + "/" + peer;
			TIMConversation conversation = conversations.get(key);
			if (conversation == null) {
				conversation = new TIMConversation(this, type, peer);
				conversations.put(key, conversation);
			}
			return conversation;
		}
	}

	/** The group when this client's user is logged in and one of its members; else tells the callback why not. */
	Group checkMember(String groupId, Object callback) {
		if (loginUser == null) {
			fail(callback, ERR_NOT_LOGGED_IN, "not logged in");
			return null;
		}
		Group group = groups.get(groupId);
		if (group == null) {
			fail(callback, ERR_NO_GROUP, "group does not exist");
			return null;
		}
		if (!group.members.contains(loginUser)) {
			fail(callback, ERR_NOT_MEMBER, "not a member of the group");
			return null;
		}
		return group;
	}

	/** Hands the message to the listeners of every other logged-in member's client. */
	static void deliver(Group group, TIMMessage msg, TIMManager sender) {
		// Only clients created in this process can receive the message. With the real SDK, the
		// service pushes it to every device where a member's account is logged in.
		List<TIMManager> clients = new ArrayList<TIMManager>();
		clients.add(instance);
		clients.addAll(otherClients.values());
		for (final TIMManager client : clients) {
			if (client == sender || client.loginUser == null || !group.members.contains(client.loginUser)) {
				continue;
			}
			TIMConversation conversation = client.getConversation(TIMConversationType.Group, group.id);
			final List<TIMMessage> msgs = new ArrayList<TIMMessage>();
			msgs.add(msg.copyFor(conversation));
			for (final TIMMessageListener listener : client.listeners) {
				post(new Runnable() {
					@Override
					public void run() {
						listener.onNewMessages(msgs);
					}
				});
			}
		}
	}

	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	static void succeed(final TIMCallBack callback) {
		if (callback != null) {
			post(new Runnable() {
				@Override
				public void run() {
					callback.onSuccess();
				}
			});
		}
	}

	static void fail(final Object callback, final int code, final String desc) {
		if (callback == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (callback instanceof TIMCallBack) {
					((TIMCallBack) callback).onError(code, desc);
				} else {
					((TIMValueCallBack<?>) callback).onError(code, desc);
				}
			}
		});
	}
}
