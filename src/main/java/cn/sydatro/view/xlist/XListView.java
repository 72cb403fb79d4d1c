package cn.sydatro.view.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import cn.sydatro.R;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class XListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * -1 means no gesture is being tracked. onTouchEvent reseeds it from the next event.
	 */
	private float lastY = -1;// save event y
	private Scroller scroller;// used for scroll back
	private OnScrollListener scrollListener;// user's scroll listener

	// the interface to trigger refresh and load more.
	private XListViewListener listener;

	// -- header view
	private XListViewHeader header;
	// header view content, use it to calculate the Header's height. And hide it
	// when disable pull refresh.
	private RelativeLayout headerContent;
	private TextView headerTime;
	private int headerHeight;// header view's height
	private boolean pullRefreshEnabled = true;// enable or disable pull refresh
	private boolean refreshing = false;// is refreashing.
	private boolean pullLoadEnabled;// enable or disable load more feature.

	// -- footer view
	private XListViewFooter footer;
	private int totalItemCount;// for detect the scroll to bottom.
	private boolean loading;// is loading more.

	// -- other var
	private boolean footerAdded = false;
	private final static int SCROLL_DURATION = 400;// scroll back down duration
	/**
	 * Finger movement is divided by this value, so a 90 px drag moves the header or footer by 50
	 * px.
	 */
	private final static float OFFSET_RATIO = 1.8f;// drag resistance ratio
	/**
	 * 0 means the scroller animates the header's visible height, and 1 means the footer's bottom
	 * margin. computeScroll reads this.
	 */
	private int scrollMode;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

		scroller = new Scroller(context, new DecelerateInterpolator());

		// receive scroll events here and forward them to the user's listener.
		super.setOnScrollListener(this);

		// init header view
		header = new XListViewHeader(context);
		headerContent = (RelativeLayout) header
				.findViewById(R.id.xlistview_header_content);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		// The header is added here, before any adapter. The footer waits for setAdapter.
		addHeaderView(header);

		// init footer view
		footer = new XListViewFooter(context);

		// init header height
		header.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						// headerHeight is 0 until the first layout pass. Before that, any pull
						// counts as past the refresh threshold.
						headerHeight = headerContent.getHeight();
						// The listener is removed after its first run, so later layouts do not
						// change the threshold.
						getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// add the footer view only once.
		if (!footerAdded) {
			// The footer is added only once, however often the adapter is replaced.
			footerAdded = true;
			addFooterView(footer);
		}
		super.setAdapter(adapter);
	}

	/**
	 * enable or disable pull down refresh feature.
	 * 
	 * @param enable
	 */
	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnabled = enable;
		if (!pullRefreshEnabled) {// disable, hide the content
			headerContent.setVisibility(View.INVISIBLE);
		} else {
			headerContent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * enable or disable pull up load more feature.
	 * 
	 * @param enable
	 */
	public void setPullLoadEnable(boolean enable) {
		pullLoadEnabled = enable;
		if (!pullLoadEnabled) {
			footer.hide();
			footer.setOnClickListener(null);
		} else {
			// Enabling clears loading. A load still in flight is forgotten, and stopLoadMore then
			// has no effect.
			loading = false;
			footer.show();
			footer.setState(XListViewFooter.STATE_NORMAL);
			footer.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					NBSEventTraceEngine.onClickEventEnter(v, this);
					startLoadMore();
					NBSEventTraceEngine.onClickEventExit();
				}
			});
		}
	}

	/**
	 * stop refresh, reset header view.
	 */
	public void stopRefresh() {
		// This only resets when a refresh is running, so repeated calls have no effect.
		if (refreshing == true) {
			refreshing = false;
			resetHeader();
		}
	}

	/**
	 * stop load more, reset footer view.
	 */
	public void stopLoadMore() {
		if (loading == true) {
			loading = false;
			footer.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	/**
	 * set last refresh time
	 * 
	 * @param time
	 */
	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	private void notifyFooterListener() {
		if (scrollListener instanceof XListViewFooterListener) {
			((XListViewFooterListener) scrollListener).onFooterAttached(this);
		}
	}

	private void updateHeader(float delta) {
		header.setVisiableHeight((int) delta + header.getVisiableHeight());
		if (pullRefreshEnabled && !refreshing) {
			// Past the measured content height the header gets state 1, otherwise state 0. While a
			// refresh is running, the state is left as is.
			if (header.getVisiableHeight() > headerHeight) {
				header.setState(XListViewHeader.STATE_READY);
			} else {
				header.setState(XListViewHeader.STATE_NORMAL);
			}
		}
		// This keeps the list pinned to the top while the header grows.
		setSelection(0); 
	}

	private void resetHeader() {
		int height = header.getVisiableHeight();
		if (height == 0)
			return;
		// While refreshing, a header at or below full height stays as it is, and a taller one
		// springs back to exactly headerHeight. Otherwise it collapses to 0.
		if (refreshing && height <= headerHeight)
			return;
		int finalHeight = 0;
		if (refreshing && height > headerHeight)
			finalHeight = headerHeight;
		scrollMode = 0;
		// dy is negative, so currY runs from height down to finalHeight over 400 ms.
		scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void updateFooter(float delta) {
		int height = footer.getBottomMargin() + (int) delta;
		if (pullLoadEnabled && !loading) {
			// 25 is the same margin threshold that onTouchEvent uses on release to start a load.
			if (height > 25) {
				footer.setState(XListViewFooter.STATE_READY);
			} else {
				footer.setState(XListViewFooter.STATE_NORMAL);
			}
		}
		footer.setBottomMargin(height);

	}

	private void resetFooter() {
		int height = footer.getBottomMargin();
		if (height > 0) {
			scrollMode = 1;
			scroller.startScroll(0, height, 0, -height, SCROLL_DURATION);
			invalidate();
		}
	}

	private void startLoadMore() {
		// loading is set before the listener runs, so calling stopLoadMore inside onLoadMore still
		// resets the footer.
		loading = true;
		footer.setState(XListViewFooter.STATE_LOADING);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If no ACTION_DOWN was recorded, this seeds lastY so the first move gives a delta of 0
		// instead of a jump measured from -1.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// When both ends are visible, for example in a list shorter than the screen, the
			// header takes priority.
			if (getFirstVisiblePosition() == 0
					&& (header.getVisiableHeight() > 0 || deltaY > 0)) {
				// the first item is showing, header has shown or pull down.				
				updateHeader(deltaY / OFFSET_RATIO);
					// The footer listener is told on every header drag step.
					notifyFooterListener();
			} else if (getLastVisiblePosition() == totalItemCount - 1
					&& (footer.getBottomMargin() > 0 || deltaY < 0)) {
				// last item, already pulled up or want to pull up.
				updateFooter(-deltaY / OFFSET_RATIO);
			}
			break;
		// UP, CANCEL and any other action end the gesture and settle the header or footer.
		default:
			lastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// invoke refresh
				if (pullRefreshEnabled
						&& header.getVisiableHeight() > headerHeight) {
					// A refresh fires only when released past the full header height. resetHeader
					// then holds the header at headerHeight until stopRefresh.
					refreshing = true;
					header.setState(XListViewHeader.STATE_REFRESHING);
					if (listener != null) {
						listener.onRefresh();
					}
				}
				resetHeader();
			} else if (getLastVisiblePosition() == totalItemCount - 1) {
				// invoke load more.
				if (pullLoadEnabled
						&& footer.getBottomMargin() > 25) {
					startLoadMore();
				}
				resetFooter();
			}
			break;
		}
		boolean handled = false;
		// Exceptions thrown by ListView's own handling are swallowed, and the event is then
		// reported as unhandled.
		try {
		  handled = super.onTouchEvent(ev);
		}catch(Exception e) {			
		}
		return handled;
	}

	@Override
	public void computeScroll() {
		// Each frame writes the scroller position to the view chosen by scrollMode and requests
		// another frame until the animation ends.
		if (scroller.computeScrollOffset()) {
			if (scrollMode == 0) {
				header.setVisiableHeight(scroller.getCurrY());
			} else {
				footer.setBottomMargin(scroller.getCurrY());
			}
			postInvalidate();
			notifyFooterListener();
		}
		super.computeScroll();
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// The list stays its own scroll listener. The caller's listener is only stored here and is
		// called from onScroll and onScrollStateChanged.
		scrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// send to user's listener
		this.totalItemCount = totalItemCount;
		// totalItemCount includes the header and, once added, the footer. At the very bottom, the
		// last visible position equals totalItemCount - 1.
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	public void setXListViewListener(XListViewListener l) {
		listener = l;
	}

	/**
	 * you can listen ListView.OnScrollListener or this one. it will invoke
	 * onFooterAttached when the header is pulled or header/footer scroll back.
	 */
	public static interface XListViewFooterListener extends
			AbsListView.OnScrollListener {
		public void onFooterAttached(View view);
	}

	/**
	 * implements this interface to get refresh/load more event.
	 */
	public interface XListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
