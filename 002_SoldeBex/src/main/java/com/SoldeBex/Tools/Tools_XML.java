package com.SoldeBex.Tools;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Tools_XML {
	public static ArrayList<Element> getChildListWithTagName(Element xmlElement, String tagName) {
		try {
			ArrayList<Element> ret = new ArrayList<Element>();

			NodeList nodeList = xmlElement.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE) // Make sure it is
				// an Element node
				{
					continue;
				}

				Element childElement = (Element) node;
				String tagNameCheck = childElement.getTagName();
				if (tagNameCheck.equals(tagName) == true) {
					ret.add(childElement);
				}
			} // for (int i = 0; i < nodeList.getLength(); i++)

			return ret;
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
		}

		return null;
	}

	public static Element getChildWithTagName(Element xmlElement, String tagName, boolean createIfDoesNotExist) {
		try {
			NodeList nodeList = xmlElement.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE) // Make sure it is
				// an Element node
				{
					continue;
				}

				Element childElement = (Element) node;
				String tagNameCheck = childElement.getTagName();
				if (tagNameCheck.equals(tagName) == true) {
					return childElement;
				}
			} // for (int i = 0; i < nodeList.getLength(); i++)

			if (createIfDoesNotExist == false) {
				return null;
			}

			// Create the child
			Document document = xmlElement.getOwnerDocument();
			Element ret = document.createElement(tagName);
			xmlElement.appendChild(ret);

			return ret;
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
		}

		return null;
	}

	public static void fillTree(Element xmlElement, JTree tree) {
		try {
			DefaultMutableTreeNode root = new DefaultMutableTreeNode(xmlElement.getTagName());
			DefaultTreeModel treeModel = new DefaultTreeModel(root);
			Tools_XML.fillTreeRecursion(xmlElement, root);
			tree.setModel(treeModel);
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
		}
	}

	public static void fillTreeRecursion(Element xmlElement, DefaultMutableTreeNode mutableTreeNode) {
		try {
			NodeList nodeList = xmlElement.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				nodeList.item(i);
			} // for (int i = 0; i < nodeList.getLength(); i++)
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
		}
	}

	public static void addComment(Element xmlElement, String commentStr) {
		try {
			Document document = xmlElement.getOwnerDocument();
			Comment newNode = document.createComment(commentStr);
			xmlElement.appendChild(newNode);
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
		}
	}
	
	public static void addBlockComment(Element xmlElement, String commentStr) {
		try {
			xmlElement.appendChild(xmlElement.getOwnerDocument().createComment(strings[5]));
			xmlElement.appendChild(xmlElement.getOwnerDocument().createComment(commentStr));
			xmlElement.appendChild(xmlElement.getOwnerDocument().createComment(strings[0]));
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
		}
	}

	public static void putBoolean(Element xmlElement, String valueName, boolean value) {
		try {
			xmlElement.setAttribute(valueName, Boolean.toString(value));
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
		}
	}

	public static boolean getBoolean(Element xmlElement, String valueName, boolean defaultVal) {
		try {
			if (xmlElement.hasAttribute(valueName) == false) {
				return defaultVal;
			}

			String retString = xmlElement.getAttribute(valueName);
			return Boolean.parseBoolean(retString);
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
		}

		return defaultVal;
	}

	public static String getString(Element xmlElement, String valueName, String defaultVal) {
		try {
			if (xmlElement.hasAttribute(valueName) == false) {
				return defaultVal;
			}

			return xmlElement.getAttribute(valueName);
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
		}

		return defaultVal;
	}

	public static void putColor(Element xmlElement, String valueName, Color c) {
		try {
			xmlElement.setAttribute(valueName, Integer.toString(c.getRGB()));
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
		}
	}

	public static Color getColor(Element xmlElement, String valueName, Color defaultVal) {
		try {
			if (xmlElement.hasAttribute(valueName) == false) {
				return defaultVal;
			}

			String colorCode = xmlElement.getAttribute(valueName);
			int c = Integer.parseInt(colorCode);
			return new Color(c, true);
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
		}

		return defaultVal;
	}

	public static int getInt(Element xmlElement, String valueName, int defaultVal) {
		try {
			if (xmlElement.hasAttribute(valueName) == false) {
				return defaultVal;
			}

			String retString = xmlElement.getAttribute(valueName);
			return Integer.parseInt(retString);
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
		}

		return defaultVal;
	}

	public static double getDouble(Element xmlElement, String valueName, double defaultVal) {
		try {
			if (xmlElement.hasAttribute(valueName) == false) {
				return defaultVal;
			}

			String retString = xmlElement.getAttribute(valueName);
			return Double.parseDouble(retString);
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
		}

		return defaultVal;
	}

	public static Document createDocument() throws Exception {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			return doc;
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
			throw OuterEx;
		}
	}

	public static String writeDocumentToString(Document document) throws Exception {
		try {
			String strVal = null;

			StringWriter stringWriter = new StringWriter();

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult(stringWriter);
			transformer.setOutputProperty(strings[2], strings[3]);
			transformer.transform(source, result);

			strVal = stringWriter.toString();
			return strVal;
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
			throw OuterEx;
		}
	}

	public static void writeDocumentToFile(Logger myLogger, Document document, String fileName) throws Exception {
		try {
			if (myLogger != null) {
				myLogger.log(Level.INFO, strings[7]);
			}
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult(new File(fileName));

			transformer.setOutputProperty(strings[1], strings[4]);
			if (myLogger != null) {
				myLogger.log(Level.INFO, strings[6]);
			}

			transformer.transform(source, result);
		} catch (Exception OuterEx) {
			if (myLogger != null) {
				myLogger.log(Level.INFO, OuterEx.getMessage());
			} else {
				ExceptionMonitor.add(OuterEx);
			}
			throw OuterEx;
		}
	}

	public static void writeDocumentToFile(Document document, String fileName) throws Exception {
		try {
			Tools_XML.writeDocumentToFile(null, document, fileName);
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
			throw OuterEx;
		}
	}

	public static Document readDocument(String fileName) {
		try {
			if (Tools_FileSystem.exists_file(fileName) == false) {
				return null;
			}

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(fileName);
			doc.getDocumentElement().normalize();

			return doc;
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
		}

		return null;
	}

	public static Document readDocumentFromString(String xml) {
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes());
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(input);
			doc.getDocumentElement().normalize();

			return doc;
		} catch (Exception OuterEx) {
			ExceptionMonitor.add(OuterEx);
		}

		return null;
	}
	
	private static final String[] strings;

	// Decodes the class's string table once at class load.
	static
	{
		String[] decoded = new String[8];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\u0003';
		int position = -1;
		int key = 100;
		boolean secondBlock = false;
		while (encodedLength > 0) {
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			char[] chars = chunk.toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 17;
						break;
					case 1:
						mask = 2;
						break;
					case 2:
						mask = 90;
						break;
					case 3:
						mask = 59;
						break;
					case 4:
						mask = 112;
						break;
					case 5:
						mask = 91;
						break;
					default:
						mask = 20;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondBlock) {
				break;
			}
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = '\'';
			position = -1;
			key = 109;
			secondBlock = true;
		}
		strings = decoded;
	}
}
