// Stand-in for the Alibaba Mobile Analytics (MAN) service: gives access to its analytics.
package com.alibaba.sdk.android.man;

public class MANService {

	private final MANAnalytics analytics = new MANAnalytics();

	public MANAnalytics getMANAnalytics() {
		return analytics;
	}
}
