/*
 * Keeps an in-memory list of Template objects loaded from bin/templates.xml and writes the whole
 * list back after each change. init parses the file with a Xerces DOM parser, turning each
 * template element into its id, the text of its first message child and a map from each data
 * element's pos attribute to its text. modifyTemplate, deleteTemplate and addTemplate change the
 * list and then call writeXML, which rewrites the file and then calls init, so the list is re-read
 * from disk after every write attempt. getInstance hands out one shared instance.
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

public class TemplateParser{
			private String 		tempID;
			private String 		message;
			private Hashtable 	data;
			private Vector 		templates;
			// set when bin/templates.xml exists but did not load completely
			private boolean 	loadFailed;

			/**
			 * The field is public and mutable, so code elsewhere can replace the instance that
			 * getInstance returns.
			 */
			public static TemplateParser tp;

			/**
			 * Creates the instance lazily, and the class lock makes concurrent first calls share a
			 * single parser.
			 */
			public static synchronized TemplateParser getInstance() {
			      if (tp == null)
			         tp = new TemplateParser();

			      return tp;
			   }
			
			private TemplateParser(){

			// Loading happens here, so the first getInstance call reads the file.
			init();

			}

		public void init(){	

			 // The list is replaced before parsing, so a parse failure leaves it empty or partial;
			 // the exception is printed, and writeXML then leaves the file as it is.
			 templates = new Vector();
			 // This is cleared on each load, so a later successful parse allows writes again.
			 loadFailed = false;

				try{

				// A relative path, resolved against the working directory of the process.
				String xmlFile = "bin/templates.xml";

				DOMParser parser = new DOMParser();
				// do not resolve external entities or DTDs
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				parser.parse(xmlFile);
				Document doc = parser.getDocument(); 	// getting the document

				doc.getDocumentElement().normalize();


				// main
				Node parent = doc.getFirstChild();


				// templates
				NodeList nl = parent.getChildNodes();

				int size = nl.getLength();

				// Only children named template are read, and text and other nodes between them are
				// skipped.
				for (int i = 0; i < size; i++) { 	//  iterating templates

				Node child = nl.item(i);

						//  template
					
						if(child.getNodeName().equals("template")){

						NamedNodeMap nnm = child.getAttributes();
						// A template without an id attribute throws here, which ends the load with
						// only the templates read so far.
						tempID = nnm.getNamedItem("id").getNodeValue();

			
						Node messageNode = findNode(child , "message" );
				
					
						// A template without a message element throws here, and the catch drops
						// all templates after it. An empty message element gives "".
						message = messageNode.getTextContent();

						// data
						NodeList nol = child.getChildNodes();
						// A fresh table is made for each template because Template keeps the
						// reference it is given.
						data = new Hashtable();
						
						int length = nol.getLength();						
						
						for(int j = 0 ; j < length ; j++ ){

							Node node = nol.item(j);

							if(node.getNodeName().equals("data")){

							NamedNodeMap nmp = node.getAttributes();
							
							String pos = nmp.getNamedItem("pos").getNodeValue();
							
							String value =  node.getTextContent();

							// A repeated pos overwrites the earlier value, so the last data
							// element with that pos wins.
							data.put( pos,value );

							}

						}

						Template t = new Template(tempID , message , data);

						templates.addElement(t);

						}
				}
	
			}catch(Exception e){

			e.printStackTrace();
			// If the exception is a FileNotFoundException, writes stay allowed so a first add can
			// create the file, and any other error blocks writeXML.
			loadFailed = !(e instanceof FileNotFoundException);

			}

			}

		/**
		 * Scans the whole list and returns the message of the last template whose id matches, or
		 * null if none matches.
		 */
		public String getMessage(String id_){
		
		String s = null;

		for(int i = 0 ; i < templates.size() ; i++ ){

		Template t = (Template)templates.elementAt(i);
		
		if(    t.equals(id_)   ) 
		
		s = t.getMessage();

		}
		

	return s;

		}

		/**
		 * Uses the same scan as getMessage and returns a new table of string copies taken from the
		 * last match, or null.
		 */
		public Hashtable getData(String id_){

		Hashtable h = null;
		
		for(int i = 0 ; i < templates.size() ; i++ ){
		Template t = (Template)templates.elementAt(i);

		if( t.equals(id_) )
			h = t.getData();

		}
		
		return h;

		}

		/**
		 * Returns the live list, so any change a caller makes to it is carried into later writes.
		 */
		public Vector getTemplates(){ return templates; }
		
		//---------------------------------------- Other

		public Node findNode(Node node , String name){

			NodeList list = node.getChildNodes();

			int size = list.getLength();

			for(int j = 0; j < size ;j++){
			
			Node child = list.item(j);

			if(child.getNodeName().equals(name)){

				return child;

			}
			
			}

			return null;
			
		}
		
		public Vector getIDS(){

		Vector vec = new Vector();
	
		for(int i = 0 ; i < templates.size();i++){	
		Template t = (Template)templates.elementAt(i);
		vec.addElement(t.getID());
		}
		return vec;

		}

		/**
		 * Gives the id of the last template in file order, and on an empty list elementAt throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public String getLastID(){

		int index = templates.size() - 1;
		Template tmp = (Template)templates.elementAt(index);
			return tmp.getID();

		}

		// ########################################  updating ################################################

		public void modifyTemplate(String id_ , String message_ , Hashtable data_){
		
		// Only the first template with the id is changed, and the file is rewritten even if none
		// matches.
		for(int i = 0 ; i < templates.size() ; i++ ){
		
		Template t = (Template)templates.elementAt(i);

		if( t.equals(id_) ){

		t.setMessage(message_);
		t.setData(data_);

		break;

		}
		

		}

			writeXML();

		}

		public void deleteTemplate(String id_){

		int index = 0;
		
		boolean b = false;

		// Removes only the first match, and with no match the list is unchanged but writeXML still
		// runs.
		for( int j = 0 ; j < templates.size() ; j++ ){
		
		Template t = (Template)templates.elementAt(j);

		if( t.equals(id_) ){
		
		index = j;
		
		b = true;
		
		break;

		}

		}
		
		if(b){

		templates.removeElementAt(index);

		}

		writeXML();

		}

		public void addTemplate(String id_ , String message_ , Hashtable ht){

		// Ids are not checked, so duplicates can be added: getMessage then returns the later one
		// while modifyTemplate changes the earlier one.
		Template t = new Template(id_ , message_ , ht);

		templates.addElement(t);
	
		writeXML();
		
		}

		// --------------------------- writing XML File ----------------------------------------------------
	
	public void writeXML(){
		try{
		// A file that did not load completely is not overwritten, so its other templates stay.
		if(loadFailed) throw new IOException("bin/templates.xml did not load completely");
		// Opening the stream empties the existing file before anything is written.
		FileOutputStream fout = new FileOutputStream( "bin/templates.xml" );
		PrintStream myOutput=new PrintStream(fout, false, "UTF-8");
		// Here are some simple I/O write statements.
		myOutput.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		myOutput.println("<templates>");


		// loop over the templates
		for(int i = 0 ; i < templates.size() ; i++ ){
		
		Template tmp = (Template)templates.elementAt(i);

		myOutput.println(	"<template id=\""	+	escapeXml(tmp.getID()) + "\">"			);
		myOutput.println( 	"<message>" 		+	escapeXml(tmp.getMessage()) + "</message>" 	);

		// getData also prints the stored and converted tables to standard output for each template
		// written.
		Hashtable h = tmp.getData();

		// Both enumerations walk the same unchanged Hashtable in the same order, which pairs each
		// pos with its own value.
		Enumeration ids = h.keys();
		Enumeration values = h.elements();

		while(ids.hasMoreElements()){

		myOutput.println("<data pos=\"" +  escapeXml(ids.nextElement().toString())   +      "\">"   +       escapeXml(values.nextElement().toString())   +   "</data>");

		}

		myOutput.println("</template>");

		}


		// finish
		myOutput.println("</templates>");
		fout.close();
		}	catch (IOException e){
		// PrintStream records write errors instead of throwing them, so only open and encoding
		// failures and the loadFailed case arrive here.
		System.out.println("Error opening file: " + e);
		}
	
		// Reloading after every attempt means that changes which were not written are dropped from
		// the list.
		init();

			}

	// escapes markup characters so text can be written as XML content or attribute
	private static String escapeXml(String text){
		// String.valueOf turns null into the text "null". For example, a<b & "c" becomes a&lt;b
		// &amp; &quot;c&quot;.
		String s = String.valueOf(text);
		StringBuffer sb = new StringBuffer(s.length());
		for(int i = 0 ; i < s.length() ; i++ ){
		char c = s.charAt(i);
		switch(c){
		case '&': sb.append("&amp;"); break;
		case '<': sb.append("&lt;"); break;
		case '>': sb.append("&gt;"); break;
		case '"': sb.append("&quot;"); break;
		case '\'': sb.append("&apos;"); break;
		default: sb.append(c);
		}
		}
		return sb.toString();
	}


}
