/*
 * Shows a web page in a full-screen WebView whose address comes from the launching intent's "url"
 * extra. The page can hand video addresses back to the app through a JavaScript bridge, and the
 * app then launches them in an external player. After each page load, injected script searches the
 * page for an embedded player address and passes the first match to that bridge. The bridge
 * callback posts its work through the shared Handler, and that work navigates the same WebView.
 */
package com.valsalin.film_search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FilmWebView extends Activity {

	String lastUrl;
    private WebView webview ;
    /**
     * Created with the activity on the main thread, so runnables posted from the JavaScript bridge
     * thread run on the UI thread.
     */
    Handler mHandler = new Handler();
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Must come before setContentView; Android rejects window features requested after content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		
		setContentView(R.layout.film_webview);

		initBtn();
		
		Intent intent = getIntent();
		// A missing extra gives null, which is passed straight to loadUrl.
		String url = intent.getStringExtra("url");
		
		startWebView(url);
		
	}
	
	
	private void initBtn(){
		View nav_bar = findViewById(R.id.nav_bar);
		
		final View fav_btn = nav_bar.findViewById(R.id.fav_btn);
		fav_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Only flips the button's selected state; nothing else records the choice.
				if (fav_btn.isSelected() ){
					fav_btn.setSelected(false);
				}else{
					fav_btn.setSelected(true);
				}
			}
		});
		
		
		View close_btn =nav_bar.findViewById(R.id.close_btn);
		close_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				FilmWebView.this.finish();
			}
		});
		
		
		View goback_btn = nav_bar.findViewById(R.id.goback_btn);
		goback_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Looked up again on each click instead of using the webview field, which is
				// assigned only later in startWebView.
				WebView webView = findViewById(R.id.webView);
				if (webView.canGoBack()){
					webView.goBack();
				}
			}
		});
		
	}

	@SuppressLint("SetJavaScriptEnabled")
	 private void startWebView(String url) {   
	    
	            webview = findViewById(R.id.webView);
	    		webview.setHorizontalScrollBarEnabled(false);	
	    		webview.setVerticalScrollBarEnabled(false);
	    		
	    		WebSettings webSettings = webview.getSettings();
	    		webSettings.setSupportZoom(true);
	    		webSettings.setBuiltInZoomControls(true);
	            
	            // Fetches the same settings object again, so zoom and JavaScript settings end up
	            // on one instance.
	            webSettings = webview.getSettings();  
	            webSettings.setJavaScriptEnabled(true);  
	            
	            webview.setWebViewClient(new WebViewClient() {  
	                @Override
	                public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                	// Returning false lets the WebView load every followed link itself instead
	                	// of handing it to another app.
	                	return false;
	                }
	                
	                
	                @Override
	                public void onPageFinished(WebView view, String url) { 
	                	// Runs after every finished page, so each navigation rescans the new page
	                	// for a player address.
	                	jsGetUrl(webview);
	                }  
	            });  
	                  
	            // The bridge is registered before the first load so the page's script can already
	            // reach window.demo.
	            openQvodWin( webview) ; 
	            webview.loadUrl(url); 
	}

	private void openQvodWin(WebView webview){
	    webview.addJavascriptInterface(new Object(){  
	            @JavascriptInterface  
	            public String clickOnAndroid(final String url){  
	                String hello = "hello";
	                
	                if (url == null) hello = "";
	                else {
	                	Log.d("Url", url); 
	                	mHandler.post(new Runnable() {  
	                    public void run() { 
	                    	Intent play_intent = new Intent("QvodPlayer.VIDEO_PLAY_ACTION");
	                    	play_intent.setDataAndType(Uri.parse(url),  "video/*");
	                    	
	                    	WebView webView = findViewById(R.id.webView);
	                    	// When there is no history, CLEAR_TOP is set on the intent. Otherwise
	                    	// the WebView steps back first, so the player page is not shown again
	                    	// on return.
	                    	if (!webView.canGoBack())
	                    		play_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                    	else{
	                    		webView.goBack();
	                    	}
	                	
	                    	try{
		                        // Throws when no activity handles the action, which sends control
		                        // to the catch below.
		                        startActivity(play_intent);
	                    	}catch(Exception e){
	                    		// No player installed: open its download page instead
	                    		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://down.manqvod.com/apk/qvod.htm"));
	                    		startActivity(browserIntent);
	                    		
	                    	}

	                    }  
	                	});
	                }
	                return hello;  
	            }  
	        }  
	        , "demo");  
	}
	
	
	// Looks for a player URL in the page's embed/object tags and passes it to the "demo" interface
	private void jsGetUrl(WebView webview){
	      // Embed tags are tried first, and the first one with a 'url' attribute wins. Object tags
	      // with the given classid are searched only when the page has no embed tags at all. In
	      // those tags, a param whose name matches "url" in any case supplies the value, and
	      // script errors go to the console.
	      webview.loadUrl("javascript:"+
      		  "try { \t\t\t"+
              "var embeds = document.getElementsByTagName('embed');            if(embeds!=undefined && embeds.length>0)           \t"+
              "for(var i=0; i<embeds.length; i++){                 if(embeds[i].hasAttribute('url')){\t\t\t\t\t  var url = embeds[i].getAttribute('url');            \t\t  window.demo.clickOnAndroid(url);                     break;          \t\t\t\t\t}           }           else{            "+
              "var objArray = document.getElementsByTagName('object'); \t\t\t for(var i=0; i<objArray.length; ++i){ \t\t\t\tobj = objArray[i];                               if(obj.getAttribute('classid') == 'clsid:F3D0D36F-23F8-4682-A195-74C92B03D4AF'){                     var params = obj.getElementsByTagName('param'); \t\t\t\t\t for(var j=0; j<params.length; ++j){                    \t\tvar name = params[j].getAttribute('name');                            if(name!=null && name.toLowerCase()=='url' ){                                   var url = params[j].getAttribute('value');                             \t\t\t\twindow.demo.clickOnAndroid(url);                                   break;                          }                     }                    break\t\t\t\t}                }           }"+
              "}catch(e){ console.log(e.toString());}");			
	}
}
