// Stand-in for the engine's file handle returned by com.quatafen.dm.FileObject.getFile(): only the members this project calls.
package com.quatafen.dm;

import java.io.File;

/**
 * A local file as seen by FileObject.
 */
public class IFile {
	private final File file;

	IFile(File file) {
		this.file = file;
	}

	/** Length of the file in bytes, 0 if it does not exist. */
	public long size() {
		return file.length();
	}
}
