/*
 * Screen that only supplies the title 视频播放设置 to TitledPageAct.
 */
package cn.sydatro.pc;

import cn.sydatro.main.TitledPageAct;

/**
 * 视频播放设置 (video player settings)
 */
public class ModifyVideoSettingAct extends TitledPageAct {

	public ModifyVideoSettingAct() {
		super("视频播放设置");
	}
}
