/*
 * Runs a caller's task on a daemon Timer every 30 seconds. sendHeartbeat posts a channel heartbeat
 * through CourseTracker.send only while the running flag is set. setRunning toggles that flag
 * without stopping the timer, so a paused task keeps firing but sends nothing. release clears the
 * flag and cancels the timer, and a later schedule starts a new one.
 */
package loader;

import android.content.Context;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tells the live server, at a fixed interval, that the user is watching a channel (the watcher
 * counts come from these heartbeats). The screen schedules its task, which calls
 * {@link #sendHeartbeat(String, String)}; while the screen is paused (not running) nothing is sent.
 */
public class HeartbeatSender {

	static final String URL = "http://api3.study-live.example:8080/live/heartbeat";
	private static final long INTERVAL_MS = 30000;

	private final Context context;
	private Timer timer;
	/**
	 * volatile because the timer thread reads it while the screen's thread writes it.
	 */
	private volatile boolean running;

	public HeartbeatSender(Context context) {
		this.context = context.getApplicationContext();
	}

	/** Runs the task now and then at every interval, until release; a task may be handed in again. */
	public void schedule(final TimerTask task) {
		if (timer == null) {
			// A daemon thread, so a leftover timer does not keep the process from exiting.
			timer = new Timer("heartbeat", true);
		}
		running = true;
		// Wrapped in a new TimerTask each time, because a TimerTask can be scheduled only once.
		// The same task may thus be passed again, and each call adds another repeating schedule on
		// the same timer.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				task.run();
			}
		}, 0, INTERVAL_MS);
	}

	public boolean isRunning() {
		return running;
	}

	/** Pauses (false) or resumes (true) the heartbeats. */
	public void setRunning(boolean running) {
		this.running = running;
	}

	/** Stops the heartbeats for good. */
	public void release() {
		running = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/** One heartbeat: the user watches the channel, learning in the given way (learnType). */
	public void sendHeartbeat(String channelNumber, String learnType) {
		if (!running) {
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("channelnumber", channelNumber);
		params.put("learntype", learnType);
		CourseTracker.send(context, URL, params, "HeartbeatSender");
	}
}
