/*
 * Encodes a bitmap as JPEG at quality 100 into an in-memory buffer and returns its bytes.
 */
package com.valsalin.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageSwitch {

	// 图片转成JPEG字节
	public static byte[] bitmap2Byte(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}
}
