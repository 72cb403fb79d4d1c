/*
 * Holds the activity and a layout id set by setParentLayout. share builds an ACTION_SEND text
 * intent and opens the system chooser, titled with the page title.
 */
package cn.sydatro.view.xlist;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares a page of the app (a link with a title and a text) from a screen.
 */
public class XListHelper {

    private final Activity activity;
    private int parentLayoutId;

    public XListHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param layoutId the root layout of the screen that shares
     */
    public void setParentLayout(int layoutId) {
        parentLayoutId = layoutId;
    }

    /**
     * Offers the link to the apps that can send text; only while the parent layout is shown.
     */
    public void share(String url, String title, String text) {
        // Nothing happens while the activity is finishing or when the layout is not in its current
        // view tree.
        if (activity.isFinishing() || activity.findViewById(parentLayoutId) == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The text comes first and the URL goes on its own line after it.
        intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
