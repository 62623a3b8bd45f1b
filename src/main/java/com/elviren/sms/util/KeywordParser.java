/*
 * Keeps the keyword list loaded from bin/keywords.xml in one shared instance and writes it back
 * whenever it changes. init parses each keyword element into a Keyword and collects them in a
 * Vector, and the lookup methods scan that Vector by token, ignoring case. modifyKeyword,
 * deleteKeyword and addKeyword each change the list and then call writeXML, which rewrites the
 * file and reloads it through init. The list in memory is therefore replaced by a fresh one after
 * every change. The token, tempID, sproc and data fields are scratch values for the keyword being
 * parsed.
 */
package com.elviren.sms.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
How does the KeywordParser work?
KeywordParser contains a Vector which holds one Keyword object for each
existing Keyword.
 **/

public class KeywordParser
{
   private String token;
   private String tempID;
   private String sproc;
   private Hashtable data;
   private Vector keywords;
   // set when bin/keywords.xml exists but did not load completely
   private boolean loadFailed;
   /**
    * Created lazily by getInstance; it is public and non-final, so other code can also read or
    * replace it directly.
    */
   public static KeywordParser kp = null;

   /**
    * Synchronized so that concurrent first calls create only one parser.
    */
   public static synchronized KeywordParser getInstance()
   {
   	   if(kp==null)
           kp=new KeywordParser();
       return  kp;
   }

   private KeywordParser()
   {
     init();
  }
   /**
    * Rebuilds the keyword list from the file. A parse error is printed and leaves the list holding
    * the keywords read before it; writeXML then leaves the file as it is.
    */
   public void init()
   {
   	   keywords=new Vector();
   	   loadFailed=false;
   	   try
   	   {
		    // A relative path, so it resolves against the process working directory.
		    String xmlFile="bin/keywords.xml";
		    DOMParser parser = new DOMParser();
		    // external entities are not resolved
		    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    parser.parse(xmlFile);
			Document doc = parser.getDocument();
			doc.getDocumentElement().normalize();
			// The document's first child is taken as the root, and only its direct keyword
			// children are read.
			Node root = doc.getFirstChild();
		    NodeList nl = root.getChildNodes();
		    int size = nl.getLength();
		   
            for(int i =0;i<size;i++)
		    {
		       Node child = nl.item(i);
		       
			   if (child.getNodeName().equals("keyword"))
			   {
			     // A keyword without a token element makes getTextContent throw
			     // NullPointerException, which ends the loop; keywords already added stay and
			     // loadFailed is set.
			     Node token = findNode(child,"token");
			     this.token=token.getTextContent(); 
			     
			     Node tempID = findNode(child,"temp-id");
			     // temp-id and sproc are optional and are stored as null when absent; writeXML
			     // then leaves out those elements.
			     if(tempID!=null)
			        this.tempID=tempID.getTextContent();
			     else
			        this.tempID=null;
			        
			     Node sproc = findNode(child,"sproc");
			     if(sproc!=null) 
			         this.sproc = sproc.getTextContent(); 
			     else
			         this.sproc = null;
			      
			     NodeList nol=child.getChildNodes();
			     // A fresh table per keyword, so keywords never share data. A data element without
			     // a pos attribute throws and stops loading, as above. Two data elements with the
			     // same pos keep the later value.
			     data = new Hashtable();
			     int  length= nol.getLength();
			     for(int j=0;j<length;j++)
			     {
			   	   Node node = nol.item(j);
			   	   
			   	   if(node.getNodeName().equals("data"))
			   	   {   String pos,value;
			   	       NamedNodeMap nmp=node.getAttributes();
			   	       pos=nmp.getNamedItem("pos").getNodeValue();
                       value=node.getTextContent();
                       data.put(pos,value);
			   	   }
			     }
			     Keyword k = new Keyword(this.token,this.tempID,this.sproc,this.data);
			     keywords.addElement(k);
		      }
		     } 
		   
		   }catch(Exception e)
		   {
	         e.printStackTrace();
	         // A missing file leaves an empty list that writeXML may still write; any other
	         // failure blocks writing.
	         loadFailed=!(e instanceof FileNotFoundException);
		   }
		
   }
   
   /**
    * Scans every keyword without stopping, so with duplicate tokens the last match wins; returns
    * null when none matches.
    */
   public String getTempID(String token)
   {
   	String s=null;
   	for(int i=0;i<keywords.size();i++)
   	{
   		Keyword k = (Keyword)keywords.elementAt(i);
   		if(k.equals(token))
   			s=k.getTempID();
    }
    return s;
   }
   
   /**
    * Same last-match rule as getTempID.
    */
   public String getSproc(String token)
   {
   	String s=null;
   	for(int i=0;i<keywords.size();i++)
   	{
   		Keyword k=(Keyword)keywords.elementAt(i);
   		if(k.equals(token))
   			s=k.getSproc();
    }
    return s;
   }
   
   /**
    * Same last-match rule as getTempID; returns the stored table itself, not a copy.
    */
   public Hashtable getData(String token)
   {
   	Hashtable h=null;
   	for(int i=0;i<keywords.size();i++)
   	{
   		Keyword k=(Keyword)keywords.elementAt(i);
   		if(k.equals(token))
   			h=k.getData();
    }
    return h;
   }
   
   public boolean check(String token)
   {
   	 boolean avail=false;
   	 for(int i=0;i<keywords.size();i++)
   	 {
   	 	Keyword k=(Keyword)keywords.elementAt(i);
   	 	if(k.getToken().equalsIgnoreCase(token))
   	 	   avail=true;
     }
   	 return avail;
   }
   
   /**
    * Returns the live list. init replaces it rather than clearing it, so a reference held across a
    * change goes stale.
    */
   public Vector  getKeywords()
   {
   	return keywords;
   }
   
   /**
    * Returns the first direct child with the given node name, or null; deeper descendants are not
    * searched.
    */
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
   
   public Vector getKeywordNames()
   {
   	 Vector vec=new Vector();
   	 for(int i=0;i<keywords.size();i++)
   	 {
   	    Keyword k=(Keyword)keywords.elementAt(i);
   	    vec.addElement(k.getToken());
     }
     return vec;
   }
   
   /**
    * Only the first match is changed, while the lookups return the last one, so with duplicate
    * tokens getTempID may not see the change. With no match nothing changes, yet the file is still
    * rewritten.
    */
   public void   modifyKeyword(String token,String tempID,String sproc,Hashtable h)
   {
   	  for(int i=0;i<keywords.size();i++)
   	  {
   	  	Keyword k=(Keyword)keywords.elementAt(i);			
   	  	if(k.equals(token))
   	  	{ 
   	  		k.setTempID(tempID);
   	  		k.setSproc(sproc);
   	  		k.setData(h);
   	  		
   	  		break;
   	  	}
   	  }
   	  writeXML();
   }
   
   /**
    * Removes only the first match; the file is rewritten even when nothing was removed.
    */
   public void deleteKeyword(String token)
   {
   	  int index=0;
   	  boolean b=false;
   	  for(int i=0;i<keywords.size();i++)
   	  { 
   	     Keyword k=(Keyword)keywords.elementAt(i);
   	     if(k.equals(token))
   	     {	
   	     	index=i;
   	     	b=true;
   	     	break;
   	     }
   	  }
   	  if(b)
   	  {	
   	  	keywords.removeElementAt(index);
   	  }
   	  writeXML();
   }
   
   /**
    * There is no duplicate check: adding an existing token appends a second entry, and because
    * lookups return the last match, the new values take effect there.
    */
   public void addKeyword(String token,String tempID,String sproc,Hashtable ht)
   {
   	  Keyword k=new Keyword(token,tempID,sproc,ht);
   	  keywords.addElement(k);
   	  writeXML();
   }
   
   public void writeXML()
   { 
   	   String tmptempID=null, tmpSproc;	
	   try
	   {
	    	    // Overwrites the file and then reloads it through init, so the list always
	    	    // reflects the file. If writing fails, the reload discards the changes made in
	    	    // memory. A file that did not load completely is not overwritten.
	    	    if(loadFailed) throw new IOException("bin/keywords.xml did not load completely");
	    	    // Opening the stream truncates the file before any keyword is written.
	    	    FileOutputStream fout= new FileOutputStream("bin/keywords.xml");
                PrintStream myOutput= new PrintStream(fout, false, "UTF-8");
                myOutput.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                myOutput.println("<keywords>");
                for(int i=0;i<keywords.size();i++)
       	        {
       		       Keyword k=(Keyword)keywords.elementAt(i);
       		       myOutput.println("<keyword>");
                   myOutput.println("<token>"+escapeXml(k.getToken())+"</token>");
                   
                   tmptempID=k.getTempID();
                   if(tmptempID!=null)
                      myOutput.println("<temp-id>"+escapeXml(tmptempID)+"</temp-id>");
                   
                   tmpSproc=k.getSproc();
                   if(tmpSproc!=null)
                     myOutput.println("<sproc>"+escapeXml(tmpSproc)+"</sproc>");
       			
       			   Enumeration ids;
      		       Enumeration values;
      		       Hashtable h;
               // Each keyword's data table must be non-null here.
               h=k.getData();
                   ids=h.keys();
                   values=h.elements();
                   while(ids.hasMoreElements())
                   {
                      // Keys and values are taken from two separate enumerations of the same table
                      // and are paired by position.
                      myOutput.println("<data pos=\""+escapeXml(ids.nextElement().toString())+"\">"+escapeXml(values.nextElement().toString())+"</data>");        
                   }  
       			  myOutput.println("</keyword>");
       		   }
       		   myOutput.println("</keywords>");
               fout.close();
           }catch (IOException e)
	       {
		    System.out.println("Error opening file: "+ e);
    	   }
    init();  
    }

   /** Escapes the characters that have a special meaning in XML text and attributes. */
   private static String escapeXml(String s)
   {
   	   // String.valueOf turns null into the text null. The ampersand is replaced first so that the
   	   // entities added by the later replacements are not escaped again.
   	   String text = String.valueOf(s);
   	   return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
   }
}
