/*
 * Holds one serial port's settings as read from the port XML, all kept as strings, together with
 * the GSMService that PortController attaches after creating the port.
 */
package com.elviren.sms.util;

import com.elviren.sms.GSMService;

public class Port {
	/**
	 * Null until setService; PortController sets it before trying to connect, so even a port that
	 * failed to connect carries a service.
	 */
	private GSMService service;
	private String name;
	private String baudRate;
	private String dataBits;
	private String parity;
	private String stopBits;
	private String flowCtrl;
	private String serviceType;
	
	public Port(String name,String baudRate,String dataBits,String parity,String stopBits,String flowCtrl,String serviceType){
		this.name = name;
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.parity= parity;
		this.stopBits= stopBits;
		this.flowCtrl = flowCtrl;
		this.serviceType = serviceType;
	}
	public String getName(){
		return name;
	}
	public String getBaudRate(){
		return baudRate;
	}
	public String getDataBits(){
		return dataBits;
	}
	public String getParity(){
		return parity;
	}
	public String getStopBits(){
		return stopBits;
	}
	public String getFlowControl(){
		return flowCtrl;
	}
	public String getServiceType(){
		return serviceType;
	}
	public void setService(GSMService service){
		this.service = service;
	}
	public GSMService getService(){
		return service;
	}
}
