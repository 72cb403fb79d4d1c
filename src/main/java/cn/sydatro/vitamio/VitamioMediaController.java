/*
 * Draws the player's controls and keeps them in step with a VitamioVideoView. The view calls
 * setVideoView once, then refresh whenever its state changes, show or toggle on taps and showError
 * on a playback failure, while the buttons call back into the view. Two posted tasks drive the
 * panel: hideTask hides it HIDE_DELAY_MS after the last show unless the video is paused, and
 * progressTask repaints position and time every PROGRESS_INTERVAL_MS while the panel is visible
 * and the video plays. Both are removed on detach.
 */
package cn.sydatro.vitamio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import cn.sydatro.R;

/**
 * The controls over a {@link VitamioVideoView}: the title, play/pause, the position bar and times
 * (not for a live stream), full screen, share and download. They hide a few seconds after they
 * were shown while the video plays.
 */
public class VitamioMediaController extends FrameLayout {

	/**
	 * The panel stays up this long after each show, and each show restarts the count.
	 */
	private static final long HIDE_DELAY_MS = 4000;
	/**
	 * One repaint a second matches the one-second resolution of the mm:ss time text.
	 */
	private static final long PROGRESS_INTERVAL_MS = 1000;

	/**
	 * Null until setVideoView; every handler checks it, so the controller can be inflated and
	 * refreshed before it has a player.
	 */
	private VitamioVideoView videoView;
	private final View panel;
	private final TextView titleText;
	private final TextView messageText;
	private final ImageView playButton;
	private final SeekBar seekBar;
	private final TextView timeText;
	private final TextView fullscreenButton;
	private final View shareButton;
	private final View downloadButton;
	/**
	 * True while the user drags the seek bar; showProgress then leaves the bar alone so the thumb
	 * is not pulled back to the playing position mid-drag.
	 */
	private boolean dragging;

	private final Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			// A paused or stopped video keeps its controls visible; only a playing one has them
			// hidden.
			if (videoView != null && videoView.isPlaying()) {
				panel.setVisibility(GONE);
			}
		}
	};

	private final Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			showProgress();
			// The task re-posts itself only while it has something to update, so hiding the panel
			// or pausing ends the loop; show posts it again.
			if (panel.getVisibility() == VISIBLE && videoView != null && videoView.isPlaying()) {
				postDelayed(this, PROGRESS_INTERVAL_MS);
			}
		}
	};

	public VitamioMediaController(Context context) {
		this(context, null);
	}

	public VitamioMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attaching to this (true) makes the inflated layout this FrameLayout's child, so the
		// findViewById calls below find its views.
		LayoutInflater.from(context).inflate(R.layout.vitamio_media_controller, this, true);
		panel = findViewById(R.id.vitamio_controller_panel);
		titleText = (TextView) findViewById(R.id.vitamio_controller_title);
		messageText = (TextView) findViewById(R.id.vitamio_controller_message);
		playButton = (ImageView) findViewById(R.id.vitamio_controller_play);
		seekBar = (SeekBar) findViewById(R.id.vitamio_controller_seekbar);
		timeText = (TextView) findViewById(R.id.vitamio_controller_time);
		fullscreenButton = (TextView) findViewById(R.id.vitamio_controller_fullscreen);
		shareButton = findViewById(R.id.vitamio_controller_share);
		downloadButton = findViewById(R.id.vitamio_controller_download);

		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoView != null) {
					if (videoView.isPlaying()) {
						videoView.pause();
					} else {
						videoView.start();
					}
					// refresh repaints the play icon for the new state and show restarts the hide
					// count, so the panel stays up after the tap.
					refresh();
					show();
				}
			}
		});
		fullscreenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoView != null) {
					// setFullscreen refreshes this controller in turn, which swaps the button's
					// text.
					videoView.setFullscreen(!videoView.isFullscreen());
					show();
				}
			}
		});
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoView != null) {
					videoView.share();
				}
			}
		});
		downloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoView != null) {
					videoView.download();
				}
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// fromUser keeps the programmatic setProgress in showProgress from seeking back
				// into the player. The bar's units are milliseconds, since showProgress sets its
				// max to the duration. During a drag the showProgress call returns at once because
				// dragging is already set.
				if (fromUser && videoView != null) {
					videoView.seekTo(progress);
					showProgress();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				dragging = true;
				// The panel must not hide under the finger; show on release posts a fresh
				// hideTask.
				removeCallbacks(hideTask);
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				dragging = false;
				show();
			}
		});
		panel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps on the panel itself toggle it; taps on the video reach toggle through
				// VitamioVideoView.onTouchEvent.
				toggle();
			}
		});
		refresh();
	}

	void setVideoView(VitamioVideoView videoView) {
		this.videoView = videoView;
		refresh();
	}

	/** Shows the controls; they hide again after a while if the video plays. */
	void show() {
		panel.setVisibility(VISIBLE);
		// Removing before posting keeps a single pending hide, timed from this call, and likewise
		// a single progress loop.
		removeCallbacks(hideTask);
		postDelayed(hideTask, HIDE_DELAY_MS);
		removeCallbacks(progressTask);
		post(progressTask);
	}

	void toggle() {
		if (panel.getVisibility() == VISIBLE) {
			// Hiding by hand drops the pending hide; progressTask stops on its next run because
			// the panel is then GONE.
			removeCallbacks(hideTask);
			panel.setVisibility(GONE);
		} else {
			show();
		}
	}

	/** Brings the controls in line with the player. */
	void refresh() {
		// hasVideo is true once play has set a PlayInfo (getTag is overridden to return it), even
		// for an empty address. Until then play is disabled and no title shows.
		boolean hasVideo = videoView != null && videoView.getTag() != null;
		boolean living = videoView != null && videoView.isLiving();
		// refresh always hides the message, which is why showError calls it first and shows the
		// message after.
		messageText.setVisibility(GONE);
		titleText.setText(hasVideo ? videoView.getTitle() : null);
		playButton.setImageResource(videoView != null && videoView.isPlaying() ? android.R.drawable.ic_media_pause
				: android.R.drawable.ic_media_play);
		playButton.setEnabled(hasVideo);
		// A live stream has no known length, so the bar and time are hidden and showProgress skips
		// it.
		seekBar.setVisibility(living ? GONE : VISIBLE);
		timeText.setVisibility(living ? GONE : VISIBLE);
		fullscreenButton.setText(videoView != null && videoView.isFullscreen() ? R.string.live_exit_fullscreen
				: R.string.live_fullscreen);
		shareButton.setVisibility(videoView != null && videoView.canShare() ? VISIBLE : GONE);
		downloadButton.setVisibility(videoView != null && videoView.canDownload() ? VISIBLE : GONE);
		showProgress();
	}

	/** The player could not play the video. */
	void showError() {
		refresh();
		messageText.setText(R.string.live_play_error);
		messageText.setVisibility(VISIBLE);
		panel.setVisibility(VISIBLE);
		// No hide is scheduled, so the error stays until the user taps; progressTask stops by
		// itself because the video is not playing.
		removeCallbacks(hideTask);
	}

	private void showProgress() {
		if (videoView == null || dragging || videoView.isLiving()) {
			return;
		}
		// VideoView reports -1 before the video is prepared; clamping to 0 gives an empty bar and
		// 00:00/00:00 instead of a negative max.
		int duration = Math.max(0, videoView.getDuration());
		int position = Math.max(0, videoView.getCurrentPosition());
		seekBar.setMax(duration);
		seekBar.setProgress(position);
		timeText.setText(formatTime(position) + "/" + formatTime(duration));
		playButton.setImageResource(videoView.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	private static String formatTime(int millis) {
		// Whole seconds, truncated: 75500 ms gives 75 s, shown as 01:15. Minutes are not wrapped
		// into hours, so 3725000 ms shows as 62:05.
		int seconds = millis / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Without this the posted runnables would still run after the view leaves the window,
		// touching the views and player of a closed screen.
		removeCallbacks(hideTask);
		removeCallbacks(progressTask);
		super.onDetachedFromWindow();
	}
}
