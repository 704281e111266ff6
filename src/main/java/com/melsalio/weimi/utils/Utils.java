/*
 * Picks and creates the directories for cached images and remark pictures, and reads the screen
 * size. initPath fills the two static path fields, so diskCachePath is only set after initPath or
 * getCachePath has run once. External storage is used when mounted; otherwise the app's cache
 * directory is used.
 */
package com.melsalio.weimi.utils;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.anjoyo.base.BaseApplication;

import java.io.File;

public class Utils {
	// 图片缓存位置
	public static String diskCachePath;
	private static String remarkRootPath;
	/**
	 * Built once when Utils is first loaded, so it uses whatever BaseApplication.mAppName holds at
	 * that moment; a null name becomes the text "null" in the path.
	 */
	public static final String GUPIAO_IMG_PIC_PATH = "/" + BaseApplication.mAppName + "/remark/"; //remark 用户备注的图片位置，保存在内置 或外置卡上
	public static final String DISK_CACHE_PATH = "/" + BaseApplication.mAppName + "/image/";
	private static final String DATA_CACHE_PATH = "/webimage_cache/";

	public Utils() {
	}

	/**
	 * 获取屏幕宽高
	 * 
	 * @param context
	 * @return {宽, 高}
	 */
	public static int[] getDeviceWH(Context context) {
		// Returns pixel sizes from the default display, e.g. {1080, 1920} on a portrait 1080x1920
		// screen.
		final int[] wh = new int[2];
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		final int w = dm.widthPixels;
		final int h = dm.heightPixels;
		wh[0] = w;
		wh[1] = h;
		return wh;
	}
	public static void initPath(Context mContext)
	{

		//SD卡中创建应用目录
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {// 优先保存到SD卡中
			diskCachePath = Environment.getExternalStorageDirectory().getPath() + DISK_CACHE_PATH;
			remarkRootPath = Environment.getExternalStorageDirectory().getPath() + GUPIAO_IMG_PIC_PATH;
		} else {// 如果SD卡不存在就保存到本应用的目录下
			// The cache directory is read through the application context.
			Context mContext2 = mContext.getApplicationContext();
			diskCachePath = mContext2.getCacheDir().getAbsolutePath()
					+ DATA_CACHE_PATH;
			remarkRootPath = mContext2.getCacheDir().getAbsolutePath()
					+ GUPIAO_IMG_PIC_PATH;
		}
		File outFile = new File(diskCachePath);
		File remark = new File(remarkRootPath);
		// mkdirs creates any missing parent directories; its boolean results are not checked, and
		// an existing directory is left as is.
		outFile.mkdirs();
		remark.mkdirs();
	}
	
	/** 缓存图片 **/
	public static String getCachePath(Context mContext) {
		// Returns the absolute diskCachePath that initPath has just set; it ends with a separator.
		initPath(mContext);
		return diskCachePath;
	}
}
