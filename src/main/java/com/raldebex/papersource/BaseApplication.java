/*
 * Starts the app's process-wide services in a fixed order: it registers the application context
 * first, then builds the app directory path that screens read through APP_PATH, creates the image
 * cache folder under it, and then initializes the image loader and the push, chat and
 * customer-service SDKs. getAppDir chooses between external and internal storage.
 */
package com.raldebex.papersource;

import android.app.Application;

import com.mechat.mechatlibrary.MCClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.raldebex.papersource.utils.Global;
import com.raldebex.papersource.utils.file.FileHelper;

import cn.jpush.android.api.JPushInterface;
import io.rong.imkit.RongIM;

import java.io.File;

/**
 * 应用入口：设置全局 Context、应用目录，初始化图片加载和推送、聊天、客服 SDK。
 */
public class BaseApplication extends Application {

	/**
	 * 应用文件目录（绝对路径，以 "/" 结尾），在 onCreate 中设置；界面类的静态常量会读取它。
	 */
	public static String APP_PATH;

	@Override
	public void onCreate() {
		// XHttpClient 的静态初始化会读取 Global 的 Context，所以最先设置
		Global.setApplicationContext(this);
		super.onCreate();

		// The trailing "/" lets callers add a name directly, as the image cache line below does
		// with "image_chche/".
		APP_PATH = getAppDir().getAbsolutePath() + "/";
		FileHelper.createDirectory(APP_PATH + "image_chche/");

		// 测试中同一进程可能多次创建 Application，重新初始化以使用当前的 Context
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (imageLoader.isInited()) {
			imageLoader.destroy();
		}
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		JPushInterface.init(this);
		RongIM.init(this);
		MCClient.init(this);
	}

	/** 外部存储的应用目录，不可用时使用内部 files 目录 */
	private File getAppDir() {
		File dir = getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is not available, so the private
		// internal directory is used instead.
		if (dir == null) {
			dir = getFilesDir();
		}
		return dir;
	}
}
