/*
 * A ListView that adds one header row and one footer row when it is built, and reports two
 * gestures to an IXListViewListener. Releasing a drag that began with the list at its top and
 * travelled further than the header's height starts a refresh. Tapping the footer starts a load of
 * more rows. Each gesture sets a busy flag and shows a progress view. The owner must call
 * stopRefresh or stopLoadMore when its work ends, because the same gesture is ignored until then.
 */
package com.valsalin.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a header row (pull down to refresh) and a footer row (tap to load more).
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * Null until setXListViewListener is called; the start steps still switch their views then,
	 * but they notify no one.
	 */
	private IXListViewListener mListViewListener;

	private View mHeaderContent;
	private TextView mHeaderHint;
	private View mHeaderProgress;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;
	/**
	 * Y of the latest ACTION_DOWN in this view's coordinates. The ACTION_UP y is compared with it
	 * to get the drag distance.
	 */
	private float mDownY = -1;

	private View mFooterContent;
	private View mFooterHint;
	private View mFooterProgress;
	private boolean mPullLoading = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderProgress = header.findViewById(R.id.xlistview_header_progressbar);
		// Passing false for isSelectable keeps the header out of item clicks. Because the header
		// comes first, adapter row i sits at list position i + 1.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterHint = footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		// The mPullLoading guard drops taps while a load is running, so onLoadMore is not called
		// twice before stopLoadMore.
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mPullLoading) {
					startLoadMore();
				}
			}
		});
		addFooterView(footer, null, false);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Hiding only the content keeps the header row in the list; the flag also blocks the
		// gesture in dispatchTouchEvent.
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setPullLoadEnable(boolean enable) {
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * Does not check mPullLoading itself, so a direct call starts a load even while one is
	 * running.
	 */
	public void startLoadMore() {
		mPullLoading = true;
		mFooterHint.setVisibility(View.GONE);
		mFooterProgress.setVisibility(View.VISIBLE);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setVisibility(View.VISIBLE);
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderHint.setText(R.string.xlistview_header_hint_normal);
	}

	// 在顶部下拉超过表头的高度后松开: 刷新
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only DOWN and UP are examined, and MOVE events pass straight through. Example: with a 60
		// px header, DOWN at y=100 and UP at y=170 give 70 > 60, which refreshes; UP at y=150
		// gives 50, which does not.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && mEnablePullRefresh
				&& !mPullRefreshing && getFirstVisiblePosition() == 0
				&& ev.getY() - mDownY > mHeaderContent.getHeight()) {
			mPullRefreshing = true;
			mHeaderProgress.setVisibility(View.VISIBLE);
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
			if (mListViewListener != null) {
				mListViewListener.onRefresh();
			}
		}
		// Every event still reaches ListView afterwards, so scrolling and item clicks keep working
		// during a pull.
		return super.dispatchTouchEvent(ev);
	}
}
