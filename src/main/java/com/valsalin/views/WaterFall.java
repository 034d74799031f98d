/*
 * Lays out images in a fixed number of columns, placing each new image under the currently
 * shortest column with its height scaled to the column width, and draws the visible slice onto a
 * Canvas. Image metadata comes from a GetImgsCb callback that answers through mReflushHandler.
 * Each batch goes into a cache, and at most 40 images at a time move to the shown list, where
 * reflushLine gives them vertical spans. The hosting view calls drawContent with the scroll
 * offset; it draws the blocks in view, prefetches bitmaps just outside the view, records the
 * rectangles that getTouchBind searches, and asks for more images when the bottom of the window
 * passes the shortest column. addImgList does nothing until setGetImgsCb has been called.
 */
package com.valsalin.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.valsalin.utils.DrawableManager;
import com.valsalin.utils.TextUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WaterFall {

	protected Paint mPaint = new Paint();
	protected Paint mViewPaint = new Paint();
	protected Paint mInfoPaint = new Paint();
	protected Paint mTextPaint = new Paint();
	protected Paint mTextPaintCal = new Paint();
	protected int mColumn = 3; // 窗口列数

	protected final int mOnceGet = 200;
	protected final int mDefaultHeight = 800;
	private DrawableManager mDrawableMgr = DrawableManager.getInstance();
	protected static final int mBorderWidth = 1; // 边框大小
	protected static final int mBorderColor = Color.GRAY; // 边框颜色
	protected static final int mMarginh = 3; // 竖直方向间段大小(相邻两块距之半)
	protected static final int mMarginv = 7; // 水平方向间段大小(相邻两块距之半)

	private HashMap<Rect, Bind> mTouchRegions = new HashMap<Rect, Bind>(); // 图象id触发区
	public View mGalleryView = null;
	private ArrayList<ImgInfo> mCacheImgList = new ArrayList<ImgInfo>();
	private ArrayList<ImgInfo> mImgList = new ArrayList<ImgInfo>(); // 已显示图片列表
	private final int mMaxSize = 600; // 最大加载大小
	private int mHaveAdd = 0; // 总计添加.
	public int mMaxTo = mDefaultHeight; // 画图板最大画布所用到的高y

	public int mWidth = 480; // 当前窗口的宽度
	/**
	 * Computed from the field defaults (480 and 3 columns), so it starts at (480 - 7*4)/3 = 150;
	 * drawContent recomputes it from the real mWidth and mColumn.
	 */
	public int mBmWidth = (mWidth - mMarginv * (mColumn + 1)) / mColumn; // 当前窗口减去margin的宽
	private boolean mInited = false;
	private long mLastAdd = 0; // 最近一次加载时间
	public boolean mShowInfo = true; // 显示描述
	private RectF mInfoRect = new RectF();
	private float mFontHeight = 10;
	private float mFontHeightCal = 8;
	private boolean mHaveAll = false; // 已经是加载完全部图片了
	private int mFirstImgId = 0; // 最新添加的第一张图片

	// 加载图片回调 ...
	public interface GetImgsCb {
		/**
		 * 从服务器加载图片列表
		 * 
		 * @param begin
		 *            开始下标,如 0
		 * @param size
		 *            加载个数,如 200
		 * @param handler
		 *            请求接口
		 */
		void getImgsList(final int begin, final int size,
				final Handler handler);

		void noticeInfo(final String info);
	}

	// 默认的图片回调类, 随机生成图片...
	public GetImgsCb mGetImgsCb = new GetImgsCb() {
		// Fakes a server reply with random sizes from 30 to 129, ids begin+1 onward and a null
		// pic_src, so drawContent draws plain white blocks for them; it replies synchronously and
		// leaves arg1 at 0.
		public void getImgsList(final int begin, final int size,
				final Handler handler) {
			ArrayList<ImgInfo> imgs_list = new ArrayList<ImgInfo>();
			for (int i = 0; i < size; i++) {
				int w, h;
				w = (int) (Math.random() * 100) + 30;
				h = (int) (Math.random() * 100) + 30;
				ImgInfo img_info = new ImgInfo();
				img_info.img_id = imgs_list.size() + begin + 1;
				img_info.pic_src = null;
				img_info.pic_h = h;
				img_info.pic_w = w;
				imgs_list.add(img_info);
			}
			Message msg = new Message();
			msg.what = 0;
			msg.obj = imgs_list;
			handler.sendMessage(msg);
		}

		public void noticeInfo(String info) {
		}
	};

	/**
	 * Receives the reply to getImgsList: msg.obj must hold an ArrayList of ImgInfo and arg1 the
	 * begin index of the request.
	 */
	public Handler mReflushHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ArrayList<ImgInfo> imgs_info = (ArrayList<ImgInfo>) msg.obj;
				int begin = msg.arg1;
				// Only a batch whose begin is 0 or equals the running count mHaveAdd is accepted;
				// a reply for an older request at a later index is dropped. A batch with begin 0
				// is always taken, so callers that leave arg1 unset still work, and a late first
				// batch after clear() or a refresh is taken as well.
				if (begin == 0 || begin == mHaveAdd) {
					int received = imgs_info.size();
					// 判断第一张图片有没有, 如果有就去掉.
					if (mFirstImgId > 0) {
						// Drops the copy of the image already placed by addFirstImg, matching on
						// img_id; this happens once, since the id is then reset to 0.
						for (int i = 0; i < imgs_info.size(); i++) {
							if (imgs_info.get(i).img_id == mFirstImgId) {
								imgs_info.remove(i);
								mFirstImgId = 0;
								break;
							}
						}
					}
					mCacheImgList.addAll(imgs_info); // 添加到缓冲区
					// A batch shorter than mOnceGet (200), as the server sent it, marks the end of
					// the list; addImgList then stops requesting and only shows the notice.
					if (received < mOnceGet) {
						mHaveAll = true;
					}
					// mHaveAdd counts images as the server sent them, the first image included, so
					// the next request begins after the last one received.
					mHaveAdd += received;
					// 添加加从服务器来的图片.
					int add = 0;
					// Moves at most 40 images into the shown list and lays out only those; the
					// rest stay cached for later addImgList calls.
					for (int i = 0; i < 40 && mCacheImgList.size() > 0; i++) {
						mImgList.add(mCacheImgList.get(0));
						mCacheImgList.remove(0);
						add++;
					}
					reflushLine(add);
					// Resetting the timestamp lets the next addImgList request again at once
					// instead of waiting out the 60-second gap.
					mLastAdd = 0;

					if (mImgList.isEmpty()) {
						mGetImgsCb.noticeInfo("没有相关图片");
					}
				}
				break;
			}
		}
	};

	private Handler mUiHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mGalleryView != null) {
				mGalleryView.postInvalidate();
			}
		}
	};

	/**
	 * 描述: 图片绑定
	 */
	public class Bind {
		/**
		 * Reset by drawContent on every pass from the column index, column width and the start and
		 * end values below; it is also the key in mTouchRegions.
		 */
		public Rect rect = new Rect(); // 当前块最大边框绘制范围
		public boolean drawed = false; // 背景是否绘制
		public float start, end; // 图片在垂直方向上的起始与结束坐标
		public ImgInfo img_info; // 图片信息

		public Bind(float s, float e, ImgInfo info) {
			start = s;
			end = e;
			img_info = info;
		}
	}

	// 列表...
	private ArrayList<Bind>[] mLine;
	/**
	 * The bottom y of each column so far, not a minimum; the name refers to getMinLine picking the
	 * smallest of these.
	 */
	public int[] mLineMin;

	// constructor
	public WaterFall(int column) {
		mColumn = column;
		mLine = new ArrayList[mColumn];
		mLineMin = new int[mColumn];
		mHaveAdd = 0;
		for (int i = 0; i < mColumn; i++) {
			mLine[i] = new ArrayList<Bind>();
			mLineMin[i] = 0;
		}

		// paint config ..
		mViewPaint.setStyle(Paint.Style.FILL);
		mViewPaint.setAntiAlias(true);
		mViewPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(mBorderColor);
		mInfoPaint.setColor(Color.BLACK);
		mInfoPaint.setAlpha(50);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setAntiAlias(true);
		mTextPaintCal.setColor(Color.GREEN);
		mTextPaintCal.setAntiAlias(true);
		// Fewer columns mean wider blocks, so the caption text is larger.
		if (mColumn <= 1) {
			mTextPaint.setTextSize(18.f);
			mTextPaintCal.setTextSize(14.f);
		} else if (mColumn <= 3) {
			mTextPaint.setTextSize(12.f);
			mTextPaintCal.setTextSize(9.f);
		} else {
			mTextPaint.setTextSize(10.f);
			mTextPaintCal.setTextSize(9.f);
		}
		mFontHeight = TextUtil.getFontHeight(mTextPaint);
		mFontHeightCal = TextUtil.getFontHeight(mTextPaintCal);
	}

	// set call back
	public void setGetImgsCb(GetImgsCb getImgs) {
		clear();
		mGetImgsCb = getImgs;
		mInited = true;
	}

	// add first img
	public void addFirstImg(ImgInfo img_info) {
		// Lays out just this one image, then remembers its id so the same image in the first
		// server batch is skipped.
		mImgList.add(img_info);
		reflushLine(1);
		mFirstImgId = img_info.img_id;
	}

	// 加载...
	public void addImgList(int count) {
		// The count argument is only the request size; the move from the cache is capped at 40 per
		// call.
		if (!mInited)
			return;
		int add = 0;
		for (int i = 0; i < 40 && mCacheImgList.size() > 0; i++) {
			mImgList.add(mCacheImgList.get(0));
			mCacheImgList.remove(0);
			add++;
		}
		reflushLine(add);
		if (mHaveAll && mCacheImgList.isEmpty()) {
			// mLastAdd and the current time are in seconds, so the end-of-list notice repeats at
			// most once per 1000 seconds.
			if (mLastAdd + 1000 < System.currentTimeMillis() / 1000) {
				mLastAdd = System.currentTimeMillis() / 1000;
				mGetImgsCb.noticeInfo("已经加载了所有图片 ...");
			}

		}
		// Asks for more once fewer than 100 images (half of mOnceGet) remain cached, at most once
		// per 60 seconds, starting after everything received so far.
		if (mCacheImgList.size() < mOnceGet * 0.5 && !mHaveAll) {
			if (mLastAdd + 60 < System.currentTimeMillis() / 1000) {
				mLastAdd = System.currentTimeMillis() / 1000;
				mGetImgsCb.getImgsList(mHaveAdd, count, mReflushHandler);
			}
		}
	}

	// 刷新图片...
	public boolean reflushImgList() {
		// clear() sets mHaveAdd to 0, so this always asks from the start; unlike addImgList it
		// does not check mInited.
		clear();
		mGetImgsCb.getImgsList(mHaveAdd, mOnceGet, mReflushHandler);
		return true;
	}

	// 第一次加载
	public boolean firstLoadImgList() {
		// Returns false and does nothing when images are already shown.
		if (mImgList.size() == 0) {
			mHaveAll = false;
			addImgList(mOnceGet);
			return true;
		}
		return false;
	}

	private void clear() {
		for (int i = 0; i < mColumn; i++) {
			mLine[i].clear();
			mLineMin[i] = 0;
		}
		mMaxTo = mDefaultHeight;
		mHaveAdd = 0;
		mTouchRegions.clear();
		mImgList.clear();
		mCacheImgList.clear();
		preOffset = 0;
		mHaveAll = false;
		mFirstImgId = 0;
		// With add 0 the layout loop is empty; the call only invalidates the view.
		reflushLine(0);
	}

	// 重新构建链表..
	private void reflushLine(int add) {
		// Only the last add images of mImgList are placed, so earlier ones keep their positions.
		float line_width = (float) (mWidth - (mColumn + 1) * mMarginv)
				/ (float) mColumn;
		for (int i = mImgList.size() - add; i < mImgList.size(); i++) {
			int index = getMinLine();
			ImgInfo img_info = mImgList.get(i);
			// Adds 3 to the column bottom, and s adds another 3, so blocks in a column sit 6
			// pixels apart. Example: width 480, 3 columns gives a column width of 150.67; a 100x50
			// image in an empty column gets s = 6 and e = 6 + 50 * 1.5067 = 81.3, and the column
			// bottom becomes 81.
			mLineMin[index] += mMarginh;
			float rate = line_width / img_info.pic_w;
			float s = mLineMin[index] + mMarginh;
			float e = mLineMin[index] + mMarginh + mImgList.get(i).pic_h * rate;
			Bind bind = new Bind(s, e, img_info);
			bind.drawed = false;
			mLine[index].add(bind);
			mLineMin[index] = (int) bind.end;
			mMaxTo = Math.max(mMaxTo, mLineMin[index]);
		}
		if (mGalleryView != null) {
			mGalleryView.postInvalidate();
		}
	}

	// 目前最短一列
	private int getMinLine() {
		// Uses a strict comparison, so ties go to the lowest column index.
		int index = 0;
		for (int i = 0; i < mColumn; i++) {
			if (mLineMin[index] > mLineMin[i]) {
				index = i;
			}
		}
		return index;
	}

	// 目前最长一列
	private int getMaxLine() {
		// Same scan as getMinLine with the comparison reversed; ties go to the lowest index.
		int index = 0;
		for (int i = 0; i < mColumn; i++) {
			if (mLineMin[index] < mLineMin[i]) {
				index = i;
			}
		}
		return index;
	}

	// 重新让图片绘制
	public void resetDrawedBitmap() {
		for (int i = 0; i < mColumn; i++) {
			for (int j = 0; j < mLine[i].size(); j++) {
				mLine[i].get(j).drawed = false;
			}
		}
	}

	// 提前刷新...
	private int preOffset = 0;
	private int mAddWidth = 600;

	// 绘制所有图片.
	public int drawContent(Canvas canvas, int win_height, int height,
			int offset, boolean preLoad) {
		try {
			mBmWidth = (mWidth - (mColumn + 1) * mMarginv) / mColumn;
			int line_width = mBmWidth;

			// Rebuilt on every pass, so only blocks drawn or kept in this pass can be touched.
			mTouchRegions.clear();
			int get_top, get_bottom, draw_top, draw_bottom;
			// 计算可视区域 ...

			// 判断当前滑动方向.
			get_top = offset;
			get_bottom = offset + win_height;
			draw_top = get_top;
			draw_bottom = get_bottom;
			// The drawing band is widened by 600 pixels in the scroll direction: upward only once
			// offset exceeds 600, downward always, and by 300 on each side when the offset has not
			// changed.
			if (preOffset > offset) { // 向上滑动
				if (offset > mAddWidth) {
					draw_top -= mAddWidth;
				}
			} else if (preOffset < offset) { // 向下滑动
				draw_bottom += mAddWidth;
			} else {
				draw_top -= mAddWidth / 2;
				draw_bottom += mAddWidth / 2;
			}
			preOffset = offset;

			boolean need_flush = false;
			// 时间
			DateFormat formatter = new SimpleDateFormat("MM月dd HH:mm");
			Calendar calendar = Calendar.getInstance();
			// 遍历所有...
			for (int i = 0; i < mColumn; i++) {
				for (int j = 0; j < mLine[i].size(); j++) {
					Bind bind = mLine[i].get(j);
					// 判断是否需要绘制
					if (bind.end < draw_top) {
						continue;
					}
					// Blocks later in this column start even lower, so the rest of the column is
					// skipped.
					if (bind.start > draw_bottom) {
						break;
					}
					// 控件范围
					bind.rect.set((int) (i * line_width + mMarginv * (i + 1)),
							(int) (bind.start), (int) (mMarginv * (i + 1) + line_width
									* (i + 1)), (int) (bind.end));
					// In the widened band but outside the window: nothing is drawn, but a missing
					// bitmap is fetched in the background and mUiHandler redraws when it arrives.
					if (bind.end < get_top || bind.start > get_bottom) {
						// 不在绘制区域
						if(bind.img_info.pic_src == null) continue;
						Bitmap bitmap = mDrawableMgr.getBitmap(
								bind.img_info.pic_src, (int) line_width);
						if (bitmap == null) {
							mDrawableMgr.fetchDrawableOnThread(
									bind.img_info.pic_src, mUiHandler,
									(int) line_width);
						}
						continue;
					}
					// 绘制区域
					// 绘制边框
					if (bind.drawed && preLoad) {
						mTouchRegions.put(bind.rect, bind);
						continue;
					}
					// A caption strip along the bottom of the block, mFontHeight +
					// 1.2*mFontHeightCal - 8 pixels tall.
					mInfoRect.set(bind.rect.left, bind.rect.bottom
							- mFontHeight - 1.2f * mFontHeightCal + 8.f,
							bind.rect.right, bind.rect.bottom);
					if(bind.img_info.pic_src == null) {
						canvas.drawRect(bind.rect.left - mBorderWidth, bind.rect.top
								- mBorderWidth, bind.rect.right, bind.rect.bottom,mPaint);
						canvas.drawRect(bind.rect,mViewPaint);
					} else {
						canvas.drawRect(bind.rect.left - mBorderWidth, bind.rect.top
								- mBorderWidth, bind.rect.right, bind.rect.bottom,mPaint);
						Bitmap bitmap = mDrawableMgr.getBitmap(bind.img_info.pic_src, (int)line_width);
						if (bitmap!=null) {
							canvas.drawBitmap(bitmap, null, bind.rect, mViewPaint);
							// Marks the block as drawn only when preLoad is set, so without it
							// every block is drawn again on each pass.
							bind.drawed = preLoad;
						} else {
							mDrawableMgr.fetchDrawableOnThread(bind.img_info.pic_src, mUiHandler,(int)line_width);
							canvas.drawRect(bind.rect, mViewPaint);
							// A bitmap still loading leaves a white block and schedules another
							// redraw one second later.
							need_flush = true;
						}
					} 
					// 绘制信息
					if (mShowInfo) {
						canvas.drawRoundRect(mInfoRect, 5, 5, mInfoPaint);
						canvas.drawText(bind.img_info.info, mInfoRect.left,
								mInfoRect.top + mFontHeight - 5, mTextPaint);

						// 赞 ..
						String text = "hot ( " + bind.img_info.hot + " )";
						canvas.drawText(text,
								mInfoRect.right
										- TextUtil.getStringWidth(mTextPaintCal,
												text) - 1, mInfoRect.bottom
										- mFontHeightCal / 10, mTextPaintCal);
						// 用户 与 时间 ...
						calendar.setTimeInMillis(bind.img_info.time * 1000);
						text = bind.img_info.user_id + " @ "
								+ formatter.format(calendar.getTime());
						canvas.drawText(text, mInfoRect.left + 1,
								mInfoRect.bottom - mFontHeightCal / 10,
								mTextPaintCal);
					}
					mTouchRegions.put(bind.rect, bind);
				}// end
			}
			// 延时刷新 ...
			if (need_flush) {
				mUiHandler.sendEmptyMessageDelayed(0, 1000);
			}
			// 添加图片时机 ...
			if (mLineMin[getMaxLine()] == 0
					|| win_height + offset < mLineMin[getMinLine()]) {
				return 0;
			} else {
				addImgList(mOnceGet);
				return -1;
			}

		} catch (Exception e) {
			Log.d("Error", e.toString());
		}
		return 0;
	}

	public Bind getTouchBind(int x, int y) {
		// Linear scan that returns the first rectangle holding the point, or null when none of the
		// last pass's rectangles does.
		Iterator<Map.Entry<Rect, Bind>> it = mTouchRegions.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Rect, Bind> entry = it.next();
			if (entry.getKey().contains(x, y)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * 描述: 复制出所有图片ImgInfo
	 * 
	 * @param img_list
	 *            是所要保存地址, 不能为null.
	 * @return true
	 */
	public boolean copyImgList(ArrayList<ImgInfo> img_list) {
		// Appends the shown images and then the cached ones; the caller's list is not cleared
		// first.
		img_list.addAll(mImgList);
		img_list.addAll(mCacheImgList);
		return true;
	}

	public static class ImgInfo {
		public String pic_src = new String(); // 图片地址
		public long time; // 生成时间
		public String info = new String(); // 说明
		public int hot; // 热度
		public String url = new String();
		public String user_name = new String(); // 用户名
		public int comment = 0; // 评论
		public int value = 0; // 评分
		public int shoot = 0; // 拍摄
		public int pic_w; // 宽
		public int pic_h; // 高
		public int img_id; // ID
		public int user_id; // 用户ID
		public int type; // 类型.
		public float lon; // 经度
		public float lat; // 纬度
	}
}
