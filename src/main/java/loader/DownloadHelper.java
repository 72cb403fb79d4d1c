/*
 * Queues a video in OfflineManager's cache after a chain of checks in startDownload. A missing
 * address throws, and an address already cached only shows a toast. With no network another toast
 * is shown. On a mobile connection without byMobileNet consent, a confirm dialog appears and add
 * runs only from its confirm button. add is the single place that calls OfflineManager.download
 * and shows the optional "added" toast.
 */
package loader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;

import cn.sydatro.R;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.offline.OfflineManager;
import cn.sydatro.view.ConfirmDialog;

/**
 * Downloading videos for offline viewing (into {@link OfflineManager}'s cache), from a screen:
 * with no network it says so; on the mobile network it first asks, unless the user already
 * agreed (byMobileNet).
 */
public class DownloadHelper {

	/** Whether the video at the address is cached or being cached. */
	public static boolean isDownloaded(Context context, String url) {
		return !TextUtils.isEmpty(url) && OfflineManager.getInstance().isDownloaded(url);
	}

	/**
	 * Caches the video at the address, listed with its title, course and way of learning
	 * (learnType); showTip tells the user it was added. There must be an address.
	 */
	public static void startDownload(final BaseActivity activity, boolean byMobileNet, final String url, final String title,
			final String courseName, final String learnType, final boolean showTip) {
		// An empty address throws instead of showing a toast, so callers must check it first.
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("no video to download");
		}
		if (isDownloaded(activity, url)) {
			activity.showToast(R.string.offline_already_added);
			return;
		}
		if (!NetworkUtil.isAvailable(activity)) {
			activity.showToast(R.string.app_no_network);
			return;
		}
		// byMobileNet true skips the question, and any connection that is not mobile goes straight
		// to add.
		if (!byMobileNet && isMobileNetwork(activity)) {
			activity.showConfirmDialog(activity.getString(R.string.app_alert), activity.getString(R.string.offline_mobile_network),
					activity.getString(R.string.app_confirm), new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onButtonClick(int buttonId, View view) {
							add(activity, url, title, courseName, learnType, showTip);
						}
					}, activity.getString(R.string.app_cancel), null);
			// The dialog's cancel button has no listener, so declining leaves nothing queued.
			return;
		}
		add(activity, url, title, courseName, learnType, showTip);
	}

	private static void add(BaseActivity activity, String url, String title, String courseName, String learnType, boolean showTip) {
		OfflineManager.getInstance().download(url, title, courseName, learnType);
		if (showTip) {
			activity.showToast(R.string.offline_added);
		}
	}

	private static boolean isMobileNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// No active network, or a connection whose type is not TYPE_MOBILE, counts as not mobile.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
