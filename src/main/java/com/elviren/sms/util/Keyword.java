/*
 * Holds one keyword entry read from the keyword XML: its token, temp-id, sproc and a table of data
 * values keyed by their pos attribute. KeywordParser creates these and finds them by token through
 * equals.
 */
package com.elviren.sms.util;

import java.util.Hashtable;

/*
  Each Keyword object will hold these variables
  <keyword>
      <token>QUERY</token>
      <temp-id>2</temp-id>
      <sproc>QUERY</sproc>
      <data pos="1">QUERY</data>
      <data pos="2">Town</data>
  </keyword>
 **/

public class Keyword
{
   private String token;
   private String tempid;
   private String sproc;
   private Hashtable data;
   
   public Keyword(String token, String tempid, String sproc, Hashtable data)
   {
   	  this.token = token;
   	  this.tempid = tempid;
   	  this.sproc = sproc;
   	  this.data=data;
   }
   
   public String getToken()
   {
   	  return token;
   }
   
   public String getTempID()
   {
   	  return tempid;
   }
   
   public String getSproc()
   {
   	  return sproc;
   }
   
   public Hashtable getData()
   {
   	  return data;
   }
   
   public void setTempID(String tempid)
   {
   	 this.tempid=tempid;
   }
   
   public void setSproc(String sproc)
   {
   	 this.sproc=sproc;
   }
   
   public void setData(Hashtable h)
   {
   	 this.data=h;
   }
   /**
    * Overloads rather than overrides Object.equals, so collection methods such as Vector.contains
    * do not use it. It compares tokens ignoring case and throws NullPointerException if this
    * keyword's token is null.
    */
   public boolean equals(String token)
   {
   	   if(this.token.equalsIgnoreCase(token))
   	       return true;
   	   else
   	       return false;
   }
}
