package app.util;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
	/**
	 * Makes the directory and its parents; true when it exists afterwards.
	 */
	public static boolean makeDirectory(String path) {
		File dir = new File(path);
		// isDirectory comes first because mkdirs returns false for a directory that already
		// exists.
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean fileExists(String path) {
		return new File(path).isFile();
	}

	/**
	 * The part before the last '/', "/a/b/c.png" gives "/a/b".
	 */
	public static String extractFilePath(String filename) {
		int index = filename.lastIndexOf('/');
		// No '/' gives "", and "/c.png" also gives "", since the slash is at index 0.
		return index == -1 ? "" : filename.substring(0, index);
	}

	public static long getFileSize(String path) {
		// 0 when the file does not exist.
		return new File(path).length();
	}

	public static void safeCloseInputStream(InputStream stream) {
		// Null is allowed, and close errors are swallowed.
		try {
			if (stream != null) stream.close();
		} catch (Exception e) {
		}
	}

	public static void safeCloseOutputStream(OutputStream stream) {
		try {
			if (stream != null) stream.close();
		} catch (Exception e) {
		}
	}
}
