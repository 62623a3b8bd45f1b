/*
 * Reads serial port definitions from bin/ports.xml once, at construction, into a list of Port
 * objects, leaving out ports whose service type is Disable. The getPortList methods return new
 * Vectors filtered from that list, so changing a returned Vector does not change the pool's list.
 * A parsing error is printed and stops the read, keeping only the ports built before it.
 */
package com.elviren.conf;

import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PortPool {
	
	/**
	 * Scratch fields overwritten for each port element during parsing.
	 */
	private String name;
	private String baudRate;
	private String dataBits;
	private String parity;
	private String stopBits;
	private String flowCtrl;
	private String serviceType;
	
	private Vector ports;	

	public PortPool() {
		
		ports = new Vector();
				
		try {
			String xmlFile = "bin/ports.xml";
			DOMParser parser = new DOMParser();
			// do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.parse(xmlFile);
			Document doc = parser.getDocument();
			doc.getDocumentElement().normalize();
			Node ports = doc.getFirstChild();
			NodeList nl = ports.getChildNodes();
			
			
			int size = nl.getLength();
			for(int i = 0; i < size; i++){
				Node child = nl.item(i);
				
				if(child.getNodeName().equals("port")) {
								
					Node system = findNode(child, "system");
					Node service = findNode(child, "service");
					 
					// Each setting is the text of the first child of the named element inside
					// system. A missing system, service or setting element, or an empty one,
					// throws and ends the read.
					name = findNode(system, "name").getFirstChild().getNodeValue();
					baudRate = findNode(system, "baudrate").getFirstChild().getNodeValue();
					dataBits = findNode(system, "databits").getFirstChild().getNodeValue();
					parity = findNode(system, "parity").getFirstChild().getNodeValue();
					stopBits = findNode(system, "stopbits").getFirstChild().getNodeValue();
					flowCtrl = findNode(system, "flowctrl").getFirstChild().getNodeValue();

					serviceType = findNode(service, "type").getFirstChild().getNodeValue();	
					
					if (!serviceType.equals("Disable")) {
						Port port = new Port(
						name, baudRate, dataBits, parity, stopBits, flowCtrl, serviceType);
						this.ports.addElement(port);						
					}	
				}				
			}		
		}catch(Exception e){	
			e.printStackTrace();
		}
	}
	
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
	
	public Vector getPortList() {
		
		Vector result = new Vector();
		Port p;
		
		for (int i = 0; i < this.ports.size(); i++) {
			p = (Port)this.ports.elementAt(i);
			// The constructor already drops Disable ports, so this check copies every port held.
			if (!(p.getServiceType()).equals("Disable")) {						
				 result.addElement(p);
			}	
		}
		return result;
	}
	

		public Vector getPortList(String serviceType) {
			
			Vector result = new Vector();
			Port p;
			
			for (int i = 0; i < this.ports.size(); i++) {
				p = (Port)this.ports.elementAt(i);
				// Send/Receive ports match every request, so asking for "Send" returns both Send
				// and Send/Receive ports.
				if ((p.getServiceType()).equals("Send/Receive")||(p.getServiceType()).equals(serviceType))
					 result.addElement(p);
			}
			return result;
		}

    
}
