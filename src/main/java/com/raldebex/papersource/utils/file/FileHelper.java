/*
 * Creates a directory and any missing parents. A null path or an existing path, even a plain file,
 * leaves things unchanged, and a failed mkdirs is not reported.
 */
package com.raldebex.papersource.utils.file;

import java.io.File;

/**
 * 文件和目录操作。
 */
public class FileHelper {

	/**
	 * 创建目录（包括不存在的上级目录）；已存在时不做任何事。
	 */
	public static void createDirectory(String path) {
		if (path == null) {
			return;
		}
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
}
