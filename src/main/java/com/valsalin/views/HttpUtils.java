/*
 * Network helpers: a connectivity check that DrawableManager answers, and a blocking download that
 * decodes a URL's stream into a Drawable.
 */
package com.valsalin.views;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valsalin.utils.DrawableManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class HttpUtils {

	// 是否有连接着的网络
	public static boolean is_Intent(Context context) {
		return DrawableManager.isNetworkAvailable(context);
	}

	// 从网络地址读取图片
	public static Drawable loadImageFromUrl(String url) throws IOException {
		InputStream is = new URL(url).openStream();
		try {
			return Drawable.createFromStream(is, "src");
		} finally {
			// The stream is closed even when decoding throws.
			is.close();
		}
	}
}
