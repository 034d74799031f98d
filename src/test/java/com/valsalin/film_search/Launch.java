package com.valsalin.film_search;

import static com.valsalin.film_search.SiteServer.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn -q test -Dtest=Launch): Robolectric stands for the phone. Runs the film site
 * stand-in, opens MainActivity as Android does, lets its update check answer and draws the screen
 * into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	/**
	 * Native graphics mode, so the screen is really drawn into pixels.
	 */
	@Test
	public void launch() throws Exception {
		SiteServer site = SiteServer.shared();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> site.requests.contains(MainActivity.UPDATE_URL));
		long answered = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > answered);
		View screen = activity.getWindow().getDecorView();
		// Needs the decor view laid out by setup(); a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Relative to the working directory; target must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("FilmSite stand-in on port " + site.port + "; screen drawn into target/screen.png");
	}
}
