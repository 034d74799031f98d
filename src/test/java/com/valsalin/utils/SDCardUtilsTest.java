/*
 * Robolectric tests of SDCardUtils. MD5 must return lower-case hex. Files in a named share folder
 * are saved and read only while external storage reports mounted. Files in the app cache folder
 * can be saved, read, copied out and deleted. After each change to the storage state, the test
 * calls check() before using the file calls.
 */
package com.valsalin.utils;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDCardUtilsTest {
	/**
	 * Mixed Chinese and ASCII text, so the byte-for-byte comparison would catch any change of
	 * charset.
	 */
	static final byte[] DATA = "影片 film".getBytes(StandardCharsets.UTF_8);

	@Test
	public void md5GivesThirtyTwoLowerCaseHexDigits() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", SDCardUtils.MD5(""));
		assertEquals("f3b2dbff60d7f6728cbff487af881e50", SDCardUtils.MD5("影片"));
	}

	@Test
	public void filesInTheShareFolderOnlyWithStorageMounted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		SDCardUtils.check();
		// While storage is removed, a save reports false and a read returns null instead of
		// throwing.
		assertFalse(SDCardUtils.saveFile("films", "a.txt", DATA));
		assertNull(SDCardUtils.getFile("films", "a.txt"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SDCardUtils.check();
		assertTrue(SDCardUtils.saveFile("films", "a.txt", DATA));
		assertTrue(SDCardUtils.checkFileExists("films", "a.txt"));
		assertArrayEquals(DATA, SDCardUtils.getFile("films", "a.txt"));
		SDCardUtils.delete("films", "a.txt");
		assertFalse(SDCardUtils.checkFileExists("films", "a.txt"));
	}

	@Test
	public void filesInTheCacheFolderAndCopies() throws Exception {
		SDCardUtils utils = SDCardUtils.getInstance();
		utils.setContext(RuntimeEnvironment.getApplication());
		assertTrue(utils.saveCacheFile("c.bin", DATA));
		assertTrue(utils.existsCacheFile("c.bin"));
		assertArrayEquals(DATA, utils.getCacheFile("c.bin"));

		String copy = SDCardUtils.workDir() + "copy.bin";
		// CopySdcardFile returns 0 on success and -1 when the source file does not exist.
		assertEquals(0, utils.CopySdcardFile(utils.getCacheFilename("c.bin"), copy));
		assertArrayEquals(DATA, Files.readAllBytes(new File(copy).toPath()));
		assertEquals(-1, utils.CopySdcardFile(utils.getCacheFilename("none.bin"), copy + "2"));

		assertTrue(utils.delCacheFile("c.bin"));
		assertFalse(utils.existsCacheFile("c.bin"));
	}
}
