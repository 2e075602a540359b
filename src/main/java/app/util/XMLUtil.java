package app.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtil {
	/**
	 * Gives only the first text or CDATA child, not a joined string; null when there is none.
	 */
	public static String getNodeValue(Node node) {
		String ret = null;
		for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			short type = child.getNodeType();
			if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
				ret = child.getNodeValue();
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Get Contents Text in sub node (tagName)
	 * 
	 * @param parent parent node
	 * @param tagName sub node name
	 * @return	Sub Node Contents Text
	 */
	public static String getSubNodeValue(Node parent, String tagName) {
		if (parent.getNodeType() != Node.ELEMENT_NODE) return null;
		String ret = null;
		Element element = (Element)parent;
		// Searches all descendants, not only direct children, and uses the first match in document
		// order.
		NodeList nl = element.getElementsByTagName(tagName);
		if(nl.getLength() != 0) {
			ret = XMLUtil.getNodeValue(nl.item(0));
		}
		return ret;
	}
	
}
