/*
 * Draws its image clipped to a rounded rectangle on a white background, with an optional caption
 * strip along the bottom. The strip is a translucent black band with white 12-pixel text. The
 * corner radius is mRound times the shorter side, and the clip path is made once, on the first
 * draw.
 */
package com.valsalin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valsalin.utils.TextUtil;

public class RoundImageView extends ImageView{
    public PaintFlagsDrawFilter mPaintFlagsDrawFilter;
    protected Paint mInfoPaint = new Paint();
    protected Paint mTextPaint = new Paint();
    Paint paint ;
    Path path;
    private float mFontHeight = 10;
    /**
     * This is a fraction of the shorter side, not a pixel radius.
     */
    private float mRound = 0.1f;
    private String mText = "";

    public RoundImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public RoundImageView(Context context) {
        super(context);
        init();
    }


    /**
     * Every constructor calls this, so the paints and the font height are ready before the first
     * draw.
     */
    public void init() {
        mPaintFlagsDrawFilter = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setColor(Color.WHITE);
        mInfoPaint.setColor(Color.BLACK);
        // An alpha of 50 out of 255 makes the caption band a faint dark overlay.
        mInfoPaint.setAlpha(50);

        mTextPaint.setTextSize(12);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mFontHeight = TextUtil.getFontHeight(mTextPaint);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Both sides are cut by 3 pixels: a 100×80 view gives the rectangle 0,0,97,77 and a radius
        // of min(9.7, 7.7) = 7.7.
        float v_h = this.getMeasuredHeight()-3 ;
        float v_w = this.getMeasuredWidth() -3;
        RectF rect = new RectF();
        rect.set(0, 0, v_w, v_h);

        // The path is built only on the first draw, so the clip keeps that draw's size and radius.
        // The white rectangle below is recomputed on each draw.
        if(path==null){
            path = new Path();
            path.addRoundRect(rect, Math.min(mRound*v_w, mRound*v_h), Math.min(mRound*v_w, mRound*v_h), Path.Direction.CCW);
            path.close();
        }
        canvas.drawRoundRect(rect, Math.min(mRound*v_w, mRound*v_h), Math.min(mRound*v_w, mRound*v_h), paint);

        // The saved count lets restoreToCount undo both the save and the clip.
        int count = canvas.getSaveCount();
        canvas.save();
        canvas.setDrawFilter(mPaintFlagsDrawFilter);
        canvas.clipPath(path);
        canvas.setDrawFilter(mPaintFlagsDrawFilter);
        // This fills the clipped area white, so transparent parts of the image show white.
        canvas.drawColor(Color.WHITE);
        super.onDraw(canvas);
        if(mText!=null && mText.length()>0){
            RectF rect_info = new RectF();
            // The band is 1.2 font heights tall: with a font height of 14 it spans 16.8 pixels,
            // and the baseline sits 1.4 pixels above the bottom.
            rect_info.set(0,v_h-(mFontHeight*1.2f),v_w,v_h);
            canvas.drawRect(rect_info, mInfoPaint);
            canvas.drawText(mText,rect_info.left+1,(float)(rect_info.bottom-(mFontHeight*0.1)),mTextPaint);
        }
        canvas.restoreToCount(count);
    }

    public void setRound(float round){
        // Values of 0.5 or more are ignored and the old value stays. The view is not invalidated
        // here.
        if(round>=0.5f){
        }else{
            mRound = round;
        }
    }

    public void setText(String text){
        // A null or empty text hides the strip on the next draw.
        mText = text;
        invalidate();
    }

}
