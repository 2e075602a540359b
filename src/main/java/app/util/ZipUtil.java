/*
 * Extracts single entries from a zip archive, either as an open stream or copied into a file.
 */
package app.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {
	/**
	 * Returns null when the entry is absent or cannot be opened; the returned stream reads from
	 * apkFile, so the archive must stay open until the caller closes it.
	 */
	public static InputStream extractInputStream(ZipFile apkFile, String resFilePath) {
		InputStream is = null;
		ZipEntry ze = apkFile.getEntry(resFilePath);
		if (ze == null) return null;

		try {
			is = apkFile.getInputStream(ze);
		} catch (Throwable e) {
		}
		return is;
	}
	
	/**
	 * Copies exactly ze.getSize() bytes through the caller's buffer, so one buffer can serve many
	 * calls; a stream that ends early throws, and any failure returns false.
	 */
	public static boolean extractZipEntry(ZipFile apkFile, String zipTarget, String dstTarget, byte[] buffer, int bufferLength) {
		boolean ret = false;
		InputStream is = null;
		FileOutputStream os = null;
		try {
			ZipEntry ze = apkFile.getEntry(zipTarget);

			is = apkFile.getInputStream(ze);
			os = new FileOutputStream(dstTarget);
			int size;
			int copiedSize = 0;
			int expectedSize = (int) ze.getSize();
			while (copiedSize < expectedSize) {
				size = is.read(buffer, 0, bufferLength);
				if (size < 1)
					throw new IOException("Invalid Zip File Format");
				os.write(buffer, 0, size);
				copiedSize += size;
			}
			// Nulling each stream after closing leaves the FileUtil calls below with only what a
			// failed copy left open.
			os.close(); os = null;
			is.close(); is = null;
			ret = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		FileUtil.safeCloseInputStream(is);
		FileUtil.safeCloseOutputStream(os);
		return ret;
	}
	
	/**
	 * extract zip file entry to new file for path
	 * 
	 * @param zipTarget zip file entry name to extract 
	 * @param dstTarget new extract file path
	 * @return true if the entry was extracted
	 */
	public static boolean extractZipFile(String fullZipPath, String zipTarget, String dstTarget) {
		ZipFile apkFile = null;
		try {
			apkFile = new ZipFile(fullZipPath);
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
		byte[] buffer = new byte[8192];
		try {
			return ZipUtil.extractZipEntry(apkFile, zipTarget, dstTarget, buffer, buffer.length);
		} finally {
			try { apkFile.close(); } catch (IOException e) { }
		}
	}
}
