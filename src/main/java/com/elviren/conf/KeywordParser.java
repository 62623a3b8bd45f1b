/*
 * Keeps the keyword list from bin/keywords.xml in one shared instance and writes it back after
 * each change. init parses the file into Keyword objects, and the lookup methods scan that list
 * comparing tokens without regard to case. addKeyword, modifyKeyword and deleteKeyword change the
 * list, then writeXML rewrites the whole file and calls init to rebuild the list from disk. A
 * partial load sets loadFailed, which blocks the next rewrite.
 */
package com.elviren.conf;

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

public class KeywordParser {

	/**
	 * Scratch fields reused for each keyword while init parses; afterwards they hold the last
	 * parsed entry's values.
	 */
	private String token;
	private String tempID;
	private String sproc;
	private Hashtable data;
	
	/**
	 * The live list in file order; getKeywords hands out this same Vector, but init assigns a new
	 * one, so a caller holding the old Vector keeps a stale list.
	 */
	private Vector keywords;
	// set when bin/keywords.xml exists but did not load completely
	private boolean loadFailed;
	public static KeywordParser kp;
	
	/**
	 * The first call creates the instance, and its constructor loads the file; later calls return
	 * the same object.
	 */
	public static synchronized KeywordParser getInstance() {	
		if(kp == null) {						
			kp = new KeywordParser();		
		}		
		return kp;	
	}
	
	private KeywordParser() {

		init();
		
	}
	
	/**
	 * Rebuilds the list from nothing. If parsing fails, the stack trace is printed, the list
	 * holds only the keywords read before the failure, and writeXML leaves the file as it is.
	 */
	public void init() {
		
		keywords = new Vector();
		loadFailed = false;
				
		try {
			String xmlFile = "bin/keywords.xml";
			DOMParser parser = new DOMParser();
			// do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.parse(xmlFile);
			Document doc = parser.getDocument();
			doc.getDocumentElement().normalize();
			// Takes the document's first child as the list element and scans only its direct
			// children named keyword.
			Node keywords = doc.getFirstChild();
			NodeList nl = keywords.getChildNodes();
			
			
			int size = nl.getLength();
			for(int i = 0; i < size; i++){
				Node child = nl.item(i);
				if(child.getNodeName().equals("keyword")) {
					Node tokenNode = findNode(child, "token");
					// A keyword without a token element throws here and ends the load.
					token = tokenNode.getTextContent();
					Node tempIDNode = findNode(child, "temp-id");
					if (tempIDNode != null)
						tempID = tempIDNode.getTextContent();
					else tempID = null;
					Node sprocNode = findNode(child, "sproc");
					if (sprocNode != null)
						sproc = sprocNode.getTextContent();
					else sproc = null;
					  
					NodeList nol = child.getChildNodes();
					Node node;
					// A fresh table per keyword, so entries never share data; repeated pos values
					// keep the last one, and a data element without a pos attribute throws and
					// ends the load.
					data = new Hashtable();
					int length = nol.getLength();
					for (int j = 0; j < length; j++) {
						node = nol.item(j);
						if(node.getNodeName().equals("data")) {
							NamedNodeMap nmp = node.getAttributes();
							String pos = nmp.getNamedItem("pos").getNodeValue();
							String value = node.getTextContent();
							data.put(pos, value);
						}
					}
					Keyword k = new Keyword(token, tempID, sproc, data);
					this.keywords.addElement(k);
					
				}
			}		
		}catch(Exception e){	
			e.printStackTrace();
			// A missing file leaves an empty list that may still be written; any other failure
			// marks the load as partial.
			loadFailed = !(e instanceof FileNotFoundException);
		}
	}

	/**
	 * Scans the whole list and overwrites the result on each match, so with duplicate tokens the
	 * last match wins; null when none matches.
	 */
	public String getTempID(String token) {
		String s = null;
		for (int i = 0; i < this.keywords.size(); i++) {
			Keyword k = (Keyword)this.keywords.elementAt(i);
			if(k.equals(token)) {
				s = k.getTempID();				
			}					
		}	
		return s;
	}	
	
	public String getSproc(String token) {
		String s = null;
		for (int i = 0; i < this.keywords.size(); i++) {
			Keyword k = (Keyword)this.keywords.elementAt(i);
			if(k.equals(token)) {
				s = k.getSproc();				
			}					
		}	
		return s;
	}

	public Hashtable getData(String token) {
		Hashtable h = null;
		for (int i = 0; i < this.keywords.size(); i++) {
			Keyword k = (Keyword)this.keywords.elementAt(i);
			if(k.equals(token)) {
				h = k.getData();				
			}					
		}	
		return h;
	}
		
	
	/**
	 * True when any keyword's token equals the argument ignoring case; a null argument gives
	 * false.
	 */
	public boolean check(String token) {
		boolean avail = false;
		for (int i = 0; i < this.keywords.size(); i++) {
			Keyword k = (Keyword)this.keywords.elementAt(i);
			if(k.getToken().equalsIgnoreCase(token)) {
				avail = true;				
			}					
		}
		return avail;
	}
	
	
	public Vector getKeywords() {
		return this.keywords;	
	}	
	
	/**
	 * Returns the first direct child with exactly this node name, or null; deeper descendants are
	 * not searched.
	 */
	public Node findNode(Node node, String name) {
		NodeList list = node.getChildNodes();
		int size = list.getLength();
		Node child;
		for (int i = 0; i < size; i++) {
			child = list.item(i);
			if (child.getNodeName().equals(name))
				return child;
		}
		return null;
	}
	
	public Vector getKeywordNames() {	
		Vector vec = new Vector();
		for (int i = 0; i < this.keywords.size(); i++) {
			Keyword k = (Keyword)this.keywords.elementAt(i);
			vec.addElement(k.getToken());	
		}	
		return vec;
	}
	
	/**
	 * Changes only the first matching keyword; with no match the list is unchanged, but the file
	 * is still rewritten and reloaded.
	 */
	public void modifyKeyword(String token, String tempID, String sproc, Hashtable h) {
		for (int i = 0; i < this.keywords.size(); i++) {
			Keyword k = (Keyword)this.keywords.elementAt(i);
			if(k.equals(token)) {
				k.setTempID(tempID);
				k.setSproc(sproc);
				k.setData(h);				
				break;
			}					
		}
		writeXML();
	}
	
	/**
	 * Removes only the first match, then rewrites and reloads the file whether or not anything was
	 * removed.
	 */
	public void deleteKeyword(String token) {
		int index = 0;
		boolean b = false;
		for (int i = 0; i < this.keywords.size(); i++) {
			Keyword k = (Keyword)this.keywords.elementAt(i);
			if(k.equals(token)) {
				index = i;		
				b = true;		
				break;
			}					
		}
		if (b) this.keywords.removeElementAt(index);
		writeXML();
	}
	
	/**
	 * Appends without checking for an existing token, so a duplicate is written and, in the
	 * lookups, shadows the earlier entry.
	 */
	public void addKeyword(String token, String tempID, String sproc, Hashtable ht) {
			
		Keyword k = new Keyword(token, tempID, sproc, ht);
		this.keywords.addElement(k);			
		writeXML();
	}
	
	public void writeXML() {
					
		// When the write is refused or fails, the message is printed and the init call below
		// reloads from disk, dropping the change just made in memory.
		try {
			// A file that did not load completely is not overwritten, so its other keywords stay.
			if (loadFailed) throw new IOException("bin/keywords.xml did not load completely");
			FileOutputStream fout = new FileOutputStream("bin/keywords.xml");
        	PrintStream myOutput = new PrintStream(fout, false, "UTF-8");
		
			myOutput.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        	myOutput.println("<keywords>");
			
			for (int i = 0; i < this.keywords.size(); i++) {
				Keyword k = (Keyword)this.keywords.elementAt(i);
				myOutput.println("<keyword>");
				myOutput.println("<token>" + escapeXml(k.getToken()) + "</token>");
				String tmptempID = k.getTempID();
				if (tmptempID != null)
					myOutput.println("<temp-id>" + escapeXml(tmptempID) + "</temp-id>");
				String tmpSproc = k.getSproc();
				if (tmpSproc != null)
					myOutput.println("<sproc>" + escapeXml(tmpSproc) + "</sproc>");
				Hashtable h = k.getData();
				// Data entries are written in the table's enumeration order, not in the order they
				// had in the file.
				Enumeration ids = h.keys();
				Enumeration values = h.elements();
				while (ids.hasMoreElements()) {
					myOutput.println("<data pos=\"" + escapeXml(ids.nextElement().toString()) + "\">" + escapeXml(values.nextElement().toString()) + "</data>");
				}
				myOutput.println("</keyword>");		
			}		
			myOutput.println("</keywords>");
			fout.close();	
		}catch (IOException e) {
			System.out.println("Error opening file: " + e);
		}
		init();
	}

	// escapes characters that are special in XML text and attribute values
	private static String escapeXml(String s) {
		// Ampersand is replaced first so that the entities added afterwards are not escaped twice,
		// e.g. "a<b" becomes "a&lt;b".
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
