/*
 * Robolectric tests of XListView over an empty ArrayAdapter, with a listener that counts refresh
 * and load-more calls. One test taps the footer and checks its progress and hint views. The other
 * drives raw touch events through pull() and checks the header hint text.
 */
package com.valsalin.xlistview;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XListViewTest {
	XListView list;
	int loads, refreshes;

	@Before
	public void lay() {
		list = new XListView(RuntimeEnvironment.getApplication());
		list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1));
		list.setXListViewListener(new XListView.IXListViewListener() {
			public void onRefresh() {
				refreshes++;
			}

			public void onLoadMore() {
				loads++;
			}
		});
		// Without measure and layout, the header height read in the pull test would be 0.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 480);
	}

	@Test
	public void tappingTheFooterWhileLoadingStartsNothing() {
		View footer = list.findViewById(R.id.xlistview_footer_content);
		// The first tap starts a load and shows the progress bar; a second tap during that load
		// adds nothing.
		footer.performClick();
		assertEquals(1, loads);
		assertEquals(View.VISIBLE, list.findViewById(R.id.xlistview_footer_progressbar).getVisibility());
		footer.performClick();
		assertEquals(1, loads);
		// Once loading stops, the hint shows again and the next tap counts as a new load.
		list.stopLoadMore();
		assertEquals(View.VISIBLE, list.findViewById(R.id.xlistview_footer_hint_textview).getVisibility());
		footer.performClick();
		assertEquals(2, loads);
	}

	@Test
	public void pullingDownPastTheHeaderRefreshesOnlyWhenEnabled() {
		TextView hint = list.findViewById(R.id.xlistview_header_hint_textview);
		// Drag 10 px beyond the header content's height.
		int past = list.findViewById(R.id.xlistview_header_content).getHeight() + 10;
		pull(past);
		assertEquals(1, refreshes);
		assertEquals("正在加载…", hint.getText().toString());
		list.stopRefresh();
		assertEquals("下拉刷新", hint.getText().toString());

		// A 5 px drag starts no refresh, and neither does a full drag once pull refresh is off.
		pull(5);
		assertEquals(1, refreshes);
		list.setPullRefreshEnable(false);
		pull(past);
		assertEquals(1, refreshes);
	}

	void pull(int by) {
		long now = SystemClock.uptimeMillis();
		// Down at y 1, then move and up at y 1 + by, all at x 100, 100 ms apart, so the drag spans
		// exactly by pixels.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 1 + by, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, 1 + by, 0));
	}
}
