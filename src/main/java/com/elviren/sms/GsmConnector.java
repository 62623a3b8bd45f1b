package com.elviren.sms;

import com.elviren.c.BufferedInputStream;
import com.elviren.conf.ProtocolController;
import com.elviren.conf.Queue;
import com.elviren.conf.TimeOutException;
import com.elviren.conf.log4j.CategoryIntf;
import com.elviren.conf.log4j.Configure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * Abstract class defining common functionality for GSM modems
 */

abstract class GsmConnector extends Connector {

    /**
     * Category shared by subclasses for logging.
     */
    protected static CategoryIntf cat = Configure.getCategory("com.elviren.sms.GsmConnector");
    
    private static final boolean debugEnabled = false;
    private BufferedInputStream reader = null;
    private static final String LINE_END = "\r\n";
    
    // queue in which operations put recieved messages
    private Queue receiveQueue; 
    
    // byte buffer for data coming from physical layer
    private ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    
    /**
     * Lines written here land in byteBuffer. println ends each line with the platform line
     * separator, not LINE_END.
     */
    private PrintWriter printWriter = new PrintWriter(byteBuffer);

    public abstract void init(Properties props) throws InstantiationException;
    
    public abstract void connect() throws IOException, TimeOutException;

    /**
     * Sets the queue in which operations can put received messages.
     * The messages are collected in queue from where application layer can
     * retrieve them.
     */
    public void setReceiveQueue(Queue queue) 
    {
        // Must be set before incoming messages arrive, since handleIncomming pushes into this
        // queue.
        this.receiveQueue = queue;        
    }
    
    /**
     * Reads data from physical layer and constructs operation. 
     */
    public DefaultIntf getOperation(InputStream physStream) 
    {
        try 
        {            
            // Built once from getInputStream() and reused, so data read ahead stays available to
            // later calls.
            if (reader == null) 
            {
            	reader = new BufferedInputStream( getInputStream() );
            	reader.setEchoChar( ">" );
            }
            String str = null;
            // Reads until a terminal response or end of stream. A lone '>' and +CMT/+CDS lines
            // return at once, and any lines already in byteBuffer stay there for a later call.
            while ((str = reader.readLine()) != null) 
            {
                // check for send initiation character
                if( ">".equals( str ) )
                {
                	// initiation character
                	return new DefaultImpl(str.getBytes());
                }
                else if( str.startsWith( "+CMT" ) )
                {
                	// first part of CMT indicator
                	if( str.startsWith( "+CMTI" ) )
                	{
                		// message is stored on the sim, get sim id
                		int loc = str.lastIndexOf(",");
                		// The index is the text after the last comma, e.g. "+CMTI: \"SM\",3" gives
                		// "3". Without a comma the line is dropped and reading continues.
                		if( loc > -1 ){
                			String simId = str.substring( loc +1 ).trim();
                			cat.setInfo("get a message on sim " + simId);
                            return new DefaultImpl(str.getBytes(), simId);
                		}
                	}
                	else
                	{
                		// message with full details
                		// read next two lines to get entire message
                		str += LINE_END + reader.readLine() + LINE_END + reader.readLine() + LINE_END;
                		cat.setInfo("CMT received message " +
                				ProtocolController.formatString(str));
                        return new DefaultImpl(str.getBytes(), null);
                	}
                }
                else if( str.startsWith( "+CDS" ) )
                {
                	// first part of CDS indicator
                	if( str.startsWith( "+CDSI" ) )
                	{
                		// status is stored on the sim, get sim id
                		int loc = str.lastIndexOf(",");
                		// Same rule as +CMTI: the text after the last comma, or the line is
                		// dropped.
                		if( loc > -1 ){
                			String simStatusId = str.substring( loc +1 ).trim();
                			cat.setInfo("get a status on sim " + simStatusId);
                            return new DefaultImpl(str.getBytes(), simStatusId);
                		}
                	}
                	else
                	{
                		// status with full details
                		// read next two lines to get entire message
                		str += LINE_END + reader.readLine() + LINE_END + reader.readLine() + LINE_END;
                		cat.setInfo("CDS received status " +
                				ProtocolController.formatString(str));
                        return new DefaultImpl(str.getBytes(), null);
                	}
                }
                else
                {
                	// line is normal, append to buffer
	                printWriter.println(str); 
	                // Flush so that byteBuffer.size() below sees the line, because PrintWriter
	                // holds text until flushed.
	                printWriter.flush();
		            
		            // The terminal line itself is kept in the buffer. "+CMS ERROR" does not match
		            // the "+CMT" prefix above, so it reaches this check.
		            if (str.equals("OK") 
		                    || str.equals("ERROR") 
		                    || str.startsWith("+CMS ERROR")) 
		            {
		                break;
		            }
                }
            }
            
            // An empty buffer at end of stream yields null. The buffer is reset only once its
            // bytes are handed out.
            if (byteBuffer.size() > 0) 
            {
                byte[] retVal = byteBuffer.toByteArray();
                byteBuffer.reset();
                return new DefaultImpl(retVal);
            }
            else
            {
                return null;
            }
            
        }
        catch (Exception e) 
        {
            // Any failure is logged and reported as null, and lines already buffered are kept.
            cat.setFatal("error in getOperation", e);
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Command results need no extra handling in this connector.
     */
    public void handleResult( DefaultIntf request, DefaultIntf response ){}
    
    /**
     * For each incoming message, this method is called.
     */
    public void handleIncomming(DefaultIntf incomming)
    {
        try {
            // A non-DefaultImpl argument or an unset receiveQueue only produces a logged warning.
            DefaultImpl message = ( DefaultImpl ) incomming;
            if( message.isMessageNull() ){
                receiveQueue.push(message.getMessage());
            }else{
                receiveQueue.push(new CmgrResponse( incomming.getByteArray() ) );
            }
        }
        catch (Exception e) 
        {
            cat.setWarning( "error in handleIncomming: " + e ); 
        }        
    }
}
