/*
 * Stand-in for org.apache.util.DomUtils, which no served package holds: only the two members that
 * PubWebExtractor calls. Walks a node's element children in document order.
 */
package org.apache.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class DomUtils {

	private DomUtils() {
	}

	/** The first element child of the node, or null when it has none. */
	public static Element getFirstElement(Node parent) {
		return nextElementFrom(parent.getFirstChild());
	}

	/** The next element sibling of the element, or null after the last one. */
	public static Element getNextElement(Element element) {
		return nextElementFrom(element.getNextSibling());
	}

	private static Element nextElementFrom(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}
}
