/*
 * Static string helpers: a value from a semicolon-separated header, whole UTF-8 text from a file
 * or stream, end trimming, and a two-letter code packed into an int.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringUtil {
	/**
	 * Finds token followed by '=' and returns the text up to the next ';' or the end. For "a=1;
	 * b=2", token "b" gives "2" and token "c" gives defaultValue.
	 */
	public static String getStringValue(String header, String token, String defaultValue) {
		int off = header.indexOf(token + "=");
		String ret = defaultValue;
		if(off != -1) {
			off += token.length() + 1;
			int end = header.indexOf(";", off);
			if(end == -1 ) ret = header.substring(off);
			else ret = header.substring(off, end);
		}
		return ret;
	}

	public static String readFromUTF8File(String path) {
		String ret = "";
		int fileSize = (int) FileUtil.getFileSize(path);
		StringBuilder sb = new StringBuilder(fileSize);
		// Reads at most 8192 chars per call so buf[size] stays in range; the zero written there is
		// never appended, and any failure returns "".
		char buf[] = new char[8193];
		InputStreamReader reader = null;
		FileInputStream istream = null;
		try {
			File file = new File(path);
			istream = new FileInputStream(file);
			reader = new InputStreamReader(istream, "utf8");
			int size;
			for(;;) {
				size = reader.read(buf, 0, buf.length - 1);
				if(size < 1) break;
				buf[size] = 0;
				sb.append(buf, 0, size);
			}
			reader.close(); reader = null;
			istream.close();
			ret = sb.substring(0);
		} catch (Exception e) {
			e.printStackTrace();
			if(reader != null)
		    	try {
					reader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		    if(istream != null)
		    	try {
					istream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		}

		return ret;
	}

	/**
	 * fileSize is only a capacity hint and must not be negative; closing the reader also closes
	 * the caller's stream.
	 */
	public static String readFromUTF8Stream(InputStream istream, int fileSize) {
		StringBuilder sb = new StringBuilder(fileSize);
		char buf[] = new char[8193];
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(istream, "utf8");
			int size;
			for(;;) {
				size = reader.read(buf, 0, buf.length - 1);
				if(size < 1) break;
				buf[size] = 0;
				sb.append(buf, 0, size);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
			if(reader != null)
		    	try {
					reader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			return "";
		}

		return sb.substring(0);
	}

	/**
	 * Each character of trimformat is stripped from both ends once, in order: with "-*", "-*a*-"
	 * gives "a" but "*-a-*" gives "-a-", as '-' is not at an end when its turn comes.
	 */
	public static String trim(String src, String trimformat) {
		int index;
		char c;
		String ret = src;
		for(int i = 0; i < trimformat.length(); i++) {
			c = trimformat.charAt(i);
			while(ret.indexOf(c) == 0) ret = ret.substring(1);
			index = ret.lastIndexOf(c);
			while(index != -1 && index == (ret.length() - 1)) {
				ret = ret.substring(0, index);
				index = ret.lastIndexOf(c);
			}
		}
		return ret;
	}
	
	/**
	 * Low byte is the first letter, high byte the second: 29557 is 0x7375, giving 'u' then 's', so
	 * "us".
	 */
	public static String getNationCode(int countryIdx) {
		char szCountry[] = new char[2];
		szCountry[1] = Character.toLowerCase((char)(countryIdx / 256));
		szCountry[0] = Character.toLowerCase((char)(countryIdx % 256));
		String nation = new String(szCountry); 
		return nation;
	}
	
}
