/*
 * Runs a paged keyword search against a remote JSON service, lists the results with thumbnails,
 * and hands a chosen result either to a web view or to an external player app. The search icon or
 * the keyboard's search action stores the key in mKey, clears the shared result list and asks the
 * list view to start loading more. The list's load-more listener calls beginSearch, which fetches
 * on a background thread and posts the raw text to mHandler; mHandler parses it on the main
 * thread, appends to mListData and refreshes the adapter. Because mListData, mKey and mLastPos are
 * static, results and scroll position outlive a recreated activity, and onStart restores them.
 */
package com.valsalin.film_search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsalin.xlistview.XListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	ArrayAdapter mAdapter;
	/**
	 * Chooses, in onItemClick, between opening the result's address in FilmWebView and passing it
	 * to play.
	 */
	boolean WEB_MODE=false;
	View mContentView;
	/**
	 * Shared by every instance of the activity and wrapped directly by the adapter; its size is
	 * the begin offset of the next search request.
	 */
	static List<UrlInfo> mListData = new LinkedList<UrlInfo>();
    /**
     * Last submitted search key, static so onStart can put it back into the search box.
     */
    static String mKey = "";
    EditText mSearchEdit;
    XListView mListView;
    PreviewDialog mPreview;
    /**
     * Zero-based data index of the last clicked result, scrolled back to by onStart when results
     * exist.
     */
    static int mLastPos = 0;
    TextView mAdsText;

    /**
     * Main-thread receiver for beginSearch replies: arg1 0 means msg.obj holds the response text,
     * while -1 (empty reply) and -2 (request threw) show the error toast.
     */
    Handler mHandler=new Handler()
	{
	    public void handleMessage(Message msg)
	    {
	    	if(msg.arg1 == 0)
	    	{
		    	String res = (String)msg.obj;
		    	try {
		    		// The reply must be a JSON array of objects with url, name and size; a
		    		// malformed entry aborts the loop there, leaving entries added before it in
		    		// mListData, and shows the error toast.
		    		JSONArray obj = new JSONArray(res);
					for (int i = 0; i < obj.length(); i++) {
						JSONObject json = obj.getJSONObject(i);
						String url = json.getString("url");
						String name = json.getString("name");
						long size = json.getLong("size");
						UrlInfo urlinfo = new UrlInfo();
						urlinfo.title = name;
						urlinfo.url = url;
						urlinfo.size = getSizeStr(size);
						// Only addresses containing '|' are kept, and the hash is at most the 40
						// characters after the first '|': a tail of 50 characters keeps its first
						// 40, a tail of 10 keeps all 10.
						int start = url.indexOf("|");
						if (start < 0) continue;
						urlinfo.hash = url.substring(start + 1, Math.min(url.length(), start + 41));
						mListData.add(urlinfo);
					}
			    	mAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
		 			Toast.makeText(MainActivity.this, "请求失败，请检查你的网络", Toast.LENGTH_SHORT).show();
				}
	    	}
	    	else
	    	{
	 			Toast.makeText(MainActivity.this, "请求失败，请检查你的网络", Toast.LENGTH_SHORT).show();
	    	}
	    	// Both stop calls run whatever the outcome, so the list leaves its loading state after
	    	// a failure too.
	    	mListView.stopLoadMore();
	    	mListView.stopRefresh();
	    }
	};
	
    /**
     * Handles the update check reply, a JSON object whose url is opened in a browser only when its
     * version beats the field version and isSiteUrl accepts the address; non-zero outcomes are
     * ignored silently.
     */
    Handler updateHandler=new Handler()
	{
	    public void handleMessage(Message msg)
	    {
	    	if(msg.arg1 == 0)
	    	{
		    	String res = (String)msg.obj;
		    	try {
		    		JSONObject obj = new JSONObject(res);
		    		if(obj.getInt("version") > version && isSiteUrl(obj.getString("url")))
		    		{
		    			Toast.makeText(MainActivity.this, "有新的版本", Toast.LENGTH_LONG).show();
		    			// Raising version means a later reply with the same number won't open the
		    			// browser again within this instance.
		    			version = obj.getInt("version");
		    			// 下载
		    			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(obj.getString("url")));       
		                startActivity(browserIntent); 
		    		}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    }
	};
    
    
    /**
     * Truncates to whole megabytes first, then prints megabytes below 1024 and gigabytes with two
     * decimals otherwise: 1,572,864 bytes gives "1 M", 3,221,225,472 bytes gives 3072 MB and so
     * "3.00 G", and anything under 1 MB gives "0 M".
     */
    public static String getSizeStr(long size)
    {
		long total = size;
		total /= 1024;	// 以K为单位
    	total /= 1024;		// 以M为单位
    	String total_str;
    	if(total < 1024)
    	{
    		total_str  = String.format("%d M", total);
    	}
    	else
    	{
    		float totals = total / 1024.0f;
    		total_str = String.format("%.2f G", totals);
    	}
    	return total_str;
    }
    /**
     * beginSearch appends the key, begin and limit parameters right after the '?'.
     */
    static final String SEARCH_URL="http://api.filmsite.example:50000/search?";
    static final String UPDATE_URL="http://api.filmsite.example:50000/update";
    static final String DOWNLOAD_URL="http://api.filmsite.example:50000/qvod_download";
    static final String SITE_DOMAIN="filmsite.example";

    /** Whether an address that the update reply names is a web address on the site's own domain. */
    static boolean isSiteUrl(String url)
    {
    	Uri uri = Uri.parse(url);
    	String host = uri.getHost();
    	return ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
    		&& host != null && (host.equals(SITE_DOMAIN) || host.endsWith("." + SITE_DOMAIN));
    }
	/**
	 * One search result: display title, formatted size, the address handed to play or the web
	 * view, and the hash that builds thumbnail and preview image addresses.
	 */
	static class UrlInfo {
		public String title;
		public String size;
		public String url;
		public String hash;
	}
	
	/**
	 * Binds UrlInfo entries to rows of the given layout, keeping each row's views in a ViewHolder
	 * stored as the row's tag so recycled rows skip the lookups.
	 */
	public class ListAdapter extends ArrayAdapter<UrlInfo> {
		int layoutResourceId;
		Context context;
		List<UrlInfo> data = null;

		public ListAdapter(Context context, int layoutResourceId,
				List<UrlInfo> data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;

			final UrlInfo item = data.get(position);
			if (row == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);
				TextView title = row.findViewById(R.id.title);
				TextView size = row.findViewById(R.id.size);
				ImageView icon = row.findViewById(R.id.icon);

				holder = new ViewHolder();
				holder.title = title;
				holder.size = size;
				holder.imageView = icon;

				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			// The holder remembers the hash it last loaded for, so a recycled row showing the same
			// result skips the image request and listener setup; a new holder starts with an empty
			// hash, so it loads unless the item's hash is empty too.
			if(!holder.hash.equals(item.hash))
			{
				holder.hash = item.hash;
	            // A non-null return is a drawable available now and is set directly; the ImageView
	            // is also handed to the loader.
	            Drawable cachedImage = PreviewDialog.mAsyncImageLoader.loadDrawable(context,
	                "http://img.filmsite.example:8000/hspic.asp?h="+item.hash, holder.imageView);
	           if (cachedImage != null) {
	              holder.imageView.setImageDrawable(cachedImage);
	           }
	  			// showPopupWindow has to run before setImageUrl, because it is what finds the
	  			// preview's image view that setImageUrl writes to.
	  			holder.imageView.setOnClickListener(new View.OnClickListener() {
	
	   				@Override
					public void onClick(View v) {
	   					mPreview.showPopupWindow();
	   					mPreview.setImageUrl("http://img.filmsite.example:8000/hbpic.asp?h="+item.hash, item.url);
					}
	   				
	   			});
	 			
			}
			holder.title.setText(item.title);
			holder.size.setText(item.size);
			return row;
		}

		class ViewHolder {
			TextView title;
			TextView size;
			ImageView imageView;
			String hash = "";
		}
	}

    /**
     * Pull-to-refresh is turned off in onStart, so only load-more does work, each call requesting
     * the page that starts at the current list size.
     */
    class MyXListViewListener implements XListView.IXListViewListener
    {
		@Override
		public void onRefresh() {
		}

		@Override
		public void onLoadMore() {
	    	beginSearch(SEARCH_URL, mHandler);
		}
    }
    
    private void setListViewPos(int pos) 
    {
        mListView.setSelection(pos);
        mAdapter.notifyDataSetInvalidated();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.search_layout);

    	mContentView = getWindow().getDecorView().findViewById(android.R.id.content);
    	
        // The adapter wraps the static list itself, so adding to or clearing mListData changes
        // what it shows once notified.
        mAdapter = new ListAdapter(this, R.layout.collection_item, mListData);
        mPreview = new PreviewDialog(this);
        checkUpdate(UPDATE_URL);
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        
        mAdsText = mContentView.findViewById(R.id.ads_text);
        
        // The text box and search icon sit inside the search_bar view, so both are looked up
        // through it.
        mSearchEdit = mContentView.findViewById(R.id.search_bar).findViewById(R.id.text);
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // Putting the static key back keeps the box in step with results that survived recreation.
        mSearchEdit.setText(mKey);
        
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_SEARCH || 
		        	actionId == EditorInfo.IME_ACTION_DONE || 
		        	(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
		        	
		        	mKey = mSearchEdit.getText().toString();
		             // Clearing first drops old results and makes the next request start at
		             // begin=0.
		             mListData.clear();
		        	mListView.startLoadMore();
		            // Hide the keyboard
		            InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		            handled = true;
		        }
		        return handled;
			}
        	
        });

    	View searchBtn = mContentView.findViewById(R.id.search_bar).findViewById(R.id.search_icon);
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same steps as the keyboard search action, minus the handled flag.
				mKey = mSearchEdit.getText().toString();
	             mListData.clear();
	        	mListView.startLoadMore();
	            // Hide the keyboard
	            InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	            inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	        }
			
		});
        
        mListView =  mContentView.findViewById(R.id.search_list);
        mListView.setAdapter(mAdapter);
        mListView.setPullRefreshEnable(false);		// 不需要下拉刷新
        mListView.setPullLoadEnable(true);
        mListView.setSelected(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parentView, View childView,
					int position, long id) {
             	// The click position runs one ahead of the data index: position 1 maps to
             	// mListData.get(0).
             	String url = mListData.get(position-1).url;
            	mLastPos = position-1;

            	if(WEB_MODE)
            	{
	            	Intent intent = new Intent(MainActivity.this, FilmWebView.class);
	        		intent.putExtra("url", url);
	            	startActivity(intent);
	            }
            	else
            	{
	            	play(url);
	        	}
            	
			}
		});
        mListView.setXListViewListener(new MyXListViewListener());

        // Only when results survived recreation does the list replace the ads text and scroll back
        // to the last clicked result.
        if(mListData.size() > 0)
        {
        	mAdsText.setVisibility(View.INVISIBLE);
        	mListView.setVisibility(View.VISIBLE);
        	setListViewPos(mLastPos);
        }
    }

    /**
     * Picks the launch by address prefix and wraps each startActivity because it throws when no
     * installed app handles the intent, in which case the install prompt appears; addresses with
     * any other prefix do nothing.
     */
    public void play(String url)
    {
    	if(url.startsWith("qvod://"))
    	{
    		Intent itt = new Intent("QvodPlayer.VIDEO_PLAY_ACTION");
    		itt.setDataAndType(Uri.parse(url), "video/*");
    		try
    		{
    			startActivity(itt);
    		}catch(Exception ee)
    		{
    			qvodNotice();
    		}
    	}
    	else if(url.startsWith("bdhd://"))
    	{
            String refer="http://www.referer.example";
            String Name ="宅男宅女";
            // Launched by explicit package and class name with fixed title and referrer extras, so
            // it starts only if that exact activity is installed.
            Intent intent = new Intent("com.baidu.search.video"); 
            intent.putExtra("title", Name);     
            intent.putExtra("refer", refer);    
            intent.putExtra("bdhdurl", url);  
            intent.setClassName("com.baidu.video", "com.baidu.video.ui.ThirdInvokeActivtiy"); 
            try
            {
            	startActivity(intent);
            }
    		catch(Exception ee)
    		{
    			qvodNotice();
    		}
    	}
    }
    
    private void qvodNotice()
    {
    	// Not cancelable, so the user must pick a button; the positive one calls downloadQvod and
    	// the negative one does nothing.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage("需要下载快播播放器？")
    	       .setCancelable(false)
    	       .setPositiveButton("下载", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	    downloadQvod();
    	           }
    	       })
    	       .setNegativeButton("放弃", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                ;
    	           }
    	       });
    	builder.create().show();
    }
    
    private void downloadQvod()
    {
		// Fetches a download address on a background thread and opens the trimmed reply in a
		// browser; an empty reply or a failed request shows the error toast through runOnUiThread.
		Thread s=new Thread()
		{
			public void run()
			{
                try
                {
                	String res = httpGet(DOWNLOAD_URL);
                	if(res.length() == 0)
                	{
                		runOnUiThread(new Runnable() {
                			public void run() {
                 				Toast.makeText(MainActivity.this, "请求失败，请检查你的网络", Toast.LENGTH_SHORT).show();
                			}
                		});
                	}
                	else
                	{
                		// 下载
                		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(res.trim()));       
                        startActivity(browserIntent); 
                	}
                }
                catch(RuntimeException ee)
                {
                	runOnUiThread(new Runnable() {
                		public void run() {
         					Toast.makeText(MainActivity.this, "请求失败，请检查你的网络", Toast.LENGTH_SHORT).show();
                		}
                	});
                }
			}
		};
		s.start();
    }
    
    /**
     * Shows the list, builds the query from mKey and the list size, and fetches on a new thread,
     * sending handler arg1 0 with the text in obj, -1 for an empty reply or -2 when httpGet threw.
     * With key "a b" and 50 items listed, params is "key=a+b&begin=50&limit=50".
     */
    protected void beginSearch(final String url, final Handler handler)
    {
    	mAdsText.setVisibility(View.INVISIBLE);
    	mListView.setVisibility(View.VISIBLE);

    	// 发起搜索
    	String key = mKey;
    	try
    	{
    		// UTF-8 is a charset every Java runtime supports, so the raw-key fallback in the catch
    		// does not come into play.
    		key = URLEncoder.encode(mKey,"UTF-8");
    	}catch (UnsupportedEncodingException e1) {
		}
    	// Built on the calling thread, so the begin offset is the list size at the moment of the
    	// call.
    	final String params = "key="+key+"&begin="+String.valueOf(mListData.size())+"&limit="+String.valueOf(50);
		Thread s=new Thread()
		{
			public void run()
			{
            	Message msg = new Message();
                try
                {
                	String res = httpGet(url+params);
                	if(res.length() == 0)
                	{
                		msg.arg1 = -1;
                	}
                	else
                	{
                		msg.arg1 = 0;
                		msg.obj = res;
                	}
                }
                catch(RuntimeException ee)
                {
                	msg.arg1 = -2;
                }
                handler.sendMessage(msg);
			}
		};
		s.start();
    }

    /**
     * Performs a blocking GET and returns the body with each line ending in "\n"; a malformed
     * address or I/O failure becomes a RuntimeException, and running out of memory returns an
     * empty string, which callers treat as failure. Every caller runs it off the main thread,
     * where Android forbids network access.
     */
    public static String httpGet(String httpUrl) {
        URL url = null;
        InputStreamReader in;
        BufferedReader buffer;

        try {
        	url = new URL(httpUrl);
        } catch (MalformedURLException e) {
           throw new RuntimeException(e);
        }
        if(url != null)
        {
	        String s = new String();
	        HttpURLConnection urlConn = null;
	        String inputLine;
	        try {
	        	urlConn= (HttpURLConnection) url.openConnection();
	        	urlConn.setUseCaches(false);
	        	urlConn.setInstanceFollowRedirects(true);
	        	urlConn.setRequestMethod("GET");
	        	urlConn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");  
	        	urlConn.setRequestProperty("Accept", "*/*");  
	        	urlConn.connect();
	        	// A 404 body is read from the error stream, since getInputStream throws for that
	        	// status; other error statuses throw IOException and so end up as
	        	// RuntimeException.
	        	if (urlConn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
	        	{
	        		in = new InputStreamReader(urlConn.getErrorStream());
	        	}
	        	else
	        	{
	        		in = new InputStreamReader(urlConn.getInputStream());
	        	}
	        	buffer = new BufferedReader(in);
	        	while (true)
	        	{
	        		inputLine = buffer.readLine();
	        		if (inputLine == null)
	        			break;
	        		s += inputLine+"\n";
					if(!buffer.ready())
						break;
	        	}
	 
	        	in.close();
	        	urlConn.disconnect();
	        }
	        catch(MalformedURLException ee)
	        {
				throw new RuntimeException(ee);
	        }
	        catch(IOException ee)
	        {
	        	// disconnecting closes the reader's stream too
	        	if (urlConn != null) urlConn.disconnect();
				throw new RuntimeException(ee);
	        }
	        catch(OutOfMemoryError ee)
	        {
	        	System.gc();
	        	s = new String();
	        	return s;
	        }
	        return s;
        }
        else
        {
        	return new String();
        }
    }

	/**
	 * Version number compared against the update reply, raised when a newer one is announced.
	 */
	private int version = 1;

    /**
     * Same background pattern as beginSearch with outcome codes 0, -1 and -2, but the result
     * always goes to updateHandler.
     */
    public void checkUpdate(final String url)
    {
		Thread s=new Thread()
		{
			public void run()
			{
            	Message msg = new Message();
                try
                {
                	String res = httpGet(url);
                	if(res.length() == 0)
                	{
                		msg.arg1 = -1;
                	}
                	else
                	{
                		msg.arg1 = 0;
                		msg.obj = res;
                	}
                }
                catch(RuntimeException ee)
                {
                	msg.arg1 = -2;
                }
                updateHandler.sendMessage(msg);
			}
		};
		s.start();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Back works in two stages: with results showing it clears the key, box, saved position
    	// and list and brings back the ads text; with the ads text already visible it finishes the
    	// activity and ends the process.
    	if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
    	{
        	if(mAdsText.getVisibility() == View.VISIBLE)
        	{
        		finish();
        		System.exit(0);
        	}
        	else
        	{
        		mKey = "";
        		mSearchEdit.setText("");
            	mLastPos = 0;
        		mListData.clear();
            	mAdsText.setVisibility(View.VISIBLE);
            	mListView.setVisibility(View.INVISIBLE);
        	}
    		// Returning true consumes the key so the default back handling doesn't also close the
    		// activity.
    		return true;
    	}
    	else
    	{
    		return super.onKeyDown(keyCode, event);
    	}
    }

}
