/*
 * Robolectric tests of the MainActivity search screen. They run against a local HTTP site process
 * that SiteServer starts and sets as the JVM's HTTP proxy, so the app's requests for the film
 * site's hosts reach it and are logged in site.requests. Before each test, MainActivity's static
 * list, key and last position are reset, because those statics outlive an activity and would carry
 * over into the next test. Helpers enter a search and wait until its answer is handled, scroll a
 * result row into view, and read the next started intent. The tests cover the update check,
 * searching and paging, failures, the preview, handing a row to a player and the back key.
 */
package com.valsalin.film_search;

import static com.valsalin.film_search.SiteServer.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsalin.xlistview.XListView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	/**
	 * Toast text expected after a request fails.
	 */
	static final String FAILED = "请求失败，请检查你的网络";
	SiteServer site;
	MainActivity activity;
	XListView list;
	View footer;
	View footerHint;
	/**
	 * Temporary copy of the site data made by siteWith, kept so that a test can change a file
	 * after the server has started.
	 */
	File data;

	@Before
	public void start() throws Exception {
		site = SiteServer.shared();
		MainActivity.mListData.clear();
		MainActivity.mKey = "";
		MainActivity.mLastPos = 0;
		open();
	}

	void open() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = activity.findViewById(R.id.search_list);
		footer = list.findViewById(R.id.xlistview_footer_content);
		footerHint = list.findViewById(R.id.xlistview_footer_hint_textview);
	}

	/** Types the word and taps the search button; returns once the answer is handled. */
	void search(String word) {
		((EditText) activity.findViewById(R.id.text)).setText(word);
		activity.findViewById(R.id.search_icon).performClick();
		// The footer hint is shown by stopLoadMore, so its return marks the end of the request;
		// waitFor idles the main looper while it waits.
		waitFor(() -> footerHint.getVisibility() == View.VISIBLE);
	}

	/** The row of the i-th result, scrolled into view. */
	View row(int i) {
		// Position 0 is the header, so result i is at position i + 1. After idling lays out the
		// rows, the child index is that position minus the first visible position. For example, i
		// = 20 with position 21 first visible gives child 0.
		list.setSelection(i + 1);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
	}

	String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void opensTheSearchScreenAndAtVersionOneStartsNothing() {
		assertEquals("", ((EditText) activity.findViewById(R.id.text)).getText().toString());
		assertEquals("搜索", ((Button) activity.findViewById(R.id.search_icon)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ads_text).getVisibility());
		assertTrue(text(activity.findViewById(android.R.id.content), R.id.ads_text).length() > 0);
		assertEquals(View.INVISIBLE, list.getVisibility());

		// The update check runs when the activity opens. After its request is logged, 300 ms more
		// lets the answer be handled before the test checks that version one shows no toast and
		// starts nothing.
		waitFor(() -> site.requests.contains(MainActivity.UPDATE_URL));
		long answered = System.currentTimeMillis() + 300;
		waitFor(() -> System.currentTimeMillis() > answered);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(started());
	}

	/** A second stand-in, set as the proxy, on a copy of stubs/data with one file changed. */
	SiteServer siteWith(String file, String content) throws Exception {
		// Copying every file and then overwriting one leaves stubs/data untouched. The new server
		// becomes the proxy, so the caller must stop it; the next test's SiteServer.shared() sets
		// the shared server back as the proxy.
		data = Files.createTempDirectory("site").toFile();
		for (File f : new File("stubs/data").listFiles()) Files.copy(f.toPath(), new File(data, f.getName()).toPath());
		Files.writeString(new File(data, file).toPath(), content);
		SiteServer other = new SiteServer(data.getPath());
		other.useAsProxy();
		return other;
	}

	@Test
	public void aNewerVersionOpensItsAddressOnTheSiteOnly() throws Exception {
		SiteServer newer = siteWith("update.properties", "version=2\nurl=http://www.filmsite.example/v2.apk\n");
		try {
			// A fresh activity runs its update check against the proxy that siteWith just set.
			open();
			waitFor(() -> "有新的版本".equals(ShadowToast.getTextOfLatestToast()));
			Intent intent = started();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("http://www.filmsite.example/v2.apk", intent.getDataString());

			// The same version now points at another host. The second check, counted as the second
			// UPDATE_URL request, must not toast again (the count stays 1) and must start nothing.
			Files.writeString(new File(data, "update.properties").toPath(), "version=2\nurl=http://www.elsewhere.example/v2.apk\n");
			open();
			waitFor(() -> newer.requests.stream().filter(MainActivity.UPDATE_URL::equals).count() == 2);
			long answered = System.currentTimeMillis() + 300;
			waitFor(() -> System.currentTimeMillis() > answered);
			assertEquals(1, ShadowToast.shownToastCount());
			assertNull(started());
		} finally {
			newer.stop();
		}
	}

	@Test
	public void aResultWithAShortHashIsListed() throws Exception {
		// One tab-separated line holds the name, the size in bytes and the address; 1048576 bytes
		// is 1024*1024 and shows as "1 M".
		SiteServer other = siteWith("films.tsv", "Short 01\t1048576\tqvod://1048576|7A2C13|short.rmvb|\n");
		try {
			search("short");
			assertEquals(1, MainActivity.mListData.size());
			assertEquals("1 M", text(row(0), R.id.size));
		} finally {
			other.stop();
		}
	}

	@Test
	public void searchListsMatchingFilmsWithSizeAndThumbnail() {
		search("STAR");
		// The first page is requested with begin=0 and limit=50.
		assertTrue(site.requests.contains(MainActivity.SEARCH_URL + "key=STAR&begin=0&limit=50"));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ads_text).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		// eleven names hold "star"; the trailer's address has no "|" and is skipped
		assertEquals(10, MainActivity.mListData.size());
		// Ten results plus the header and footer rows make 12.
		assertEquals(12, list.getCount());
		View first = row(0);
		assertEquals("Star Harbor 01", text(first, R.id.title));
		assertEquals("362 M", text(first, R.id.size));
		assertEquals("1.29 G", text(row(3), R.id.size));
		ImageView icon = row(0).findViewById(R.id.icon);
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
		// The thumbnail is requested from hspic.asp with the entry's hash.
		assertTrue(site.requests.contains("http://img.filmsite.example:8000/hspic.asp?h="
				+ MainActivity.mListData.get(0).hash));

		// the keyboard's search action, with a word that no film holds
		EditText box = activity.findViewById(R.id.text);
		box.setText("无此影片");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> footerHint.getVisibility() == View.VISIBLE);
		// The key is sent percent-encoded as UTF-8.
		assertTrue(site.requests.contains(MainActivity.SEARCH_URL + "key=%E6%97%A0%E6%AD%A4%E5%BD%B1%E7%89%87&begin=0&limit=50"));
		assertEquals(0, MainActivity.mListData.size());
	}

	@Test
	public void theFooterLoadsTheNextPage() {
		search("");
		assertEquals(50, MainActivity.mListData.size());
		// Scrolling to the last result first brings the footer into the laid-out rows before it is
		// clicked.
		row(49);
		footer.performClick();
		waitFor(() -> footerHint.getVisibility() == View.VISIBLE);
		// The second page starts where the first ended: begin=50.
		assertTrue(site.requests.contains(MainActivity.SEARCH_URL + "key=&begin=50&limit=50"));
		Set<String> names = new HashSet<>();
		for (MainActivity.UrlInfo info : MainActivity.mListData) names.add(info.title);
		// Sixty distinct titles show that the second page was appended rather than a repeat of the
		// first.
		assertEquals(60, names.size());
		assertEquals(60, MainActivity.mListData.size());
	}

	@Test
	public void aFailedRequestSaysSo() throws Exception {
		int closed;
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening there.
		// Pointing the proxy at that port makes every request fail to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		System.setProperty("http.proxyPort", String.valueOf(closed));
		search("star");
		assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
		// stopLoadMore hides the progress bar, so GONE shows that the load state was ended after
		// the failure.
		assertEquals(View.GONE, list.findViewById(R.id.xlistview_footer_progressbar).getVisibility());
	}

	@Test
	public void thePreviewShowsTheSheetFrameByFrame() {
		search("star");
		MainActivity.UrlInfo film = MainActivity.mListData.get(0);
		View icon = row(0).findViewById(R.id.icon);
		// Robolectric moves the clock on by a frame for each redraw: let the thumbnails arrive first.
		waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				ImageView each = list.getChildAt(i).findViewById(R.id.icon);
				if (each != null && !(each.getDrawable() instanceof BitmapDrawable)) return false;
			}
			return true;
		});
		icon.performClick();
		ImageView image = activity.mPreview.mDialog.getContentView().findViewById(R.id.image);
		// Before the sheet arrives, the dialog's image centre reads 0xFF37474F; a change from that
		// value marks the first frame.
		assertEquals(0xFF37474F, pixel(image));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.mPreview.mDialog.isShowing());

		waitFor(() -> pixel(image) != 0xFF37474F);
		assertTrue(site.requests.contains("http://img.filmsite.example:8000/hbpic.asp?h=" + film.hash));
		Bitmap frame = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// Frames are 160x120, so pixel (80, 60) used by pixel() is the centre.
		assertEquals(160, frame.getWidth());
		assertEquals(120, frame.getHeight());
		int first = pixel(image);
		// The frame stays the same after 900 ms and changes after 100 ms more, so frames advance
		// once per 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertEquals(first, pixel(image));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNotEquals(first, pixel(image));

		activity.mPreview.mDialog.getContentView().findViewById(R.id.close).performClick();
		assertFalse(activity.mPreview.mDialog.isShowing());

		// When the preview is reopened, tapping its image closes the dialog and starts an intent
		// carrying the film's address.
		row(0).findViewById(R.id.icon).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		image.performClick();
		assertFalse(activity.mPreview.mDialog.isShowing());
		assertEquals(film.url, started().getDataString());
	}

	/**
	 * Reads the centre pixel of the 160x120 frame the image shows.
	 */
	static int pixel(ImageView image) {
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(80, 60);
	}

	@Test
	public void tappingARowHandsItToThePlayer() {
		search("");
		MainActivity.UrlInfo qvod = MainActivity.mListData.get(0);
		MainActivity.UrlInfo bdhd = MainActivity.mListData.get(2);
		assertTrue(qvod.url.startsWith("qvod://") && bdhd.url.startsWith("bdhd://"));

		// performItemClick takes the list position, which is 1 for result 0 because of the header.
		list.performItemClick(row(0), 1, 0);
		Intent intent = started();
		assertEquals("QvodPlayer.VIDEO_PLAY_ACTION", intent.getAction());
		assertEquals(qvod.url, intent.getDataString());
		assertEquals("video/*", intent.getType());

		list.performItemClick(row(2), 3, 0);
		intent = started();
		// A bdhd address goes to an explicit component and travels in the "bdhdurl" extra rather
		// than in the intent's data.
		assertEquals(new ComponentName("com.baidu.video", "com.baidu.video.ui.ThirdInvokeActivtiy"), intent.getComponent());
		assertEquals(bdhd.url, intent.getStringExtra("bdhdurl"));
	}

	@Test
	public void withNoPlayerADialogOffersItsDownload() {
		// With activity checks on and only a browser registered, starting the player intent fails,
		// so the activity asks whether to download the player.
		SiteServer.onlyABrowserInstalled();
		search("");

		list.performItemClick(row(0), 1, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("需要下载快播播放器？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button requests DOWNLOAD_URL from the site and opens the address it returns
		// in the browser; the wait covers that round trip.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertTrue(site.requests.contains(MainActivity.DOWNLOAD_URL));
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.filmsite.example/qvod_player.apk", intent.getDataString());

		list.performItemClick(row(0), 1, 0);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The negative button only dismisses the dialog.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void resultsStayOnReturnAndBackClearsThem() {
		search("");
		// Result 20 is at list position 21; the click records 20 in mLastPos, which is static and
		// so outlives this activity.
		list.performItemClick(row(20), 21, 0);
		assertEquals(20, MainActivity.mLastPos);

		// A new activity rebuilds from the static list: 50 rows plus header and footer, with row
		// 20 scrolled to the top.
		open();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ads_text).getVisibility());
		assertEquals(50, list.getCount() - 2);
		assertEquals(20, list.getFirstVisiblePosition());

		// BACK while results are shown clears the box, the list and the shown state instead of
		// finishing the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		assertEquals("", ((EditText) activity.findViewById(R.id.text)).getText().toString());
		assertEquals(0, MainActivity.mListData.size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ads_text).getVisibility());
		assertEquals(View.INVISIBLE, list.getVisibility());
	}
}
