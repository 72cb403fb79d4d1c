// Stand-in for the entry point of Alibaba Mobile Analytics (MAN): hands out the one service.
package com.alibaba.sdk.android.man;

public class MANServiceProvider {

	private static final MANService service = new MANService();

	public static MANService getService() {
		return service;
	}
}
