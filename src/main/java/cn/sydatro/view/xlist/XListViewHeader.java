/*
 * Keeps an inflated container inside this layout whose height is the amount shown. A pull sets
 * that height through setVisiableHeight, and setState swaps the hint text and the spinner.
 */
package cn.sydatro.view.xlist;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sydatro.R;

/**
 * The pull-down header of {@link XListView}. Its visible height grows as the list is pulled;
 * the content sits at its bottom.
 */
public class XListViewHeader extends LinearLayout {

    /** pull to refresh */
    public static final int STATE_NORMAL = 0;
    /** release to refresh */
    public static final int STATE_READY = 1;
    public static final int STATE_REFRESHING = 2;

    private LinearLayout container;
    private TextView hintView;
    private ProgressBar progressBar;
    private int state = STATE_NORMAL;

    public XListViewHeader(Context context) {
        super(context);
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
        // Nothing shows until the list is pulled.
        addView(container, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        setGravity(Gravity.BOTTOM);
        hintView = (TextView) container.findViewById(R.id.xlistview_header_hint);
        progressBar = (ProgressBar) container.findViewById(R.id.xlistview_header_progressbar);
    }

    public void setState(int state) {
        // Repeated calls with the current state return early, so the hint and spinner are only
        // touched on a real change.
        if (state == this.state) {
            return;
        }
        this.state = state;
        progressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
        // Any value other than READY or REFRESHING, including NORMAL, shows the normal hint text.
        switch (state) {
            case STATE_READY:
                hintView.setText(R.string.xlistview_header_hint_ready);
                break;
            case STATE_REFRESHING:
                hintView.setText(R.string.xlistview_header_hint_loading);
                break;
            default:
                hintView.setText(R.string.xlistview_header_hint_normal);
                break;
        }
    }

    public void setVisiableHeight(int height) {
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        // Negative heights become 0, so a pull of -20 px leaves the header closed.
        lp.height = Math.max(height, 0);
        container.setLayoutParams(lp);
    }

    public int getVisiableHeight() {
        // Reads the height straight from the container's params, so it returns what
        // setVisiableHeight last stored, or 0 from the constructor.
        return container.getLayoutParams().height;
    }
}
