package com.renrorex.datamine.network;

import com.renrorex.datamine.metadata.DMUtils;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Helpers shared by the connections to the Python server.
 */
public class ImCommon {

	/**
	 * Reports an exception with its stack trace to the information listener (the log when none
	 * is set).
	 */
	public static void traceLog(Throwable t) {
		ImInfoListener.setListenerString(DMUtils.getThrowableString(t));
	}

	/**
	 * Extracts the zip file into outDir, which is created when missing. Entries may not point
	 * outside outDir.
	 */
	public static void unZip(String zipFile, String outDir) throws IOException {
		File dir = new File(outDir);
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Cannot create directory " + dir.getAbsolutePath());
		}
		ZipFile zf = new ZipFile(zipFile);
		try {
			DMUtils.extractZip(zf, dir, "");
		} finally {
			zf.close();
		}
	}
}
