/*
 * Reads serial and SMSC settings from initialize.xml with Xerces, appending the text of the first
 * BAUDRATE, STOPBITS, PARITY, DATABITS, SMSC and PORT elements to a vector in that order, so
 * callers read them by position. Any exception is printed, and the vector is returned holding
 * whatever was read before the exception.
 */
package com.elviren.sms;

import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlParser{
	/**
	 * Kept across calls, so each further call appends another set of values after those of earlier
	 * calls.
	 */
	Vector vecParameter=new Vector();
	  NodeList nodelist;
	  Node currentNode;
	  String strBaudRate;
	  String strStopBits;
	  String strDataBits;
	  String strParity;
	  String strSmsc;
	  String strPort;
	   
	  	 public Vector getParameter() {
            try {
	        DOMParser parser = new DOMParser();
	        // do not resolve external entities
	        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        parser.parse("initialize.xml");
	        Document doc = parser.getDocument();
	 	    this.nodelist=doc.getElementsByTagName("BAUDRATE");
		    this.currentNode = nodelist.item(0);	    
	        // An absent or empty element gives a null node or child here, and the
	        // NullPointerException that follows stops the remaining reads.
	        strBaudRate=currentNode.getFirstChild().getNodeValue();
           vecParameter.add(strBaudRate);
	
		    this.nodelist=doc.getElementsByTagName("STOPBITS");
		    this.currentNode = nodelist.item(0);	    
	        strStopBits=currentNode.getFirstChild().getNodeValue();
            vecParameter.add(strStopBits);
		    // Parity is added before data bits, although the fields are declared in the opposite
		    // order.
		    this.nodelist=doc.getElementsByTagName("PARITY");
		    this.currentNode = nodelist.item(0);	    
	        strParity=currentNode.getFirstChild().getNodeValue();
            vecParameter.add(strParity);

		    this.nodelist=doc.getElementsByTagName("DATABITS");
		    this.currentNode = nodelist.item(0);	    
	        strDataBits=currentNode.getFirstChild().getNodeValue();
            vecParameter.add(strDataBits);

		    this.nodelist=doc.getElementsByTagName("SMSC");
		    this.currentNode = nodelist.item(0);	    
	        strSmsc=currentNode.getFirstChild().getNodeValue();
            vecParameter.add(strSmsc);

		    this.nodelist=doc.getElementsByTagName("PORT");
		    this.currentNode = nodelist.item(0);	    
	        strPort=currentNode.getFirstChild().getNodeValue();
            vecParameter.add(strPort);

            }catch (Exception e) {
            e.printStackTrace(System.err);
            }  	 
  		return vecParameter;
  }
}
