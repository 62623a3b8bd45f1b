/*
 * Key, raw bytes and reply flag that Connector uses to route traffic.
 */
package com.elviren.sms;

interface DefaultIntf {	
	public Object getObject();
	public byte[] getByteArray();		
	public boolean getBoolean();
}
