/*
 * Extracts every entry of a zip file under targetPath, optionally renaming image and audio
 * extensions, and reports each entry to a listener before writing it. handleCommand does the work
 * and checks cancelled between entries. Any failure, including an entry that resolves outside
 * targetPath, sets ERR_UNZIP_INVALID_FORMAT and ends extraction, keeping the files already
 * written.
 */
package app.pattern;

import app.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipCommand extends ThreadCommand
{
	public final int ERR_UNZIP_INVALID_FORMAT = 2001;
	public final int ERR_UNZIP_PATH_ERROR = 2002;

	String filename = null;
	String targetPath = null;
	boolean changeExt = false;
	int totalFileCount = 0;
	/**
	 * Set and called only under the object lock.
	 */
	OnUnzipFileListener onUnzipFileListener = null;
	
	public UnzipCommand()
	{
	}
	
	public void setZipFilename(String filename)
	{
		this.filename = filename;
	}
	
	public void setTargetPath(String targetPath)
	{
		this.targetPath = targetPath;
	}
	
	public void setChangeExt(boolean changeExt)
	{
		this.changeExt = changeExt;
	}
	
	public void setOnUnzipFileListener(OnUnzipFileListener listener)
	{
		synchronized (this)
		{
			onUnzipFileListener = listener;
		}
	}
	
	public void handleCommand()
	{
		// A false result from makeDirectory reports ERR_UNZIP_PATH_ERROR, and the zip is never
		// opened.
		if (!FileUtil.makeDirectory(targetPath))
			errorCode = ERR_UNZIP_PATH_ERROR;

		else
		{
			FileOutputStream stream = null;
			InputStream inStream = null;

			int fileIndex = 0;
			byte []buffer = new byte[8192];
			ZipFile zipFile = null;
			int totalCount;
			int currentSize;
			int size;
			
			try
			{
				zipFile = new ZipFile(filename);
				
				totalFileCount = zipFile.size();
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				
				fileIndex = 0;

				// The entry count from zipFile.size() bounds the loop. cancelled is checked before
				// each entry but never during a file copy.
				while (!cancelled && fileIndex < totalFileCount)
				{
					ZipEntry entry = entries.nextElement();

					if (entry == null)
						break;

					String entryName = entry.getName();
					String filename = targetPath + "/" + entryName;
					// Renaming happens before the containment check, so the check applies to the
					// final name.
					filename = getTargetFilename(filename);

					// Canonical paths resolve .. and symbolic links, so an entry such as ../x
					// aborts the whole extraction.
					if (!isInsideTargetPath(filename))
						throw new IOException("Invalid Zip Entry : " + entryName);

					synchronized (this)
					{
						if (onUnzipFileListener != null)
						{
							onUnzipFileListener.onUnzipFile(filename, totalFileCount, fileIndex);
						}
					}

					if (entry.isDirectory())
					{
						FileUtil.makeDirectory(filename);
					}

					else
					{
						FileUtil.makeDirectory(FileUtil.extractFilePath(filename));
						stream = new FileOutputStream(filename);
						inStream = zipFile.getInputStream(entry);

						currentSize = 0;
						// Copies exactly the declared uncompressed size, and a stream that ends
						// early throws. An unknown size of -1 skips the loop and leaves an empty
						// file.
						totalCount = (int) entry.getSize();

						while (currentSize < totalCount)
						{
							size = inStream.read(buffer, 0, buffer.length);

							if (size < 1)
							{
								throw new IOException("Invalid Zip File Format");
							}

							stream.write(buffer, 0, size);
							currentSize += size;
						}

						stream.close();
						stream = null;
						inStream.close();
						inStream = null;
					}

					++fileIndex;
					// An interrupt during this sleep ends extraction through the catch.
					Thread.sleep(1);
				}
			}

			catch (Exception ex)
			{
				ex.printStackTrace();
				errorCode = ERR_UNZIP_INVALID_FORMAT;

				if (stream != null)
				{
					try
					{
						stream.close();
					}
					catch (IOException e)
					{
					}
				}

				if (inStream != null)
				{
					try
					{
						inStream.close();
					}
					catch (IOException e)
					{
					}
				}
			}

			finally
			{
				if (zipFile != null)
				{
					try
					{
						zipFile.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}
	}
	
	private boolean isInsideTargetPath(String path) throws IOException
	{
		// For example, with targetPath /a/b, the path /a/b/c passes and /a/bc fails, because the
		// prefix includes the separator.
		String base = new File(targetPath).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;

		return target.equals(base) || target.startsWith(prefix);
	}
	
	String getTargetFilename(String filename)
	{
		// Replaces every case-sensitive occurrence, not just the suffix; for example,
		// photo.jpg.png becomes photo.daj.dap, and a directory named x.jpg is renamed too.
		if (changeExt)
			filename = filename.replace(".jpg", ".daj").replace(".png", ".dap").replace(".mp3", ".dam");

		return filename;
	}
	
	public interface OnUnzipFileListener
	{
		public void onUnzipFile(String filename, int totalCount, int currentCount);
	}
}
