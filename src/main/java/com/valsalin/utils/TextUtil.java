/*
 * Measures text drawn with a Paint: the height of one line as descent minus ascent, and the width
 * of a string.
 */
package com.valsalin.utils;

import android.graphics.Paint;

public class TextUtil {

	// 一行文字的高度
	public static float getFontHeight(Paint paint) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Ascent is negative, so the subtraction adds both extents, for example 4 - (-12) = 16.
		return fm.descent - fm.ascent;
	}

	// 文字绘制出来的宽度
	public static float getStringWidth(Paint paint, String text) {
		return paint.measureText(text);
	}
}
