/*
 * Builds the image save folder by appending image_chche/ to BaseApplication.APP_PATH;
 * SelectPicPopupWindow writes into the same folder name.
 */
package com.raldebex.papersource.utils.file;

import com.raldebex.papersource.BaseApplication;

/**
 * 应用文件的保存位置。
 */
public class FileManager {

	/**
	 * 图片和录音的保存目录，以 "/" 结尾。
	 */
	public static String getSaveImagePath() {
		return BaseApplication.APP_PATH + "image_chche/";
	}
}
