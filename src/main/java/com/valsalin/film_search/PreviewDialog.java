/*
 * Shows a popup over the activity that plays a grid-shaped image as a slideshow of 160×120 frames,
 * one per second, and starts playback of the linked address when the image is tapped.
 * showPopupWindow must run before setImageUrl, since it inflates the layout and finds the image
 * view that setImageUrl resets. The loader callback stores the bitmap and messages this Handler,
 * whose handleMessage crops the next frame and re-sends itself with a one-second delay until a
 * frame row would pass the bitmap's height. Closing or tapping the image removes the pending
 * message, ending the cycle.
 */
package com.valsalin.film_search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.valsalin.utils.SDCardUtils;
import com.valsalin.views.AsyncImageLoader;

public class PreviewDialog extends Handler {
	/**
	 * Static and public so MainActivity's list adapter loads its thumbnails through the same
	 * loader.
	 */
	public static AsyncImageLoader mAsyncImageLoader=new AsyncImageLoader();
	protected Activity  mActivity;
	protected String mImageUrl="";
	protected String mQvodUrl="";
	protected PopupWindow mDialog;
	private View mContentView;
	private ImageView mImageView;		// 显示图像的区域
	public int mWaitType;
	private Bitmap mImage=null;
	/**
	 * Frame counter, read row by row from a grid ten frames wide.
	 */
	private int mIndex=0;
	public PreviewDialog(Activity activity)
	{
		mActivity=activity;
    	SDCardUtils.getInstance().setContext(mActivity);
	}
	
	public void setImageUrl(String url, String qvod_url)
	{
		mImageUrl=url;
		mQvodUrl=qvod_url;
		mAsyncImageLoader.loadDrawable(mActivity, mImageUrl, new CImageCb());
		// Restarts the slideshow at frame 0 with the placeholder shown until the sprite arrives.
		mIndex=0;
		mImageView.setImageResource(R.drawable.preview);
	}
	
	@Override
	public void handleMessage(Message msg) {
		if(mImage!=null)
		{
			// Frames sit on a 162×122 pitch, ten per row: index 13 gives row 1, column 3, cropping
			// 160×120 from x 486, y 122.
			int row=mIndex / 10;
			int col=mIndex % 10;
			
			// Only the height is compared: for a 366-pixel-high image rows 0 to 2 play (bottoms
			// 120, 242, 364) and row 3 (486) stops the cycle after 30 frames.
			if(row * 122+120 < mImage.getHeight())
			{
				Bitmap bm=Bitmap.createBitmap(mImage, col * 162, row * 122, 160, 120);
				mImageView.setImageBitmap(bm);
				mIndex++;
				sendEmptyMessageDelayed(0, 1000);	// 1s显示一页
			}
		}
	}
	
    private class CImageCb implements AsyncImageLoader.ImageCallback1 {
    	
  		@Override
  		public void imageLoaded(Drawable imageDrawable, String imageUrl)
  		{
  			// Assumes the loader delivers a BitmapDrawable; the bitmap is kept for cropping.
  			BitmapDrawable bd = (BitmapDrawable)imageDrawable;
  			mImage = bd.getBitmap();
  			// The first frame is requested at once; handleMessage schedules each later one.
  			sendEmptyMessage(0);
  		}
  		
  	}
    

    
    public void showPopupWindow()
    {
    	// The view and popup are built once and reused, while the click listeners are reattached
    	// on every call.
    	if(mContentView==null){
    		mContentView = ((LayoutInflater) mActivity
    				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
    			.inflate(R.layout.preview_layout, null);
    	}
    	
    	mImageView = mContentView.findViewById(R.id.image);
    	mImageView.setOnClickListener(new View.OnClickListener() {
			
 			@Override
			public void onClick(View v) {
 				removeMessages(0);		// 移除计时器
 				dismissDialog();
 				((MainActivity) mActivity).play(mQvodUrl);
			}
		});
         View closeBtn = mContentView.findViewById(R.id.close);
         closeBtn.setOnClickListener(new View.OnClickListener() {

 			@Override
			public void onClick(View v) {
 				removeMessages(0);		// 移除计时器
 				dismissDialog();
			}
         	
         });
         
        if (mDialog == null) {
        	mDialog = new PopupWindow(mContentView, ViewGroup.LayoutParams.MATCH_PARENT,
      		      ViewGroup.LayoutParams.WRAP_CONTENT);
        }
         
        // Showing is posted to the content view's queue rather than done inline; a
        // BadTokenException from the window is logged and any other failure is dropped.
        mActivity.findViewById(android.R.id.content).post(new Runnable() {

			@Override
			public void run() {
            	try
            	{
            		mDialog.showAtLocation((View) mActivity.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);//把显示的位置的参数样式传进去
            	}
            	catch(WindowManager.BadTokenException e)
            	{
                	Log.e(mActivity.getClass().getSimpleName(), e.toString());
            	}
             	catch(Exception e)
            	{
            	}				
			}
        });
      }

    /**
     * Does nothing when the popup was never built or is hidden, logs any failure, and returns true
     * in every case.
     */
    public boolean dismissDialog()
    {
    	try {
            if (mDialog != null && mDialog.isShowing()) 
{
              mDialog.dismiss();
            }
          } catch (WindowManager.BadTokenException e) {
              Log.e(mActivity.getClass().getSimpleName(), e.toString());
          } catch (Exception e) {
              Log.d("Error", e.toString());
          }
    	return true;
    }
}
