/*
 * Tests the platform-independent helpers on in-memory or temporary-file input: plist parsing, XML
 * sub-node lookup, StringUtil's value lookup, trimming, nation codes and UTF-8 reading, and zip
 * extraction.
 */
package app.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/** The plain-Java library calls. */
public class UtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * &amp;lt; decodes once, to the literal text &lt;, and the test expects that text back
	 * unchanged. The array mixes a string with a nested dict.
	 */
	static final String PLIST = "<plist><dict><key>name</key><string>duel &amp;lt; x</string>"
			+ "<key>list</key><array><string>a</string><dict><key>k</key><integer>1</integer></dict></array></dict></plist>";

	@Test
	public void plistParsesDictsAndArraysAndFindsAValue() {
		Map<String, Object> plist = PListParser.parse(new ByteArrayInputStream(PLIST.getBytes(StandardCharsets.UTF_8)));
		assertEquals("duel &lt; x", plist.get("name"));
		List<?> list = (List<?>) plist.get("list");
		assertEquals("a", list.get(0));
		assertEquals("1", ((Map<?, ?>) list.get(1)).get("k"));
		// A root that is an array rather than a dict gives null.
		assertNull(PListParser.parse(new ByteArrayInputStream("<plist><array/></plist>".getBytes(StandardCharsets.UTF_8))));
		assertEquals("duel &lt; x", PListParser.getPListValue(PLIST, "name"));
		// A missing key gives an empty string, not null.
		assertEquals("", PListParser.getPListValue(PLIST, "missing"));
	}

	@Test
	public void xmlSubNodeValueIsTheFirstMatchsText() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream("<a><b><c>one</c></b><c>two</c></a>".getBytes(StandardCharsets.UTF_8)));
		// The first match in document order wins, even when it is nested inside <b>, over the
		// later direct child.
		assertEquals("one", XMLUtil.getSubNodeValue(doc.getDocumentElement(), "c"));
		assertNull(XMLUtil.getSubNodeValue(doc.getDocumentElement(), "d"));
	}

	@Test
	public void stringUtilReadsValuesTrimsAndNamesNations() throws Exception {
		assertEquals("2", StringUtil.getStringValue("a=1;b=2;c=3", "b", "-"));
		// Pairs are name=value separated by ';', and the last pair, with no trailing separator, is
		// still found.
		assertEquals("3", StringUtil.getStringValue("a=1;b=2;c=3", "c", "-"));
		assertEquals("-", StringUtil.getStringValue("a=1", "b", "-"));
		assertEquals("ab", StringUtil.trim("--ab--", "-"));
		// The second argument is a set of characters, each stripped from both ends in any mix.
		assertEquals("ab", StringUtil.trim(" -ab- ", " -"));
		// The code packs the first letter plus the second times 256: 75 + 82 * 256 = 21067, which
		// comes back as lowercase "kr".
		assertEquals("kr", StringUtil.getNationCode('K' + 'R' * 256));
		File file = folder.newFile();
		Files.write(file.toPath(), "룬 text".getBytes(StandardCharsets.UTF_8));
		assertEquals("룬 text", StringUtil.readFromUTF8File(file.getPath()));
	}

	@Test
	public void zipEntryIsExtracted() throws Exception {
		File zip = folder.newFile("a.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("dir/x.txt"));
			out.write("zipped".getBytes(StandardCharsets.UTF_8));
		}
		File target = new File(folder.getRoot(), "x.txt");
		assertTrue(ZipUtil.extractZipFile(zip.getPath(), "dir/x.txt", target.getPath()));
		assertEquals("zipped", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
		// A missing entry and a missing archive both return false instead of throwing.
		assertFalse(ZipUtil.extractZipFile(zip.getPath(), "missing", new File(folder.getRoot(), "y").getPath()));
		assertFalse(ZipUtil.extractZipFile(new File(folder.getRoot(), "none.zip").getPath(), "dir/x.txt", target.getPath()));
	}
}
