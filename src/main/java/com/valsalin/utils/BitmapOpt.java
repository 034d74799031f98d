/*
 * Static Bitmap helpers: take the bitmap held by a BitmapDrawable, write a bitmap to a file as the
 * JPEG bytes that ImageSwitch produces, and scale a bitmap to a given width with its height kept
 * in proportion.
 */
package com.valsalin.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapOpt {

	// BitmapDrawable 所持有的图片
	public static Bitmap drawableToBitmapByBD(Drawable drawable) {
		// The cast throws ClassCastException for any Drawable that is not a BitmapDrawable.
		return ((BitmapDrawable) drawable).getBitmap();
	}

	// 以JPEG格式保存到文件
	public static void saveJPGE_After(Bitmap bitmap, String path) throws IOException {
		FileOutputStream fos = new FileOutputStream(path);
		try {
			fos.write(ImageSwitch.bitmap2Byte(bitmap));
		} finally {
			fos.close();
		}
	}

	// 缩放到指定宽度, 保持宽高比
	public static Bitmap bitmapRoom(Bitmap bitmap, int width) {
		// Multiplying before dividing keeps integer precision: a 400x300 bitmap scaled to width
		// 100 gives 300*100/400 = 75.
		int height = bitmap.getHeight() * width / bitmap.getWidth();
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
