/*
 * Keeps app files in a "share" folder under the external storage root, and cache files in the
 * app's cache directory. check() records in mHasSdcard whether external storage is mounted, and it
 * creates the folder when needed. The static read, write, delete and exists helpers for that
 * folder look at the flag first. The instance methods reach the cache directory through the
 * Context given to setContext, so that call must come before them. The class also gives an MD5 hex
 * helper and a plain stream copy.
 */
package com.valsalin.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class SDCardUtils
{
	/**
	 * Ends with a slash, so callers that add "/" produce a doubled separator, which java.io.File
	 * normalizes away.
	 */
	private static final  String SDCARD_DIR=Environment.getExternalStorageDirectory().getPath()+"/share/";

	private static final String NOMEDIA_FILE=SDCARD_DIR+"nomedia";

	private static final String UPDATE_DIR=SDCARD_DIR+"update";

	/**
	 * Created on the first getInstance call; it only carries the Context used by the
	 * cache-directory methods.
	 */
	private static SDCardUtils _instance;
	
	
	
	/**
	 * Starts as true, so the guarded helpers touch the disk even before check() has run.
	 */
	public static boolean mHasSdcard=true;

	/**
	 * The result of mkdirs is ignored, so the flag becomes true whenever storage is mounted, even
	 * if the folder could not be made.
	 */
	public static void check(){
        try {
            if(hasSDCard()){
                if(hasDIR()==false){
                    File file_dir = new File(SDCARD_DIR);
                    if(file_dir.exists()==false){
                        file_dir.mkdirs();
                    }
                }
                mHasSdcard=true;
            }else{
                mHasSdcard=false;
            }
        }catch (Exception e){
            // Any failure while probing storage is treated the same as having no card.
            mHasSdcard = false;
        }
	}
	
	/**
	 * Ensures the folder exists and returns its path with the trailing slash.
	 */
	public static String workDir(){
	    File file_dir = new File(SDCARD_DIR);
        if(file_dir.exists()==false){
            file_dir.mkdirs();
        }
        return SDCARD_DIR;
	}
	
	public static SDCardUtils getInstance(){
		if(_instance==null){
			_instance = new SDCardUtils();
		}
		return _instance;
	}
	
	private Context mContext;
	
	public void setContext(Context context){
		mContext = context;
	}
	
	
	/**
	 * 检查文件是否存在
	 * @param path 文件目录
	 * @param filename 	文件名
	 * @return 是否存在
	 */
	public static boolean checkFileExists(String path,String filename){
		// With the flag false, this reports the file as absent without looking at the disk.
		if(mHasSdcard==false){
			return false;
		}
		// The path is relative to SDCARD_DIR: path "img" and filename "a.png" give
		// ".../share/img/a.png".
		File file = new File(SDCARD_DIR+path+"/"+filename);
		return file.exists();
	}
	
	public static boolean checkFileExists(String filepath){
		// The flag is consulted even though the path here is absolute and may lie outside the
		// share folder.
		if(mHasSdcard==false){
			return false;
		}
		File file = new File(filepath);
		return file.exists();
	}
	

    //检查update目录
    public static String getUpdateDir(){
        File file_dir = new File(UPDATE_DIR);
        if(file_dir.exists()==false){
            file_dir.mkdirs();
        }
        // Unlike workDir, this path has no trailing slash.
        return UPDATE_DIR;
    }


	/**
	 * Returns true only when NOMEDIA_FILE was absent on entry, so false also means it already
	 * existed.
	 */
	public static boolean createDIR(){
		boolean result = false;
		if(hasNoMedia() == false){
			try{
				File file_dir = new File(NOMEDIA_FILE);
				// mkdirs makes NOMEDIA_FILE a directory, so the createNewFile below finds it
				// existing and returns false without throwing, and result still becomes true.
				file_dir.mkdirs();
				
				try{
					File file = new File(NOMEDIA_FILE);
					file.createNewFile();
					result = true;
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public static boolean hasNoMedia(){
		File file = new File(NOMEDIA_FILE);
		return file.exists();
	}
	public static boolean hasSDCard(){
		// Only the fully mounted state counts; a read-only mount gives false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	public static boolean hasDIR(){
		File file = new File(SDCARD_DIR);
		return file.exists();
	}

	/**
	 * The result of delete is discarded, and a non-empty directory is left in place.
	 */
	public static void delete(String path,String filename){
		if(mHasSdcard==false){
			return;
		}
		try{
			File file_dir = new File(SDCARD_DIR+path+"/"+filename);
			if(file_dir.exists()){
				file_dir.delete();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void delete(String filepath){
		if(mHasSdcard==false){
			return;
		}
		try{
			File file_dir = new File(filepath);
			if(file_dir.exists()){
				file_dir.delete();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The whole file is read into an array sized by available(). A missing file throws
	 * FileNotFoundException, and the method returns null when the flag is false.
	 */
	public static byte[] getFile(String path,String filename) throws Exception{
		
		if(mHasSdcard){
			FileInputStream fis = new FileInputStream(SDCARD_DIR+path+"/"+filename);
			byte[] buff = new byte[fis.available()];
			fis.read(buff);
			fis.close();
			return buff;
		}
		return null;
	}
	
	/**
	 * Creates any missing directories and then overwrites the file's content. Every exception is
	 * caught and gives false.
	 */
	public static boolean saveFile(String path,String filename,byte[] buff) throws Exception{
		boolean result = false;

		if(mHasSdcard){
			try{
                File file_dir = new File(SDCARD_DIR+path);
                // Thanks to the short-circuit, mkdirs is tried only when the folder is missing.
                if(file_dir.exists() || file_dir.mkdirs()){
                    File file = new File(file_dir.getAbsolutePath()+"/"+filename);
                    if(file.exists()==true || file.createNewFile()==true){
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            fos.write(buff);
                        }
                        result = true;
                    }
                }
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return result;
	}

	/*
	 * 字符串的MD5（小写十六进制），出错时返回null
	 */
	public static  String MD5(String s) {
		try {
			byte[] bytes = s.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(bytes);
			byte[] messageDigest = md.digest();
			String hex = "";
			// On a Byte, %02x adds 256 to negative values, so -1 prints "ff" and 5 prints "05";
			// the 16 digest bytes give 32 characters.
			for (byte b :messageDigest) {
				hex += String.format("%02x", b);
			}
			return hex.toLowerCase();
		} 
		catch (Exception e){
			return null;
		}
	}

	/**
	 * Writes into the app cache directory and replaces any earlier content; every exception
	 * becomes false.
	 */
	public boolean saveCacheFile(String filename,byte[] buff) throws Exception{
		boolean result = false;

		try {
			// mContext must be set, or the NullPointerException is printed and false is
			// returned.
			File file = new File(mContext.getCacheDir() + "/" + filename);
			if (file.exists() == true || file.createNewFile() == true) {
				try (FileOutputStream fos = new FileOutputStream(file)) {
					fos.write(buff);
				}
				result = true;
			}
		}catch (Exception e){
			e.printStackTrace();
		}


		return result;
	}

	/**
	 * Any exception, including an unset context, gives false.
	 */
	public boolean existsCacheFile(String filename){
		boolean result = false;
		try{
			File file = new File(mContext.getCacheDir()+"/"+filename);
			result = file.exists();
		}catch (Exception e){

		}
		return result;
	}

	/**
	 * Takes a full path and ignores both mContext and the storage flag.
	 */
	public boolean existsFilePath(String filename){
		boolean result = false;
		try{
			File file = new File(filename);
			result = file.exists();
		}catch (Exception e){

		}
		return result;
	}


	/**
	 * Unlike the other cache methods, this one lets a missing file or an unset context throw to
	 * the caller.
	 */
	public byte[] getCacheFile(String filename) throws Exception{

		FileInputStream fis = new FileInputStream(mContext.getCacheDir()+"/"+filename);
		byte[] buff = new byte[fis.available()];
		fis.read(buff);
		fis.close();

		return buff;
	}

	/**
	 * Only builds the path; it does not check that the file exists.
	 */
	public String getCacheFilename(String filename){
		return mContext.getCacheDir()+"/"+filename;
	}

	/**
	 * Gives false when the file is missing or when delete fails.
	 */
	public boolean delCacheFile(String filename){
		boolean result = false;
		try{
			File file = new File(mContext.getCacheDir()+"/"+filename);
			if(file.exists()){
				result = file.delete();
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		return result;
	}
	
	
	public String getSdcardFile(String file){
		// Called on every lookup, so the folder is created on first use.
		createDIR();
		// Files live inside the NOMEDIA_FILE folder, which createDIR ensures.
		return NOMEDIA_FILE+"/"+file;
	}	
	
	/**
	 * Returns 0 after copying in 1024-byte chunks; an existing target is overwritten.
	 */
	public int CopySdcardFile(String fromFile, String toFile)
    {
    //要复制的文件目录
    try(InputStream fosfrom = new FileInputStream(fromFile);
    //要黏贴的文件目录
    OutputStream fosto = new FileOutputStream(toFile)){
    byte bt[] = new byte[1024];
    int c;
    while ((c = fosfrom.read(bt)) > 0)
    {
    fosto.write(bt, 0, c); //将内容写到新文件当中
    }
    }catch (Exception e){
    	// -1 on any failure; both streams are closed, and the target may be partial.
    	return -1;
    }

    return 0;
    }

}
