package com.renrorex.datamine.network;

import com.renrorex.datamine.metadata.DMUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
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
		String base = dir.getCanonicalPath() + File.separator;
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(dir, entry.getName());
				if (!out.getCanonicalPath().startsWith(base)) {
					throw new IOException("Invalid entry " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				File parent = out.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				InputStream is = zf.getInputStream(entry);
				try {
					Files.copy(is, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					is.close();
				}
			}
		} finally {
			zf.close();
		}
	}
}
