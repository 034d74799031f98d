/*
 * Loads images by URL and target width through a memory map, a cache file on the SD card and HTTP,
 * in that order. Callers read with getBitmap and, on a miss, queue a request with
 * fetchDrawableOnThread. Two DownloadThread workers take requests from the bounded queue, check
 * the SD card, then download, and each request ends with a signal to its Handler. drawableMap and
 * useInfoMap share keys of the form URL + width + ".jpg", and clearCacheBitmap evicts entries by
 * their last_get time when memory runs short.
 */
package com.valsalin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

public class DrawableManager {
	private static DrawableManager _instance = null;
	/**
	 * Number of worker threads, and also the capacity of mUrlQueue.
	 */
	private static final int mThrNum = 2;
	
	/**
	 * Time of the last used_cnt reset in clearCacheBitmap; resets happen at most once per second.
	 */
	private long 			lastClear = 0;
	/**
	 * Holds at most two pending requests, so fetchDrawableOnThread turns callers away when both
	 * slots are taken.
	 */
	private BlockingQueue<SUrlInfo> mUrlQueue = new ArrayBlockingQueue<SUrlInfo>(mThrNum);
	private ArrayList<Thread>	mThreadArray = new ArrayList<Thread>();
	private Context 			mContext = null;
	
	private final Map<String, Bitmap> 		drawableMap			= new ConcurrentHashMap<String, Bitmap>();
	/**
	 * Marks requests a worker is handling, keyed by URL + width without ".jpg"; the value is only
	 * a marker.
	 */
	private final Map<String, Integer>	 	threadMap			= new ConcurrentHashMap<String, Integer>();
	/**
	 * Same keys as drawableMap; last_get decides eviction order.
	 */
	private final Map<String, SUseInfo>		useInfoMap	= new ConcurrentHashMap<String, SUseInfo>();
	
	static public class SUseInfo {
		public long 			used_cnt	= 0;
		public long     		last_get    = 0;
	} 
	
	public class SUrlInfo {
		public String 	url;
		public int   	width;
		public Handler	handler;
	}
	
	public class DownloadThread extends Thread
	{
		public DownloadThread()
		{
			super();
		}
		
		@Override
		public void run() {
			// Each loop handles one request, and every path below that passes the duplicate check
			// removes its threadMap mark.
			while (!isInterrupted()){
				SUrlInfo url_info = null;
				try {
					url_info = mUrlQueue.take();
				} catch (InterruptedException e) {
					Log.e(getClass().getName(),"Download thread intterupted");
					continue;
				}
				String urlString = url_info.url;
				int    width		= url_info.width;
				Handler handler = url_info.handler;
				String key_url	= urlString + width;
				
				// Skips a request whose URL and width another worker is already handling; its
				// Handler gets no message.
				if (threadMap.containsKey(key_url)){
					Log.e(getClass().getSimpleName(),"contain url");
					continue;
				}
				
				threadMap.put(key_url, 1);
				// A cache file hit also fills drawableMap (through addBitmap), so the signal below
				// is enough for getBitmap to find it.
				Bitmap bm = getFromSDCard(urlString, width);
				if( bm != null )
				{
					// Message 0 carries no bitmap, and the same message is sent on failure.
					handler.sendEmptyMessage(0);
					threadMap.remove(key_url);
					continue;
				}
				
				// Goes through getBitmap first, so a bitmap cached meanwhile is not downloaded
				// again.
				bm = fetchDrawable(urlString, width);
				if (bm == null)
				{
					handler.sendEmptyMessage(0);
					threadMap.remove(key_url);
					continue;
				}
				
				// Signals before the cache file is written, since the bitmap is already in
				// drawableMap.
				handler.sendEmptyMessage(0);
				
				// Builds the same file name that getFromSDCard and getUri look up.
				String url = urlString + width + ".jpg";
				String files = url2FileName(url);
				try {
					SDCardUtils.getInstance().saveCacheFile(files, ImageSwitch.bitmap2Byte(bm) );
				} catch( Exception ex )	{ Log.e(getClass().getSimpleName(), ex.toString()); }
					catch( OutOfMemoryError ex) {  Log.e(getClass().getSimpleName(), ex.toString()); clearCacheBitmap(3); }
				
				threadMap.remove(key_url);
			} //end while
		}
	}
	
	/**
	 * Lazy singleton without locking; the first call creates the two workers.
	 */
	public static DrawableManager getInstance() {
	    if (_instance == null) {
	       _instance = new DrawableManager();
	    }
	    
	    return _instance;
	}
	
	/**
	 * Each instance starts its own two workers, which block on take() until a request arrives.
	 */
	public DrawableManager() {
		for( int i = 0; i < mThrNum; i++ )
		{
			Thread thread = new DownloadThread();
			mThreadArray.add(thread);
			thread.start();
		}
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
	
	/**
	 * A key such as "http://a/b.png120.jpg" (the URL, the width and ".jpg") becomes the file name
	 * "http___a_b.png120.jpg". Because "?", "&" and "=" are dropped rather than replaced, different
	 * query strings can map to the same file.
	 */
	public String url2FileName(String url)
	{
		return url.replace("/", "_")
						.replace(":", "_")
						.replace("?", "")
						.replace("&", "")
						.replace("=", "")
						.trim();
	}
	
	
	public Bitmap getBitmap(String urlString, int width)
	{
		// Empty URL gives null; a null URL throws from length().
		if (urlString.length() == 0 )
			return null;
		
		Bitmap bm = null;
		String url_key = urlString + width + ".jpg";
		if (drawableMap.containsKey(url_key))
		{
			bm = drawableMap.get(url_key);
		}
		
		if (bm == null)
		{
			bm = getFromSDCard(urlString, width);
		}
		
		if (bm != null)
		{
			// getFromSDCard has already added a use entry (count 0), so a file hit takes the else
			// branch and ends with count 1.
			if( !useInfoMap.containsKey(url_key) )
			{
				SUseInfo use_info = new SUseInfo();
				use_info.used_cnt = 1;
				use_info.last_get = System.currentTimeMillis();
				useInfoMap.put(url_key, use_info);
			}
			else
			{
				// A download thread may have evicted the entry since the check.
				SUseInfo use_info = useInfoMap.get(url_key);
				if( use_info != null )
				{
					use_info.used_cnt++;
					use_info.last_get = System.currentTimeMillis();
				}
			}
		}
		
		return bm;
	}
	
	public Uri getUri(String urlString, int width)
	{
		Uri   uri = null;
		
		String url_key = urlString + width + ".jpg";
		String files = url2FileName(url_key);
		boolean  is_file_exist = SDCardUtils.getInstance().existsCacheFile(files);
		try {
			if( !is_file_exist
					|| 0 > SDCardUtils.getInstance().CopySdcardFile(SDCardUtils.getInstance().getCacheFilename(files),
							SDCardUtils.workDir() + files) ) {
				// no cached copy to expose
			} else {
				File f = new File(SDCardUtils.workDir() + files);
				uri = Uri.fromFile(f);
			}
		} catch( Exception ex )	{
		} 
		
		return uri;
	}

	
	public void addBitmap(String url, Bitmap bm, long left_ms)
	{
		drawableMap.put(url, bm);
		SUseInfo use_info = new SUseInfo();
		use_info.used_cnt = 0;
		// Dating last_get back by left_ms makes the entry look older, so eviction takes it sooner;
		// downloads pass 5000, cache file loads pass 0.
		use_info.last_get = System.currentTimeMillis() - left_ms;
		useInfoMap.put(url, use_info);
	}
	
	public void delBitmap(String url)
	{
		drawableMap.remove(url);
		useInfoMap.remove(url);
	}
	
	public void clearCacheBitmap(int del_cnt)
	{
		try {
			 // evict about half of the cache, least recently fetched entries first
			 del_cnt = drawableMap.size() > 1 ? drawableMap.size()/2 : 1;
			 // E.g. 7 entries evicts 3 and 1 entry evicts 1; the size check stops the loop once
			 // the map is empty.
			 for( int i = 0; i < del_cnt && drawableMap.size() > 0; i++ )
			 {
				 long cnt = -1;
				 long get_time = 0;
				 String url = null;
				 // Linear scan for the entry with the smallest last_get; the first entry seeds the
				 // minimum, so cnt stays -1 only when useInfoMap is empty.
				 Iterator<String> it=useInfoMap.keySet().iterator();  
				 while(it.hasNext()){
					String key = it.next();
					SUseInfo use_info = useInfoMap.get(key);
					if( cnt < 0 ) {
						url = key;
						cnt = use_info.used_cnt;
						get_time = use_info.last_get;
					} else {
						if( use_info.last_get < get_time ) {
						url = key;
							cnt = use_info.used_cnt;
							get_time = use_info.last_get;
						}
					} 
				 }

				 if( cnt >= 0 ) {
					 delBitmap(url);
				 }	
			 }
			 	
			 // Resets all use counts when more than 1000 ms have passed since the last reset.
			 if( (lastClear + 1*1000) < System.currentTimeMillis() )
			 {
				 Iterator<String> it=useInfoMap.keySet().iterator();  
				 while(it.hasNext()){
					String key = it.next();
					SUseInfo use_info = useInfoMap.get(key);
					use_info.used_cnt = 0;
				 }
				 lastClear = System.currentTimeMillis();
			 }
		}
		catch ( Exception ex) {
			Log.e(getClass().getName(), ex.toString());
		}
		
		System.gc();
	}
	

	//只能在子线程里使用
	private Bitmap fetchDrawable(String urlString, int width) {
		Bitmap bm = getBitmap(urlString, width);
		if( bm != null )
		{
			return bm;
		}

		String url = urlString + width + ".jpg";
		Log.d(getClass().getSimpleName(), "image url:" + urlString);
		try {
			InputStream is = null;
			try {
				String get_url = urlString;
				if( get_url.indexOf("?") < 0 )
					get_url = get_url + "?";
				else
					get_url = get_url + "&";
				
				//做图片缓存时，应该将width传过去，少做一次图片压缩
				get_url = get_url + "width=" + width;
				is = fetch(get_url);
			} catch( OutOfMemoryError ex) {  
				Log.w(getClass().getSimpleName(),
								"Out of Memeory on fectch url image");
				clearCacheBitmap(3);
				return null;
			}
			
			try {
				bm = BitmapFactory.decodeStream(is);
				if (bm != null) {
					//图片太大，压缩成更小尺寸的图片
					Bitmap bm_room = bm;
					// Only images wider than the target are scaled down and their originals
					// recycled; narrower ones are kept as decoded.
					if( bm.getWidth() > width ) {
						bm_room = BitmapOpt.bitmapRoom(bm, width);
						bm.recycle();
					}
					
					//添加到缓存当中
					addBitmap(url, bm_room, 5*1000);
					return bm_room;
				} else {
					Log.w(getClass().getSimpleName(), "could not get thumbnail");
				}
			} catch( OutOfMemoryError ex) { 
				Log.e(getClass().getSimpleName(), ex.toString());
				// Try to force some garbage collection.
				clearCacheBitmap(3);
			} finally {
				// closing the stream also lets its connection go, whatever decoding did
				is.close();
			}

			return null;
		} catch (MalformedURLException e) {
			Log.e(getClass().getSimpleName(), "fetchDrawable failed", e);
			return null;
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "fetchDrawable failed", e);
			return null;
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "fetchDrawable failed", e);
			return null;
		}
	}
	
	/**
	 * Returns null when the file is missing, unreadable or fails to decode; a file that decodes to
	 * null is deleted so later calls go to the network.
	 */
	private Bitmap getFromSDCard(String urlString, int width) {
		String url = urlString + width + ".jpg";
		String files = url2FileName(url);

		try {
			if (SDCardUtils.getInstance().existsCacheFile(files)) {
				try {
					Bitmap bm = BitmapFactory.decodeFile(
									SDCardUtils.getInstance().getCacheFilename(files)
									);
					if( bm != null ) {
						Bitmap bm_room = bm;
						if( bm_room.getWidth() > width ) {
							bm_room = BitmapOpt.bitmapRoom(bm, width);
							bm.recycle();
						}
							
						// Cache file loads get no backdating, so they outlast fresh downloads
						// during eviction.
						addBitmap(url, bm_room, 0);
						return bm_room;
					}else {
						SDCardUtils.getInstance().delCacheFile(files);
					}
				} catch( Exception ex ) { Log.e(getClass().getSimpleName(), ex.toString()); 
				} catch( OutOfMemoryError ex) {  Log.e(getClass().getSimpleName(), ex.toString()); clearCacheBitmap(3); }
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.toString());
		}
		
		return null;
	}

	/**
	 * Returns false when no network is connected (checked only after setContext), on an empty URL,
	 * or when the queue is full; true means a worker will take the request.
	 */
	public boolean fetchDrawableOnThread(String urlString, Handler ui_handler, int width)
	{
		boolean ret = false;
		
		if (mContext != null && !isNetworkAvailable(mContext) ) {
			return ret;
		}
		
		if (urlString.length() == 0) {
			return ret;
		}
		
		try {
			// Size check and add are separate steps, so add can still fail on a full queue; that
			// exception is caught and the method returns false.
			if (mUrlQueue.size() < mThrNum) {
				SUrlInfo url_info = new SUrlInfo();
				url_info.handler = ui_handler;
				url_info.url = urlString;
				url_info.width = width;
				if (mUrlQueue.add(url_info)) {
					ret = true;
				}
			}
		} catch( Exception ex ) {
			Log.e(getClass().getSimpleName(), "add urlqueue error");
		}
		
		return ret;
	}
	
	private InputStream fetch(String urlString) throws MalformedURLException, IOException {
		URL url = new URL(urlString);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		// 30 s to connect, and 30 s at most between bytes read, so a stalled server frees the worker.
		con.setConnectTimeout(30000);
		con.setReadTimeout(30000);
		return con.getInputStream();
	}
	
	public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports true if any network is in the CONNECTED state, whatever its type.
        NetworkInfo[] info = mgr.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }

        return false;
	}
}
