/*
 * Holds one keyword entry: a token, a temp id, a sproc and a data table. The token is fixed after
 * construction and the other three can be replaced; KeywordParser creates these entries and finds
 * them by token.
 */
package com.elviren.conf;

import java.util.Hashtable;

public class Keyword {

	private String token;
	private String tempid;
	private String sproc;
	private Hashtable data;
	
	public Keyword(String token, String tempid, String sproc, Hashtable h) {
		this.token = token;
		this.tempid = tempid;
		this.sproc = sproc;
		this.data = h; 
	}

	public String getToken() {
		return this.token;	
	}

	public String getTempID() {
		return this.tempid;	
	}
	
	public String getSproc() {
		return this.sproc;	
	}
	
	public Hashtable getData() {
		return this.data;	
	}

	public void setTempID(String tempid) {
		this.tempid = tempid;	
	}
	
	public void setSproc(String sproc) {
		this.sproc = sproc;	
	}
	
	public void setData(Hashtable h) {
		this.data = h;	
	}
	/**
	 * Compares tokens ignoring case, so "Help" matches "HELP"; a null argument gives false.
	 */
	public boolean equals(String token) {
		if (this.token.equalsIgnoreCase(token))
			return true; 
		else return false;	
	}

}
