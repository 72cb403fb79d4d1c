/*
 * Stand-in for com.tencent.TIMUser of the Tencent instant-messaging SDK (not to be had here): the
 * account that logs in to the chat service. Part of the in-process chat service described in
 * TIMManager.
 */
package com.tencent;

public class TIMUser {

	private String accountType;
	private String appIdAt3rd;
	private String identifier;

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public void setAppIdAt3rd(String appIdAt3rd) {
		this.appIdAt3rd = appIdAt3rd;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}
}
