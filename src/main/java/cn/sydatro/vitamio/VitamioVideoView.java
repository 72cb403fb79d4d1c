/*
 * Wraps Android's VideoView with the state the player's controls need: the current PlayInfo, the
 * live flag, full-screen state and the screen's listeners. The screen sets the controller,
 * listeners, parent layout and live flag, then calls play. Every change that affects the controls
 * calls controller.refresh, and MediaPlayer prepare, completion and error events do the same.
 * setFullscreen resizes the parent layout, sets the window's full-screen flag and tells the scale
 * listener; setLifecycleState pauses and resumes playback around the screen's own pause and
 * resume.
 */
package cn.sydatro.vitamio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.VideoView;

import cn.sydatro.R;

/**
 * The app's video player, on Android's VideoView: plays a live stream or a recorded video, goes
 * full screen (its parent layout then fills the screen), and hands the share and download buttons
 * of its {@link VitamioMediaController} to the screen's listeners. A tap shows or hides the
 * controller.
 */
public class VitamioVideoView extends VideoView {

	/** Told when the player goes full screen or back. */
	public interface OnScaleChangeListener {
		void onScaleChange(boolean isFullscreen);
	}

	/** A screen that wants to hear about the network while it plays. */
	public interface NetworkChangeListener {
	}

	/** Gives what the share button shares: {link, text, ...}. */
	public interface ShareListener {
		String[] getShareContent();
	}

	/** Asked to download (cache) the video that is playing. */
	public interface DownloadListener {
		/** byMobileNet: the user already agreed to download over the mobile network. */
		void startOfflineDownload(boolean byMobileNet);
	}

	/** What is playing: its address, its title and where to download it from (null for a live stream). */
	public static class PlayInfo {

		private final String url;
		private final String title;
		/**
		 * Equal to url unless the video was marked living when play was called; canDownload also
		 * checks the flag at call time.
		 */
		private final String downloadUrl;

		PlayInfo(String url, String title, String downloadUrl) {
			this.url = url;
			this.title = title;
			this.downloadUrl = downloadUrl;
		}

		public String getDownloadUrl() {
			return downloadUrl;
		}
	}

	private VitamioMediaController controller;
	private NetworkChangeListener networkChangeListener;
	private OnScaleChangeListener scaleChangeListener;
	private ShareListener shareListener;
	private DownloadListener downloadListener;
	private View parentLayout;
	/**
	 * The parent's layout height from before going full screen, put back when leaving it.
	 */
	private int parentHeight;
	private boolean living;
	private boolean fullscreen;
	private PlayInfo playInfo;
	/**
	 * Set on pause only if the video was playing; resume restarts playback only then, seeking to
	 * pausedPosition in milliseconds.
	 */
	private boolean playingWhenPaused;
	private int pausedPosition;

	public VitamioVideoView(Context context) {
		this(context, null);
	}

	public VitamioVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VitamioVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Prepared and completion change the duration and the play/pause state, so the controller
		// repaints on both.
		setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (controller != null) {
					controller.refresh();
				}
			}
		});
		setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (controller != null) {
					controller.refresh();
				}
			}
		});
		setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (controller != null) {
					controller.showError();
				}
				// Returning true marks the error handled, so VideoView shows no dialog of its own
				// and the controller's message is the only notice.
				return true;
			}
		});
	}

	/** Plays the video (or live stream) at the address, showing the title. */
	public void play(String url, String title) {
		// The PlayInfo is set even for an empty address, so the controller shows the title and
		// enables play although nothing was loaded. The live flag must be set before this call for
		// the download address to be left null.
		playInfo = new PlayInfo(url, title, living ? null : url);
		// A new video forgets the paused state of the previous one, so a later resume does not
		// seek into it.
		playingWhenPaused = false;
		pausedPosition = 0;
		if (!TextUtils.isEmpty(url)) {
			setVideoURI(Uri.parse(url));
			start();
		}
		if (controller != null) {
			controller.refresh();
			// show brings the panel up and starts the progress loop for the new video.
			controller.show();
		}
	}

	public void setMediaController(VitamioMediaController controller) {
		this.controller = controller;
		if (controller != null) {
			// The back link lets the controller's buttons and refresh read this view.
			controller.setVideoView(this);
		}
	}

	public void setNetWorkChangeListener(NetworkChangeListener listener) {
		networkChangeListener = listener;
	}

	public void setOnScaleChangeListener(OnScaleChangeListener listener) {
		scaleChangeListener = listener;
	}

	public void setShareListener(ShareListener listener) {
		shareListener = listener;
		// The share button appears only while a share listener is set, so the controls are
		// repainted at once.
		if (controller != null) {
			controller.refresh();
		}
	}

	public void setDownLoadListener(DownloadListener listener) {
		downloadListener = listener;
		if (controller != null) {
			controller.refresh();
		}
	}

	/** The layout that holds the player; it fills the screen when the player is full screen. */
	public void setParentLayout(View parentLayout) {
		this.parentLayout = parentLayout;
	}

	/** A live stream can be neither sought nor downloaded. */
	public void setLiving(boolean living) {
		this.living = living;
		// The seek bar, time and download button depend on the live flag.
		if (controller != null) {
			controller.refresh();
		}
	}

	boolean isLiving() {
		return living;
	}

	/** What is playing; null before play. */
	@Override
	public PlayInfo getTag() {
		// Overriding View.getTag means this returns the PlayInfo, never a value stored with
		// setTag; the controller relies on it to tell whether play was called.
		return playInfo;
	}

	public String getTitle() {
		return playInfo == null ? null : playInfo.title;
	}

	public String getUrl() {
		return playInfo == null ? null : playInfo.url;
	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	public void setFullscreen(boolean fullscreen) {
		// Repeated calls with the same value return here, which keeps parentHeight from being
		// overwritten with MATCH_PARENT on a second switch to full screen.
		if (this.fullscreen == fullscreen) {
			return;
		}
		this.fullscreen = fullscreen;
		if (parentLayout != null && parentLayout.getLayoutParams() != null) {
			ViewGroup.LayoutParams params = parentLayout.getLayoutParams();
			if (fullscreen) {
				// Example: a parent 600 px high is saved here and made MATCH_PARENT; leaving full
				// screen sets it back to 600.
				parentHeight = params.height;
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			} else {
				params.height = parentHeight;
			}
			// Setting the params again is what makes the changed height take effect in a new
			// layout pass.
			parentLayout.setLayoutParams(params);
		}
		// Only an Activity context has a window to flag; with another context only the parent
		// layout changes.
		if (getContext() instanceof Activity) {
			if (fullscreen) {
				((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		if (controller != null) {
			controller.refresh();
		}
		if (scaleChangeListener != null) {
			// Called after the layout, window and controller have changed, so the listener sees
			// the new state.
			scaleChangeListener.onScaleChange(fullscreen);
		}
	}

	/** Stops playing; release also forgets the video (the controller is cleared). */
	public void stopPlayback(boolean release) {
		// VideoView's own stopPlayback, not this overload.
		stopPlayback();
		// Cleared so a resume after a stop does not restart playback.
		playingWhenPaused = false;
		if (release) {
			playInfo = null;
		}
		if (controller != null) {
			controller.refresh();
		}
	}

	/** The screen's state: 1 resumed (playing goes on where it stopped), 0 paused (playing stops). */
	public void setLifecycleState(int state) {
		// A state other than 0 or 1 only refreshes the controller.
		if (state == 0) {
			playingWhenPaused = isPlaying();
			if (playingWhenPaused) {
				// Example: paused at 42000 ms, this saves 42000, and state 1 then seeks there and
				// starts. A video that was not playing is left stopped on resume.
				pausedPosition = getCurrentPosition();
				pause();
			}
		} else if (state == 1 && playingWhenPaused) {
			playingWhenPaused = false;
			// A live stream has no position to return to, and 0 means the start, so only a
			// recorded video past its start is sought.
			if (!living && pausedPosition > 0) {
				seekTo(pausedPosition);
			}
			start();
		}
		if (controller != null) {
			controller.refresh();
		}
	}

	boolean canShare() {
		return shareListener != null;
	}

	boolean canDownload() {
		// All must hold: a download listener, a recorded video, a played PlayInfo and a non-empty
		// download address. The controller shows the download button only then.
		return downloadListener != null && !living && playInfo != null && !TextUtils.isEmpty(playInfo.downloadUrl);
	}

	/** Shares what the share listener gives ({link, text, ...}) through the system's share sheet. */
	void share() {
		String[] content = shareListener == null ? null : shareListener.getShareContent();
		// At least the link and the text are needed; missing or short content shares nothing.
		if (content == null || content.length < 2) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, content[1]);
		// Given {L, T}, the subject is T and the text is T, a newline, then L; entries past the
		// second are not used.
		intent.putExtra(Intent.EXTRA_TEXT, content[1] + "\n" + content[0]);
		Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.live_share));
		if (!(getContext() instanceof Activity)) {
			// Starting an activity from a non-Activity context needs a new task, or the framework
			// refuses the start.
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		getContext().startActivity(chooser);
	}

	void download() {
		if (canDownload()) {
			// false: this path never carries the user's consent to use the mobile network.
			downloadListener.startOfflineDownload(false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && controller != null) {
			// Only the end of a touch toggles the controls, so one tap toggles once.
			controller.toggle();
		}
		// Consuming every event, ACTION_DOWN included, is what makes the view receive the
		// ACTION_UP of the gesture.
		return true;
	}
}
