package com.quatafen.lib.ym2;

import java.io.File;

public class YMUtils {
	/**
	 * Whether path names a file from the root (an absolute path) rather than relative to a folder.
	 */
	public static boolean isRootPathFile(String path) {
		return new File(path).isAbsolute();
	}
}
