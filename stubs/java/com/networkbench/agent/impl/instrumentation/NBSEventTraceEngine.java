// Stand-in for the event-trace hooks of the NetworkBench APM agent: the app brackets its click,
// item-click, item-selected and page-selected handlers with these calls; here they do nothing.
package com.networkbench.agent.impl.instrumentation;

import android.view.View;

public class NBSEventTraceEngine {

	public static void onClickEventEnter(View view, Object handler) {
	}

	public static void onClickEventExit() {
	}

	public static void onItemClickEnter(View view, int position, Object handler) {
	}

	public static void onItemClickExit() {
	}

	public static void onItemSelectedEnter(View view, int position, Object handler) {
	}

	public static void onItemSelectedExit() {
	}

	public static void onPageSelectedEnter(int position, Object handler) {
	}

	public static void onPageSelectedExit() {
	}
}
