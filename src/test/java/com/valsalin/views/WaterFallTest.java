/*
 * Robolectric tests of a three-column WaterFall, drawn with native graphics. The callback records
 * each begin offset the view asks for, together with the Handler to answer on. reply() answers by
 * posting a picture batch to that Handler and running the main looper. The tests check column
 * heights, that an unrequested reply is ignored, drawing, touch lookup and a further request at
 * the end.
 */
package com.valsalin.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaterFallTest {
	WaterFall fall = new WaterFall(3);
	/**
	 * Begin offsets passed to getImgsList, in call order.
	 */
	List<Integer> asked = new ArrayList<>();
	/**
	 * Handler from the latest request; reply() posts to it, so a request must come first.
	 */
	Handler replyTo;

	@Before
	public void callback() {
		fall.setGetImgsCb(new WaterFall.GetImgsCb() {
			public void getImgsList(int begin, int size, Handler handler) {
				asked.add(begin);
				replyTo = handler;
			}

			public void noticeInfo(String info) {
			}
		});
	}

	/** Answers a request for begin with pictures 100 wide and of these heights. */
	void reply(int begin, int... heights) {
		ArrayList<WaterFall.ImgInfo> imgs = new ArrayList<>();
		for (int h : heights) {
			WaterFall.ImgInfo info = new WaterFall.ImgInfo();
			// Ids run begin + 1, begin + 2, and so on, so with begin 0 index 40 holds id 41.
			info.img_id = begin + imgs.size() + 1;
			info.pic_src = null;
			info.pic_w = 100;
			info.pic_h = h;
			imgs.add(info);
		}
		Message msg = replyTo.obtainMessage(0, imgs);
		msg.arg1 = begin;
		msg.sendToTarget();
		// Runs the posted message before the caller's assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void laysPicturesIntoTheShortestColumnAndDropsOlderReplies() {
		assertTrue(fall.firstLoadImgList());
		assertEquals(List.of(0), asked);
		// columns are 150.67 wide: a 100 x h picture is 1.5067 h tall, 3 + 3 above it
		reply(0, 300, 100, 200, 50);
		// The first three pictures fill the three columns (300 gives 458, 200 gives 307); the
		// 50-tall fourth goes under the shortest, the 100 column, raising it to 237.
		assertArrayEquals(new int[] {458, 237, 307}, fall.mLineMin);

		// Begin 2 was never requested (asked holds only 0), so heights and the count of 4 stay
		// unchanged.
		reply(2, 10, 10);
		assertArrayEquals(new int[] {458, 237, 307}, fall.mLineMin);
		ArrayList<WaterFall.ImgInfo> all = new ArrayList<>();
		fall.copyImgList(all);
		assertEquals(4, all.size());
	}

	@Test
	public void drawsFindsTouchesAndAsksForMoreNearTheEnd() {
		fall.firstLoadImgList();
		// a picture placed first, which the full batch holds too
		WaterFall.ImgInfo first = new WaterFall.ImgInfo();
		first.img_id = 1;
		first.pic_src = null;
		first.pic_w = 100;
		first.pic_h = 100;
		fall.addFirstImg(first);
		int[] heights = new int[200];
		Arrays.fill(heights, 100);
		// The batch's id 1 is the picture already added first, yet the list ends with 200 entries,
		// not 201.
		reply(0, heights);
		ArrayList<WaterFall.ImgInfo> all = new ArrayList<>();
		fall.copyImgList(all);
		assertEquals(200, all.size());
		assertEquals(1, all.get(0).img_id);
		assertEquals(41, all.get(40).img_id);

		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		assertEquals(0, fall.drawContent(new Canvas(screen), 800, 800, 0, false));
		assertEquals(Color.WHITE, screen.getPixel(80, 40));
		assertNotEquals(Color.WHITE, screen.getPixel(100, 150)); // the caption band
		assertEquals(0, screen.getPixel(160, 40));
		assertEquals(1, fall.getTouchBind(80, 40).img_info.img_id);
		assertNull(fall.getTouchBind(160, 40));

		// Draws at mMaxTo, up to three times, until a second request arrives; that request begins
		// at 200, the count already held.
		for (int i = 0; i < 3 && asked.size() == 1; i++) {
			assertEquals(-1, fall.drawContent(new Canvas(screen), 800, 800, fall.mMaxTo, false));
		}
		assertEquals(List.of(0, 200), asked);
	}
}
