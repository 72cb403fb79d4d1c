// Stand-in for the Alibaba Mobile Analytics (MAN) user events. The app reports sign-ins and
// registrations; nothing here reads them, so they are not kept.
package com.alibaba.sdk.android.man;

public class MANAnalytics {

	public void updateUserAccount(String userNick, String userId) {
	}

	public void userRegister(String userNick) {
	}
}
