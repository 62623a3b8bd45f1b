/*
 * Carries one serial port's settings as strings, plus its service type and, later, the GSMService
 * attached to it. The settings are fixed at construction; only the service can be set afterwards.
 */
package com.elviren.conf;

import com.elviren.sms.GSMService;

public class Port {

	/**
	 * Null until setService attaches one; the constructor leaves it unset.
	 */
	private GSMService service;	
	private String name;
	private String baudRate;
	private String dataBits;
	private String parity;
	private String stopBits;
	private String flowCtrl;
	private String serviceType;
	
	public Port(String name, String baudRate, String dataBits, String parity, String stopBits, String flowCtrl, String serviceType ) {
		this.name = name;
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.parity = parity;
		this.stopBits = stopBits;
		this.flowCtrl = flowCtrl;
		this.serviceType = serviceType;		
	}
	
	public String getName() {
		return this.name;	
	}
	
	public String getBaudRate() {
		return this.baudRate;	
	}
	
	public String getDataBits() {
		return this.dataBits;	
	}

	public String getParity() {
		return this.parity;	
	}
	
	public String getStopBits() {
		return this.stopBits;	
	}
	
	public String getFlowControl() {
		return this.flowCtrl;	
	}

	public String getServiceType() {
		return this.serviceType;	
	}
	
	public void setService(GSMService service) {
		this.service = service;
	}
	
	public GSMService getService() {
		return this.service;	
	}	
	
}
