/*
 * Holds one message template: an id, the message text and a table of data values, matched by id
 * through equals.
 */
package com.elviren.sms.util;

import java.util.Enumeration;
import java.util.Hashtable;

/*
  Each Template object will hold thes variables
<template>
  <id>1</id>
  <msg>Welcome</msg>
    <data>
    <username>test</username>
 </data>
</template>
  
 * */
public class Template
{
   private String id;
   private String message;
   private Hashtable data;

   public Template(String id, String message,Hashtable data)
   {
   	  this.id = id;
   	  this.message=message;
   	  this.data=data;
   }
   
   public String getID()
   {
   	  return id;
   }

   public String getMessage()
   {
   	  return message;
   }
  
   /**
    * Returns a new table with every key and value converted by toString, so changes to it do not
    * reach the stored table; both tables are printed to standard output before returning. A null
    * data table throws NullPointerException.
    */
   public Hashtable getData()
   {
   	   Hashtable ht = new Hashtable();
   	   Enumeration ids = data.keys();
   	   while(ids.hasMoreElements())
   	   {
   	   	 String key = ids.nextElement().toString();
   	     String value = data.get(key).toString();
   	     ht.put(key,value);
   	   }
   	  System.out.println(data);
   	  System.out.println(ht);
   	  return ht;
   }
   
   public void setMessage(String message)
   {
   	 this.message=message;
   }
   
   public void setData(Hashtable h)
   {
   	 this.data=h;
   }
   
   /**
    * Overloads Object.equals instead of overriding it and, unlike Keyword.equals, compares ids
    * case-sensitively.
    */
   public boolean  equals(String id)
   {
   	   if(this.id.equals(id))
   	     return true;
   	   else
   	     return false;
   }
}
