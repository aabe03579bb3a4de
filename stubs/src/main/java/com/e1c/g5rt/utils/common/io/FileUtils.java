// Stand-in for the platform's file helpers.
package com.e1c.g5rt.utils.common.io;

import java.io.File;

public final class FileUtils {
	private FileUtils() {
	}

	/**
	 * Deletes a directory with everything in it; true when nothing is left.
	 */
	public static boolean deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory())
					deleteDir(child);
				else
					child.delete();
			}
		}
		return dir.delete() || !dir.exists();
	}
}
