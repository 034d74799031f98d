package com.valsalin.film_search;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Runs the film site stand-in (stubs/FilmSite.java) on a free port and points the app's HTTP at it. */
public class SiteServer {
	private static SiteServer shared;
	private final Process process;
	public final int port;
	/** The addresses asked for, as the stand-in logs them. */
	public final List<String> requests = new CopyOnWriteArrayList<>();

	public SiteServer(String dataFolder) throws IOException {
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FilmSite.java", "0", dataFolder)
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String first = out.readLine();
		if (first == null || !first.startsWith("FilmSite listening on ")) {
			throw new IOException("the stand-in did not start: " + first);
		}
		// "FilmSite listening on 43121" gives 43121.
		port = Integer.parseInt(first.substring("FilmSite listening on ".length()));
		// Keeps draining the output so the process never stalls on a full pipe, and keeps each
		// "GET " line without its prefix; the list is read from the test thread while this one
		// adds.
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					if (line.startsWith("GET ")) requests.add(line.substring(4));
				}
			} catch (IOException e) {
				// the stand-in stopped
			}
		});
		// Daemon, so it never keeps the JVM alive.
		reader.setDaemon(true);
		reader.start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
	}

	/** One stand-in on the stub data for the whole run, set as the proxy. */
	public static SiteServer shared() throws IOException {
		if (shared == null) shared = new SiteServer("stubs/data");
		// Set on every call, as a test may have pointed the proxy elsewhere.
		shared.useAsProxy();
		return shared;
	}

	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	public void stop() {
		process.destroy();
	}

	/** Makes the phone one with a browser and without the player apps: their intents then fail. */
	public static void onlyABrowserInstalled() {
		// Starting an activity that nothing resolves now throws ActivityNotFoundException.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("browser.example", "browser.example.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		// Only http view intents resolve, so the player intents fail.
		web.addDataScheme("http");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		// Ten seconds of wall-clock time.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			// Runs work posted from background threads; the sleep gives those threads time to
			// progress.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One last idle, so work posted as the condition turned true is handled too.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
