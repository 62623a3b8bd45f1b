package com.elviren.sms.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TemplateParser {

	private String tempID;
	private String message;
	private Hashtable data;
	private Vector templates;
	// set when bin/templates.xml exists but did not load completely
	private boolean loadFailed;
	public static TemplateParser tp;

	public static synchronized TemplateParser getInstance() {
		if (tp == null) {
			tp = new TemplateParser();
		}
		return tp;
	}

	private TemplateParser() {
		init();
	}

	/**
	 * Clears the list before parsing, so a load that fails partway leaves only the templates read
	 * before the error, and writeXML then leaves the file as it is.
	 */
	public void init() {
		templates = new Vector();
		loadFailed = false;
		try {
			String xmlFile = "bin/templates.xml";

			// Parse the xml file
			DOMParser parser = new DOMParser();
			// External entities are not resolved, so the templates file cannot pull in other
			// files.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.parse(xmlFile);

			// Get the Document
			Document doc = parser.getDocument();

			doc.getDocumentElement().normalize();

			// Assumes the root element is the document's first node.
			Node parent = doc.getFirstChild();

			NodeList nl = parent.getChildNodes();
			int size = nl.getLength();
			for (int i = 0; i < size; i++) {
				Node child = nl.item(i);
				if (child.getNodeName().equals("template")) {
					NamedNodeMap nnm = child.getAttributes();
					tempID = nnm.getNamedItem("id").getNodeValue();

					Node messageNode = findNode(child, "message");
					// Each template needs an id attribute and a message element; otherwise an
					// exception ends the whole load.
					message = messageNode.getTextContent();

					NodeList nol = child.getChildNodes();
					data = new Hashtable();
					int length = nol.getLength();
					for (int j = 0; j < length; j++) {
						Node node = nol.item(j);
						if (node.getNodeName().equals("data")) {
							NamedNodeMap nmp = node.getAttributes();
							// Each data element needs a pos attribute, and a repeated pos keeps the
							// last value.
							String pos = nmp.getNamedItem("pos").getNodeValue();
							String value = node.getTextContent();
							data.put(pos, value);
						}
					}
					Template t = new Template(tempID, message, data);
					templates.addElement(t);

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			loadFailed = !(e instanceof FileNotFoundException);
		}
	}

	/**
	 * With duplicate ids the last match wins; returns null when none matches.
	 */
	public String getMessage(String id) {
		String s = null;
		for (int i = 0; i < templates.size(); i++) {
			Template t = (Template) templates.elementAt(i);
			if (t.equals(id)) {
				s = t.getMessage();
			}
		}
		return s;
	}

	public Hashtable getData(String id) {
		Hashtable h = null;
		for (int i = 0; i < templates.size(); i++) {
			Template t = (Template) templates.elementAt(i);
			if (t.equals(id)) {
				h = t.getData();
			}
		}
		return h;
	}

	public Vector getTemplates() {
		return templates;
	}

	public Node findNode(Node node, String name) {
		NodeList list = node.getChildNodes();
		int size = list.getLength();
		for (int i = 0; i < size; i++) {
			Node child = list.item(i);
			if (child.getNodeName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	public Vector getIDS() {
		Vector vec = new Vector();
		for (int i = 0; i < templates.size(); i++) {
			Template t = (Template) templates.elementAt(i);
			vec.addElement(t.getID());
		}
		return vec;
	}

	public String getLastID() {
		int index = templates.size() - 1;
		// Throws if no templates are loaded.
		Template tmp = (Template) templates.elementAt(index);
		return tmp.getID();
	}
	
	public void modifyTemplate(String id, String message,Hashtable h){
		for (int i = 0; i < templates.size(); i++) {
			Template t = (Template) templates.elementAt(i);
			if (t.equals(id)) {
				t.setMessage(message);
				t.setData(h);
				break;
			}
		}
		// The file is rewritten even when no template matched the id.
		writeXML();	
	}

	public void deleteTemplate(String id) {
		int index = 0;
		boolean b = false;
		for (int i = 0; i < templates.size(); i++) {
			Template t = (Template) templates.elementAt(i);
			if (t.equals(id)) {
				index = i;
				b = true;
				break;
			}
		}
		if (b) {
			templates.removeElementAt(index);
		}
		// Also rewrites and reloads when nothing was removed.
		writeXML();
	}

	public void addTemplate(String id, String message, Hashtable ht) {
		Template t = new Template(id, message, ht);
		templates.addElement(t);
		writeXML();
	}

	// Escapes XML special characters so user text cannot break the file structure
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// The ampersand is replaced first so the entities added after it stay intact: "a<b"
		// becomes "a&lt;b", not "a&amp;lt;b".
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	public void writeXML() {
		try {
			// A file that did not load completely is not overwritten, so its other templates stay.
			if (loadFailed) throw new IOException("bin/templates.xml did not load completely");
			FileOutputStream fout = new FileOutputStream("bin/templates.xml");
			PrintStream myOutput = new PrintStream(fout, false, "UTF-8");
			myOutput.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			myOutput.println("<templates>");
			for (int i = 0; i < templates.size(); i++) {
				Template tmp = (Template) templates.elementAt(i);
				myOutput.println("<template id=\"" + escapeXml(tmp.getID()) + "\">");
				myOutput.println("<message>" + escapeXml(tmp.getMessage()) + "</message>");
				Hashtable h = tmp.getData();
				Enumeration ids = h.keys();
				Enumeration values = h.elements();
				while (ids.hasMoreElements()) {
					myOutput.println("<data pos=\""
							+ escapeXml(ids.nextElement().toString()) + "\">"
							+ escapeXml(values.nextElement().toString()) + "</data>");
				}
				myOutput.println("</template>");
			}

			myOutput.println("</templates>");
			fout.close();
		} catch (IOException e) {

			System.out.println("Error opening file: " + e);
		}
		// Reparses the file just written, so the list is rebuilt from disk and Template objects
		// handed out earlier are no longer in it.
		init();
	}

}
