/*
 * Loads images by URL through three levels. The first is an in-memory map of soft references. The
 * second is a file in the SDCardUtils work folder, named by the MD5 of the URL. The last is a
 * download on a pool of three threads, which then fills both caches. Results from a download are
 * posted through a Handler bound to the thread that built the loader, so that thread needs a
 * Looper. One loadDrawable variant reports through a callback; the other sets an ImageView whose
 * tag still matches the URL.
 */
package com.valsalin.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.valsalin.utils.BitmapOpt;
import com.valsalin.utils.SDCardUtils;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader {
	/**
	 * Written from worker threads and read on the caller thread, so a concurrent map.
	 */
	public Map<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	/**
	 * Each loader has its own pool, so at most three downloads run at once for that instance.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(3);  
	private final Handler handler = new Handler();

	/**
	 * An empty URL is returned unchanged. Any other URL maps to the work folder plus "/" plus its
	 * 32-character MD5, and the storage check runs on every call.
	 */
	public static String urlImagePath(String imageUrl){
        String result = imageUrl;
        if(imageUrl.length()!=0){
        	String MD5Res=SDCardUtils.MD5(imageUrl);
        	SDCardUtils.getInstance().check();
        	result = SDCardUtils.workDir()+"/"+MD5Res;
        }
		return result;
	}

	public interface ImageCallback1 {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	/**
	 * On a memory or disk hit, the callback runs at once on the caller's thread and the drawable
	 * is returned. Otherwise null is returned and the callback runs later on the handler's thread.
	 * If is_Intent gives false, nothing is scheduled and the callback never runs.
	 */
	public Drawable loadDrawable(final Context context,final String imageUrl, final ImageCallback1 imageCallback) {
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			// A soft reference cleared by garbage collection falls through to the disk lookup.
			if (softReference.get() != null) {
				System.out.println("using softReference~!~");
				imageCallback.imageLoaded(softReference.get(), imageUrl);
				return softReference.get();
			}
		}
		//判断Sdcard缓存数据
        Drawable drawable_t = Drawable.createFromPath(urlImagePath(imageUrl));
        // createFromPath gives null when the file is missing or cannot be decoded, which moves on
        // to the network.
        if(drawable_t != null){
            imageCache.put(imageUrl,new SoftReference<Drawable>(drawable_t));
            imageCallback.imageLoaded(drawable_t, imageUrl);
            return drawable_t;
        }


		if(HttpUtils.is_Intent(context)){
            executorService.submit(new Runnable() {
		        public void run() {
					try{
						final Drawable drawable = HttpUtils.loadImageFromUrl(imageUrl);                  
						if(drawable!=null){
							// The memory entry is stored on the worker thread before the disk save
							// and before the result is posted.
							imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
							//保存Sdcard
							BitmapOpt.saveJPGE_After(BitmapOpt.drawableToBitmapByBD(drawable),urlImagePath(imageUrl));
							handler.post(new Runnable() {
								public void run() {
									imageCallback.imageLoaded(drawable, imageUrl);
								}
							});
						}
					}catch(Exception e ){
						// The rethrow is caught by the task's Future, which nothing reads, so the
						// failure is logged first.
						Log.e("AsyncImageLoader", "loading " + imageUrl + " failed", e);
						throw new RuntimeException(e);
					}
		        }
		    });
        }

		return null;
	}
	
	
	/**
	 * The tag is set first so a later download can tell whether the view still wants this URL. On
	 * a cache hit the drawable is only returned; the caller must set it on the view.
	 */
	public Drawable loadDrawable(final Context context,final String imageUrl, final ImageView imageView) {
		imageView.setTag(imageUrl);
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			if (softReference.get() != null) {
				System.out.println("using softReference~!~");
				return softReference.get();
			}
		}
		//判断Sdcard缓存数据
		Drawable drawable_t = Drawable.createFromPath(urlImagePath(imageUrl));
		if(drawable_t != null){
			imageCache.put(imageUrl,new SoftReference<Drawable>(drawable_t));
			return drawable_t;
		}else{
			if(HttpUtils.is_Intent(context)){
            executorService.submit(new Runnable() {
		        public void run() {
					try{
						final Drawable drawable = HttpUtils.loadImageFromUrl(imageUrl);                  
						if(drawable!=null){
							imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
							//保存Sdcard
							BitmapOpt.saveJPGE_After(BitmapOpt.drawableToBitmapByBD(drawable),urlImagePath(imageUrl));
							handler.post(new Runnable() {
								public void run() {
									// The view may have been reused for another URL by the time
									// this runs: only its latest URL is shown.
									if (imageUrl.equals(imageView.getTag())) {
										imageView.setImageDrawable(drawable);
									}
								}
							});
						}
					}catch(Exception e ){
						Log.e("AsyncImageLoader", "loading " + imageUrl + " failed", e);
						throw new RuntimeException(e);
					}
		        }
		    });
            }
		}
		return null;
	}	
}
