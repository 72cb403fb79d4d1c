/*
 * Keeps one list of cached videos in memory and mirrors it as JSON in preferences after every
 * change. download adds an entry in state 0, saves it, tells the listeners and fetches the whole
 * body in one request. On success the bytes are written to a file and the entry is marked state 1;
 * on failure the entry is removed and saved, a toast is shown and the listeners are told. Entries
 * still in state 0 at construction are fetched again, and a video counts as downloaded from the
 * moment it is added until a failure removes it.
 */
package cn.sydatro.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import cn.sydatro.App;
import cn.sydatro.R;
import loader.ApiRequester;

/**
 * The offline cache of videos: each video is downloaded (through the app's request queue) into
 * the app's files and listed in the preferences "offline_videos", so that it counts as downloaded
 * from then on. Listeners hear when a video can no longer be downloaded (it is cached or being
 * cached) or can be again (its download failed).
 */
public class OfflineManager {

	/** Told whether the download button should show that the video can't be downloaded (again). */
	public interface OfflineDownloadListener {
		void setDownloadIcon(boolean isCantDownload);
	}

	/** A cached (or caching) video. */
	static class OfflineVideo {
		String url;
		String title;
		String coursename;
		String learntype;
		/** 0 downloading, 1 downloaded */
		int state;
		/**
		 * Absolute path of the written file, set only on success.
		 */
		String file;
	}

	private static final String PREFS = "offline_videos";
	private static final String KEY_VIDEOS = "videos";
	private static final int TIMEOUT_MS = 60000;

	private static OfflineManager instance;

	private final Context context;
	private final List<OfflineVideo> videos;
	/**
	 * Weak references, pruned while notifying.
	 */
	private final List<WeakReference<OfflineDownloadListener>> listeners = new ArrayList<WeakReference<OfflineDownloadListener>>();

	private OfflineManager(Context context) {
		this.context = context.getApplicationContext();
		List<OfflineVideo> saved = new Gson().fromJson(prefs().getString(KEY_VIDEOS, "[]"),
				new TypeToken<List<OfflineVideo>>() {
				}.getType());
		// A stored null yields an empty list; the default "[]" covers a first run.
		videos = saved == null ? new ArrayList<OfflineVideo>() : saved;
		// a download cut off by the end of the app starts over
		for (OfflineVideo video : new ArrayList<OfflineVideo>(videos)) {
			if (video.state == 0) {
				fetch(video);
			}
		}
	}

	/** The cache of the running application (a new one when the application was started again). */
	public static synchronized OfflineManager getInstance() {
		// Compared by identity: when the application context differs, the list is read again from
		// preferences and unfinished downloads start over.
		if (instance == null || instance.context != App.getInstance().getApplicationContext()) {
			instance = new OfflineManager(App.getInstance());
		}
		return instance;
	}

	/** Listeners are held weakly: a closed screen drops out by itself. */
	public void addListener(OfflineDownloadListener listener) {
		listeners.add(new WeakReference<OfflineDownloadListener>(listener));
	}

	/** Whether the video is cached or being cached. */
	public boolean isDownloaded(String url) {
		return find(url) != null;
	}

	/** Starts caching the video; nothing happens when it is already cached or being cached. */
	public void download(String url, String title, String courseName, String learnType) {
		// A null url, or one already listed in either state, is ignored.
		if (url == null || find(url) != null) {
			return;
		}
		OfflineVideo video = new OfflineVideo();
		video.url = url;
		video.title = title;
		video.coursename = courseName;
		video.learntype = learnType;
		video.state = 0;
		videos.add(video);
		// Saved before fetching, so a download cut off by the end of the app is found in state 0
		// next time.
		save();
		notifyListeners(true);
		fetch(video);
	}

	private void fetch(final OfflineVideo video) {
		Request<byte[]> request = new Request<byte[]>(Request.Method.GET, video.url, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				failed(video);
			}
		}) {
			@Override
			protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
				return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
			}

			@Override
			protected void deliverResponse(byte[] data) {
				File dir = new File(context.getFilesDir(), "offline");
				// Named by the url's hash in hex, e.g. a hash of -1 gives ffffffff.video.
				File file = new File(dir, Integer.toHexString(video.url.hashCode()) + ".video");
				try {
					dir.mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					try {
						out.write(data);
					} finally {
						out.close();
					}
					video.file = file.getAbsolutePath();
					video.state = 1;
					// No listener is told on success: the video stays listed, so it still can't be
					// downloaded.
					save();
				} catch (IOException e) {
					e.printStackTrace();
					failed(video);
				}
			}
		};
		// The response body is kept out of the request queue's cache.
		request.setShouldCache(false);
		// One attempt with a 60-second timeout and no retries; the backoff factor has no effect
		// without retries.
		request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		ApiRequester.getQueue(context).add(request);
	}

	private void failed(OfflineVideo video) {
		videos.remove(video);
		save();
		Toast.makeText(context, context.getString(R.string.offline_download_failed, video.title), Toast.LENGTH_SHORT).show();
		notifyListeners(false);
	}

	private OfflineVideo find(String url) {
		for (OfflineVideo video : videos) {
			if (video.url.equals(url)) {
				return video;
			}
		}
		return null;
	}

	private void notifyListeners(boolean isCantDownload) {
		// Iterates a copy so that cleared references can be removed from listeners during the
		// loop.
		for (WeakReference<OfflineDownloadListener> reference : new ArrayList<WeakReference<OfflineDownloadListener>>(listeners)) {
			OfflineDownloadListener listener = reference.get();
			if (listener == null) {
				listeners.remove(reference);
			} else {
				listener.setDownloadIcon(isCantDownload);
			}
		}
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private void save() {
		// apply writes in the background; the other methods read the in-memory list.
		prefs().edit().putString(KEY_VIDEOS, new Gson().toJson(videos)).apply();
	}
}
