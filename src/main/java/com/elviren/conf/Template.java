/*
 * Holds one template: an id, a message and a table of data values, with the message and table
 * replaceable. getData builds a new table holding the toString forms of every stored key and
 * value, and prints both tables to standard output. equals(String) compares only the id and
 * overloads rather than overrides Object.equals, so collections that use equals(Object) do not
 * match templates by id.
 */
package com.elviren.conf;

import java.util.Enumeration;
import java.util.Hashtable;

public class Template{
									private String id;
									private String message;
									private Hashtable data;

									public Template(String id_, String message_, Hashtable data_){

									this.id = id_;
									this.message = message_;
									this.data = data_;
						
									}

									public String getID(){
									
									return id;

									}
									
									public String getMessage(){
									return message;
									}

									public Hashtable getData(){

									Hashtable ht = new Hashtable();

									Enumeration keys = data.keys();

									while(keys.hasMoreElements()){

									String key = keys.nextElement().toString();

									String value = data.get(key).toString();

									ht.put(key,value);

									}

									System.out.println(data);
									System.out.println(ht);

									return ht;

									}
                
									public void setMessage(String m){
									message = m;
									}

									public void setData(Hashtable h){
									data = h;
									}

									public boolean equals(String id_){
									if( id.equals(id_) )
									return true;
									return false;
									}
	}
