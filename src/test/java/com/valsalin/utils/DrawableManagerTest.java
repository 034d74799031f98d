/*
 * Tests of DrawableManager's bitmap cache. The first test fetches a thumbnail on a background
 * thread through the shared site server at width 60 and expects one handler message per fetch. It
 * checks that the bitmap is kept both in memory and as a file in SDCardUtils' cache folder, so a
 * memory miss is served from that file without a second request. A missing image still sends a
 * message but leaves no bitmap. The second test adds four entries and checks which ones survive
 * clearCacheBitmap.
 */
package com.valsalin.utils;

import static com.valsalin.film_search.SiteServer.waitFor;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valsalin.film_search.SiteServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawableManagerTest {
	/**
	 * Counts handler messages; it is touched only on the main looper, which waitFor drives.
	 */
	int heard;

	@Test
	public void fetchesAtTheGivenWidthAndKeepsItInMemoryAndTheCacheFolder() throws Exception {
		SiteServer site = SiteServer.shared();
		SDCardUtils.getInstance().setContext(RuntimeEnvironment.getApplication());
		DrawableManager manager = DrawableManager.getInstance();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				heard++;
			}
		};
		String url = "http://img.filmsite.example:8000/hspic.asp?h=DM1";
		assertTrue(manager.fetchDrawableOnThread(url, handler, 60));
		waitFor(() -> heard == 1);
		// The width travels to the server as "&width=60" appended to the URL.
		assertTrue(site.requests.contains(url + "&width=60"));
		assertEquals(60, manager.getBitmap(url, 60).getWidth());
		// Cache keys are the URL followed by the width and ".jpg"; url2FileName maps such a key to
		// the cache file name.
		String file = manager.url2FileName(url + 60 + ".jpg");
		waitFor(() -> SDCardUtils.getInstance().existsCacheFile(file));

		Uri uri = manager.getUri(url, 60);
		assertEquals(new File(SDCardUtils.getInstance().getCacheFilename(file)).length(), new File(uri.getPath()).length());

		// Dropping the memory copy forces getBitmap to read the cache file, and the single logged
		// request shows there was no refetch.
		manager.delBitmap(url + 60 + ".jpg");
		assertEquals(60, manager.getBitmap(url, 60).getWidth());
		assertEquals(1, site.requests.stream().filter(r -> r.equals(url + "&width=60")).count());

		String missing = "http://img.filmsite.example:8000/missing.jpg";
		assertTrue(manager.fetchDrawableOnThread(missing, handler, 60));
		waitFor(() -> heard == 2);
		assertNull(manager.getBitmap(missing, 60));
	}

	@Test
	public void clearingDropsTheLeastRecentlyFetchedFirst() {
		DrawableManager manager = new DrawableManager();
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		// getBitmap(name, 1) looks up name + "1.jpg". clearCacheBitmap(1) removes a and b, the
		// entries added with the two largest third arguments, and keeps c and d.
		manager.addBitmap("a1.jpg", bitmap, 3000);
		manager.addBitmap("b1.jpg", bitmap, 2000);
		manager.addBitmap("c1.jpg", bitmap, 1000);
		manager.addBitmap("d1.jpg", bitmap, 0);
		manager.clearCacheBitmap(1);
		assertNull(manager.getBitmap("a", 1));
		assertNull(manager.getBitmap("b", 1));
		assertNotNull(manager.getBitmap("c", 1));
		assertNotNull(manager.getBitmap("d", 1));
	}
}
