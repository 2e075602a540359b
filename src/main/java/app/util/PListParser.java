package app.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an XML property list into plain Java collections: dict becomes a HashMap, array becomes an
 * ArrayList, and every other element becomes its text as a String.
 */
public class PListParser {
	/**
	 * Parse Application Plist
	 * 
	 * @param stream
	 * @return plist contents HashMap, or null if it can't be parsed
	 */
	public static Map<String, Object> parse(InputStream stream) {
		Map<String, Object> ret = new HashMap<String, Object>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Keep external entities and DTDs out; parsers without these features are left as they are
			String[] disabledFeatures = {
					"http://xml.org/sax/features/external-general-entities",
					"http://xml.org/sax/features/external-parameter-entities",
					"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
			for (String feature : disabledFeatures) {
				try {
					dbf.setFeature(feature, false);
				} catch (Exception e) {
				}
			}
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			Document doc = docBuilder.parse(stream);
			Element root = doc.getDocumentElement();
			// Only the first dict found anywhere under the root is read; a plist whose top value
			// is an array or a scalar gives null.
			NodeList nl = root.getElementsByTagName("dict");
			if (nl.getLength() == 0) {
				// Null rather than an empty map, so callers can tell a missing dict from an empty
				// one.
				ret = null;
			} else {
				parsePList(nl.item(0), ret);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse failure also gives null, and a partly filled map is never returned.
			ret = null;
		}
		return ret;
	}

	/**
	 * Parse Plist array tag
	 * 
	 * @param parentNode
	 * @param list
	 */
	protected static void parsePList(Node parentNode, ArrayList<Object> list) {
		// Only element children count; whitespace text between elements is skipped.
		Node node = parentNode.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("dict")) {
					Map<String, Object> value = new HashMap<String, Object>();
					parsePList(node, value);
					list.add(value);
				} else if (node.getNodeName().equals("array")) {
					ArrayList<Object> value = new ArrayList<Object>();
					parsePList(node, value);
					list.add(value);
				} else {
					String value = PListParser.getNodeValue(node);
					list.add(value);
				}
			}
			node = node.getNextSibling();
		}
	}

	/**
	 * Parse Plist Dict tag
	 * 
	 * @param parentNode
	 * @param dict
	 */
	protected static void parsePList(Node parentNode, Map<String, Object> dict) {
		// A value with no key before it is stored under "", and a later key with the same name
		// replaces the earlier value.
		String keyName = "";
		Node node = parentNode.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("key")) {
					// An empty key element has no first child, so this throws; from parse() that
					// becomes a null result.
					keyName = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("dict")) {
					Map<String, Object> value = new HashMap<String, Object>();
					parsePList(node, value);
					dict.put(keyName, value);
				} else if (node.getNodeName().equals("array")) {
					ArrayList<Object> value = new ArrayList<Object>();
					parsePList(node, value);
					dict.put(keyName, value);
				} else {
					dict.put(keyName, getNodeValue(node));
				}
			}
			node = node.getNextSibling();
		}
	}

	/**
	 * Joins every child's value, so for a value split as text, CDATA, text the three parts are put
	 * back together. An element with no children gives "".
	 */
	public static String getNodeValue(Node node) {
		String ret = "";
		Node child = node.getFirstChild();
		while (child != null) {
			ret += child.getNodeValue();
			child = child.getNextSibling();
		}
		return ret;
	}

	/**
	 * Finds the key as literal text and returns the text between the next '>' and the following
	 * '<'. For "<key>A</key><string> x &amp;lt; </string>" the result is "x &lt;".
	 */
	public static String getPListValue(String plistStr, String key) {
		int iTmp, startPos, endPos;
		String result;
		String keyStr = "<key>" + key + "</key>";
		startPos = plistStr.indexOf(keyStr);
		if(startPos == -1) result = "";
		else {
			startPos += keyStr.length();
			iTmp = plistStr.indexOf('>', startPos);
			if(iTmp == -1) result = "";
			else {
				startPos = iTmp + 1;
				endPos = plistStr.indexOf('<', startPos);
				if(endPos == -1) result = "";
				else {
					result = plistStr.substring(startPos, endPos);
					result = result.trim();
					if(result.indexOf('&') != -1) {
						result = result.replaceAll("&gt;", ">");
						result = result.replaceAll("&lt;", "<");
						result = result.replaceAll("&quot;", "\"");
						result = result.replaceAll("&apos;", "'");
						// &amp; is decoded last so that "&amp;lt;" gives "&lt;" and not "<".
						result = result.replaceAll("&amp;", "&");
					}
				}
			}
		}
		return result;
	}
}
