/*
 * Draws a 103x103 RoundImageView filled with red into bitmaps and reads single pixels. Without
 * text, the corner is transparent while the centre and the lower right area are red. After
 * setText, the lower band turns a darker red while the centre stays red. Drawing into a canvas
 * clipped to its left 50 pixels leaves the right half untouched.
 */
package com.valsalin.views;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundImageViewTest {

	@Test
	public void drawsRoundedCornersAndTheCaptionBand() {
		RoundImageView view = new RoundImageView(RuntimeEnvironment.getApplication());
		view.setImageDrawable(new ColorDrawable(Color.RED));
		view.measure(View.MeasureSpec.makeMeasureSpec(103, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(103, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 103, 103);

		Bitmap plain = draw(view);
		// Pixel (1, 1) lies outside the rounded corner, so nothing is drawn there.
		assertEquals(0, Color.alpha(plain.getPixel(1, 1)));
		assertEquals(Color.RED, plain.getPixel(50, 50));
		assertEquals(Color.RED, plain.getPixel(90, 95));

		view.setText("A");
		Bitmap captioned = draw(view);
		assertEquals(Color.RED, captioned.getPixel(50, 50));
		int band = captioned.getPixel(90, 95);
		// Red below 230 with green at 0 means a darker shade over the red fill, not a different
		// colour.
		assertTrue(Color.red(band) < 230 && Color.green(band) == 0);

		// inside a parent that shows only its left half, the right half stays empty
		Bitmap half = Bitmap.createBitmap(103, 103, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(half);
		canvas.clipRect(0, 0, 50, 103);
		view.draw(canvas);
		assertEquals(Color.RED, half.getPixel(25, 50));
		// A value of 0 means the clipped half stays fully transparent.
		assertEquals(0, half.getPixel(75, 50));
	}

	/**
	 * Renders the view into a fresh 103x103 bitmap that matches its layout size.
	 */
	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(103, 103, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
