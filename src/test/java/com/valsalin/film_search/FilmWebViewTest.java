/*
 * Robolectric tests of the FilmWebView activity, each opened with an Intent whose "url" extra
 * names a film page. The first test checks three things. The page loads with JavaScript on, and
 * the favourite button toggles its selected look. The back button calls goBack only when the web
 * view can go back, and the close button finishes the activity. The second test fires the
 * page-finished callback, then calls the injected "demo" object by reflection the way the page
 * script would. A player address must become a play intent, or a browser intent to the player's
 * download page when no player app is installed.
 */
package com.valsalin.film_search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FilmWebViewTest {
	static final String PAGE = "http://www.filmsite.example/film/1.html";
	FilmWebView activity;
	WebView web;

	@Before
	public void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilmWebView.class).putExtra("url", PAGE);
		activity = Robolectric.buildActivity(FilmWebView.class, intent).setup().get();
		web = activity.findViewById(R.id.webView);
	}

	@Test
	public void showsThePageUnderItsBar() {
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		View fav = activity.findViewById(R.id.fav_btn);
		// getCurrent returns the state-list drawable for the present state, so a different object
		// after the click shows that the selected look was applied.
		Drawable normal = fav.getBackground().getCurrent();
		fav.performClick();
		assertTrue(fav.isSelected());
		assertNotSame(normal, fav.getBackground().getCurrent());
		fav.performClick();
		assertFalse(fav.isSelected());

		View back = activity.findViewById(R.id.goback_btn);
		ShadowWebView shadow = shadowOf(web);
		// With canGoBack false the click must not call goBack, so the count stays 0; it becomes 1
		// only after canGoBack is set to true.
		shadow.setCanGoBack(false);
		back.performClick();
		assertEquals(0, shadow.getGoBackInvocations());
		shadow.setCanGoBack(true);
		back.performClick();
		assertEquals(1, shadow.getGoBackInvocations());

		activity.findViewById(R.id.close_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void thePagesPlayerAddressGoesToThePlayerOrItsDownloadPage() throws Exception {
		shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
		// After the page finishes, the activity loads a javascript: URL, which the shadow records
		// as the last loaded URL.
		String script = shadowOf(web).getLastLoadedUrl();
		assertTrue(script.startsWith("javascript:"));
		assertTrue(script.contains("window.demo.clickOnAndroid(url)"));

		Object demo = shadowOf(web).getJavascriptInterface("demo");
		Method click = demo.getClass().getMethod("clickOnAndroid", String.class);
		// The interface object's class may not be public, so reflection needs setAccessible to
		// invoke its method.
		click.setAccessible(true);
		String film = "qvod://1024|7A2C1352C35964A30FB0B625CD9F646BDDA13C5D|film.rmvb|";
		assertEquals("hello", click.invoke(demo, film));
		// Idling the main looper runs any work the call queued there, so the started intent can be
		// read afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals("QvodPlayer.VIDEO_PLAY_ACTION", play.getAction());
		assertEquals(film, play.getDataString());

		// no player installed: a browser opens the player's download page
		SiteServer.onlyABrowserInstalled();
		click.invoke(demo, film);
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://down.manqvod.com/apk/qvod.htm", download.getDataString());
	}
}
