/*
 * Checks the three sources AsyncImageLoader uses, in order. The first call returns null, fetches
 * in the background, hands the drawable to the callback and saves the bytes to a file named by the
 * URL's MD5. The next call returns the same cached object. Once the memory cache is cleared, a new
 * drawable is decoded from the file, and the site is still asked only once. When an ImageView is
 * passed instead of a callback, the loader fills the view after the fetch ends.
 */
package com.valsalin.views;

import static com.valsalin.film_search.SiteServer.waitFor;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.valsalin.film_search.SiteServer;
import com.valsalin.utils.SDCardUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AsyncImageLoaderTest {
	Drawable got;

	@Test
	public void fetchesOnceThenServesFromMemoryThenFromItsFile() throws Exception {
		SiteServer site = SiteServer.shared();
		Context context = RuntimeEnvironment.getApplication();
		AsyncImageLoader loader = new AsyncImageLoader();
		String url = "http://img.filmsite.example:8000/hspic.asp?h=AIL1";
		assertNull(loader.loadDrawable(context, url, (drawable, imageUrl) -> got = drawable));
		waitFor(() -> got != null);
		File file = new File(AsyncImageLoader.urlImagePath(url));
		assertEquals(SDCardUtils.MD5(url), file.getName());
		assertTrue(file.length() > 0);

		assertSame(got, loader.loadDrawable(context, url, new ImageView(context)));
		loader.imageCache.clear();
		// Clearing the in-memory map leaves the file, so the load is decoded again into a new
		// object without a request.
		Drawable fromFile = loader.loadDrawable(context, url, new ImageView(context));
		assertNotNull(fromFile);
		assertNotSame(got, fromFile);
		assertEquals(1, site.requests.stream().filter(url::equals).count());

		ImageView view = new ImageView(context);
		assertNull(loader.loadDrawable(context, url + "2", view));
		waitFor(() -> view.getDrawable() != null);
		assertTrue(site.requests.contains(url + "2"));
	}
}
