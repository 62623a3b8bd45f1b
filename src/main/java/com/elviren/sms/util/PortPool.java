/*
 * Reads the port list from bin/ports.xml once, in the constructor, and serves it as Port objects
 * filtered by service type. Each port element needs a system child with name, baudrate, databits,
 * parity, stopbits and flowctrl elements, and a service child with a type element. Ports of type
 * Disable are dropped while loading.
 */
package com.elviren.sms.util;

import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PortPool {
	/**
	 * Scratch values for the port being parsed; after construction they hold the values of the
	 * last port read.
	 */
	private String name;
	private String baudRate;
	private String dataBits;
	private String parity;
	private String stopBits;
	private String flowCtrl;
	private String serviceType;
	private Vector loadedPorts = new Vector();
	
	public PortPool()
   {
   	   try{
		    String xmlFile="bin/ports.xml";
		    DOMParser parser = new DOMParser();
		    // external entities are not resolved
		    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    // A missing element or an unreadable file throws into the catch below, which prints
		    // the trace and keeps the ports read before the failure.
		    parser.parse(xmlFile);
			Document doc = parser.getDocument();
		    doc.getDocumentElement().normalize();
			Node root = doc.getFirstChild();
		    NodeList nl = root.getChildNodes();
		    int size = nl.getLength();
            for(int i =0;i<size;i++)
		    {
		       Node child = nl.item(i);
		       if(child.getNodeName().equals("port"))
		       {
		       	  Node system = findNode(child,"system");
		          Node service = findNode(child,"service");
		          // getFirstChild expects text inside each element; an empty element gives null
		          // and then a NullPointerException.
		          name = findNode(system,"name").getFirstChild().getNodeValue();
			      baudRate = findNode(system,"baudrate").getFirstChild().getNodeValue();
			   	  dataBits = findNode(system,"databits").getFirstChild().getNodeValue();
			   	  parity = findNode(system,"parity").getFirstChild().getNodeValue();
			   	  stopBits = findNode(system,"stopbits").getFirstChild().getNodeValue();
			   	  flowCtrl = findNode(system,"flowctrl").getFirstChild().getNodeValue();
			   	  serviceType = findNode(service,"type").getFirstChild().getNodeValue();
           		  if(!serviceType.equals("Disable") ){
           		  	 Port port = new Port(name,baudRate,dataBits,parity,stopBits,flowCtrl,serviceType);
		    	   	 loadedPorts.addElement(port);
           		  }
		       }
		     }
		 }catch(Exception e){
		 	e.printStackTrace();
		 }
	}
	
	public Node findNode(Node node,String name)
   {
	    NodeList list = node.getChildNodes();
	    int size = list.getLength();
	    for(int i=0;i<size;i++)
	    {
	       Node child = list.item(i);
	      if(child.getNodeName().equals(name))
	        return child;
	    }
	    return null;
   }
   	/**
   	 * Returns a new Vector on each call. Disable ports were already skipped while loading, so this
   	 * filter lets every loaded port through.
   	 */
   	public Vector getPortList(){
   		Vector ports = new Vector();
   		for(int i=0;i<loadedPorts.size();i++){
   			Port p = (Port)loadedPorts.elementAt(i);
   			if(!p.getServiceType().equals("Disable")){
   				ports.addElement(p);
   			}
   		}
   		return ports;
   	}
   	
   	/**
   	 * Service types are compared exactly and case-sensitively. Ports with the literal type
   	 * Send/Receive are returned for any requested type.
   	 */
   	public Vector getPortList(String serviceType){
   		Vector ports = new Vector();
   		for(int i=0;i<loadedPorts.size();i++){
   			Port p = (Port)loadedPorts.elementAt(i);
   			if( p.getServiceType().equals("Send/Receive") ||  p.getServiceType().equals(serviceType)){
   				ports.addElement(p);
   			}
   		}
   		return ports;
   	}
}
