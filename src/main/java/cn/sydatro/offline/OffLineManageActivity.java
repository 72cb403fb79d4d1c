package cn.sydatro.offline;

import android.os.Bundle;

import cn.sydatro.main.TitledPageAct;

/**
 * 离线缓存
 */
public class OffLineManageActivity extends TitledPageAct {

	private int type;

	public OffLineManageActivity() {
		super("离线缓存");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getIntExtra("type", 0);
	}
}
