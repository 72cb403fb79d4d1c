/*
 * Ties the screen's player to the screen's life. When the device turns, the player goes full
 * screen in landscape and back in any other orientation. When the screen is destroyed, playback
 * stops and the video is forgotten. A null player from getVideoView is skipped both times.
 */
package cn.sydatro.vitamio;

import android.content.res.Configuration;

import cn.sydatro.main.BaseActivity;

/**
 * Base of the screens with a video player: turning the device sideways plays the video full
 * screen, and the player is stopped when the screen is closed.
 */
public abstract class VitamioBaseActivity extends BaseActivity {

	/** The screen's player; null until it is set up. */
	public abstract VitamioVideoView getVideoView();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		VitamioVideoView videoView = getVideoView();
		if (videoView != null) {
			videoView.setFullscreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	protected void onDestroy() {
		VitamioVideoView videoView = getVideoView();
		if (videoView != null) {
			// Passing true also drops the PlayInfo, so a controller still linked to the player
			// shows no title and disables play.
			videoView.stopPlayback(true);
		}
		super.onDestroy();
	}
}
