/*
 * Wraps an inflated footer layout whose inner content view is what every method changes. setState
 * swaps the spinner and hint, the bottom margin lifts the content as the list is pulled up, and
 * hide and show collapse or restore its height.
 */
package cn.sydatro.view.xlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sydatro.R;

/**
 * The load-more footer of {@link XListView}. Pulling the list up raises it by a bottom margin.
 * It starts hidden, since loading more starts disabled.
 */
public class XListViewFooter extends LinearLayout {

    public static final int STATE_NORMAL = 0;
    /** release to load more */
    public static final int STATE_READY = 1;
    public static final int STATE_LOADING = 2;

    private View contentView;
    private TextView hintView;
    private ProgressBar progressBar;

    public XListViewFooter(Context context) {
        super(context);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
        addView(layout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView = layout.findViewById(R.id.xlistview_footer_content);
        hintView = (TextView) layout.findViewById(R.id.xlistview_footer_hint);
        progressBar = (ProgressBar) layout.findViewById(R.id.xlistview_footer_progressbar);
        hide();
    }

    public void setState(int state) {
        // NORMAL and READY differ only in hint text. LOADING hides the hint and shows the spinner
        // instead; any other value acts like NORMAL.
        progressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        hintView.setVisibility(state == STATE_LOADING ? View.GONE : View.VISIBLE);
        hintView.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
                : R.string.xlistview_footer_hint_normal);
    }

    public void setBottomMargin(int height) {
        // Negative heights are ignored, leaving the margin as it was; 0 puts the content back at
        // rest.
        if (height < 0) {
            return;
        }
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        lp.bottomMargin = height;
        contentView.setLayoutParams(lp);
    }

    public int getBottomMargin() {
        return ((LayoutParams) contentView.getLayoutParams()).bottomMargin;
    }

    public void hide() {
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        // Height 0 and GONE together make the footer take no room. show restores the WRAP_CONTENT
        // height and visibility.
        lp.height = 0;
        contentView.setLayoutParams(lp);
        contentView.setVisibility(View.GONE);
    }

    public void show() {
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        contentView.setLayoutParams(lp);
        contentView.setVisibility(View.VISIBLE);
    }
}
