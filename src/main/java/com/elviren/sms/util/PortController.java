/*
 * Manages a shared pool of GSM serial ports that callers borrow for sending and hand back.
 * getInstance creates one controller, whose constructor builds a single PortConnectionPool under
 * the name in strPoolName. That pool reads port settings through PortPool, opens a GSMService on
 * each port, and keeps connected send-capable ports in a free list. Callers pass the pool name to
 * getPortConnection to move a port from the free list to the busy list, and to freePortConnection
 * to move it back, which wakes callers waiting in the timed variant. release disconnects and
 * destroys the services of free ports.
 */
package com.elviren.sms.util;

import com.elviren.sms.GSMService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

	public class PortController {
	    public static PortController instance;
	    private static int clients;
	    private PrintWriter log;
	    /**
	     * Pools keyed by name; createPools puts one entry here.
	     */
	    private Hashtable pools = new Hashtable();
	    private String strPoolName="elviren";
	    /**
	     * Parsed into the pool's maxConn by createPools; a non-numeric value is logged and
	     * replaced by 0.
	     */
	    private String strMaxConn="10";
	    private Exception exception=null;

	    public static synchronized PortController getInstance()
	    {
	        if(instance==null)
	            instance = new PortController();
	        // Counted on every call, including calls that reuse the existing instance.
	        clients++;
	        return instance;
	    }

	    private PortController()
	    {
	        init();
	    }

	    /**
	     * An unknown pool name or a null port is ignored.
	     */
	    public void freePortConnection(String name, Port port)
	    {
	        PortConnectionPool pool = (PortConnectionPool)pools.get(name);
	        if(pool != null)
	            pool.freeService(port);
	    }

	    /**
	     * Returns at once: null for an unknown name or when no port is free. Exceptions are logged
	     * and also give null.
	     */
	    public Port getPortConnection(String name)
	    {
	    	try
	        {
	           PortConnectionPool pool = (PortConnectionPool)pools.get(name);
               if(pool == null)
               		return null;
               return pool.getPortConnection();
	        }
	        catch(Exception e)
	        {
	        	System.out.println("Error in getting PortConnection from the Pool : "+e);
	        	return null;
	        }
	    }
	    /**
	     * Returns the pool's list of every connected port, send-capable or not, including ports
	     * currently borrowed.
	     */
	    public Vector getAllPortConnections(String name)
	    {
	    	try
	        {
	           PortConnectionPool pool = (PortConnectionPool)pools.get(name);
               if(pool == null)
               		return null;
               return pool.getAllPortConnection();
	        }
	        catch(Exception e)
	        {
	        	System.out.println("Error in getting PortConnection from the Pool : "+e);
	        	return null;
	        }
	    }
	
	    public Port getPortConnection(String name, long timeout)
	    {
	    		    	try
	        {
	           PortConnectionPool pool = (PortConnectionPool)pools.get(name);
               if(pool == null)
               		return null;
               return pool.getPortConnection(timeout);
	        }
	        catch(Exception e)
	        {
	        	System.out.println("Error in getting PortConnection from the Pool : "+e);
	        	return null;
	        }
	    }

	    /**
	     * In this for loop the body fetches the next pool and the update step then releases it, so
	     * each pool is released once, right after it is fetched.
	     */
	    public synchronized void release()
	    {
	        PortConnectionPool pool;
	        for(Enumeration allPools = pools.elements(); allPools.hasMoreElements(); pool.release())
	            pool = (PortConnectionPool)allPools.nextElement();

	    }

	    public void createPools()
	    {
	        int intMax=0;
	        try{
	        	intMax = Integer.valueOf(strMaxConn);
	        }
	        catch(NumberFormatException e)
	        {
	        	System.out.println("Invalid maxconn value " + strMaxConn + " for "+  strPoolName+e);
	        	intMax=0;
	        }

	        // Constructing the pool opens the ports immediately; a failure there is logged inside
	        // the pool, which is still registered.
	        PortConnectionPool pool = new PortConnectionPool(strPoolName, intMax);
	        pools.put(strPoolName, pool);
	        System.out.println("Initialized pool " + strPoolName);
	    }

	    public Exception getException()
	    {
	        return exception;
	    }

	    private void init()
	    {
	        createPools();
	    }

	    class PortConnectionPool {

	        /**
	         * checkedOut counts ports on loan. Errors from loadPorts, such as a missing
	         * configuration file, are caught and leave the pool with the ports it opened before
	         * the error.
	         */
	        public PortConnectionPool(String name, int intMaxConn)
	        {
	            checkedOut = 0;
	            this.name = name;
	            maxConn = intMaxConn;
	            try{
	            	loadPorts();
            	}catch(Exception e)
            	{
            		System.out.println("Error in loading available ports "+ e);
            	}
	        }

	        /**
	         * Puts the port at the end of the free list and removes it from the busy list. It does
	         * not check that the port was borrowed, so freeing the same port twice lists it twice
	         * as free. notifyAll wakes threads waiting in getPortConnection(long).
	         */
	        public synchronized void freeService(Port port)
	        {
	        	System.out.println("THe port is "+port);
	            if(port != null)
	            {
	                freePortConnections.addElement(port);
	                busyPortConnections.removeElement(port);
	                checkedOut--;
	                notifyAll();
	                System.out.println("Freed the Port");
	            }
	        }

	        /**
	         * Takes from the front of the free list, so ports are handed out in the order they
	         * were loaded or freed.
	         */
	        public synchronized Port getPortConnection()
	        {
	            Port port = null;
	            if(freePortConnections.size() > 0)
	            {
	                port = (Port)freePortConnections.firstElement();
	                freePortConnections.removeElementAt(0);
	                busyPortConnections.addElement(port);
	                System.out.println("After Free Connections: "+freePortConnections.size()+" Busy Connections "+busyPortConnections.size()+" Port is "+port);
	            }
	           
	            if(port != null)
	                checkedOut++;
	            return port;
	        }

	        public Vector getAllPortConnection()
	        {
	             return  allPortConnections;
	        }


	        /**
	         * Retries after each wait, because another thread may take the freed port first. Each
	         * wait lasts up to the full timeout, and retries continue only while less than timeout
	         * milliseconds have passed since the call began. Example: with timeout 5000, a wake-up
	         * at 1200 ms that finds no port leads to another wait.
	         */
	        public synchronized Port getPortConnection(long timeout)
	        {
	            long startTime = (new Date()).getTime();

	            do
	            {
	                Port port;
	                if((port = getPortConnection()) == null)
	                {
	                    try
	                    {
	                        wait(timeout);
	                    }
	                    catch(InterruptedException e) { }
	                } else
	                {
	                    return port;
	                }
	            } while((new Date()).getTime() - startTime < timeout);
	            return null;
	        }

	        /**
	         * Only free ports are shut down; borrowed ports and allPortConnections are left as
	         * they are. Errors from disconnect or destroy are ignored so that one failing port
	         * does not stop the rest.
	         */
	        public synchronized void release()
	        {
	        	System.out.println("trying to release port");
	            Enumeration allPortConnections = freePortConnections.elements();

	            do
	            { if(!allPortConnections.hasMoreElements())
	                  break;
	                  
	                Port port = (Port)allPortConnections.nextElement();
	                GSMService service = port.getService();
	                try
	                {
	                	service.disconnect();
	                    service.destroy();
	                }
	                catch(Exception ignored) { }
	            }
	            while(true);

	            freePortConnections.removeAllElements();
	        }

	        private void loadPorts() throws Exception
	        {
	            // Base settings come from this relative file. Its properties are loaded once, then
	            // the serial keys are overwritten for each port before that port's GSMService is
	            // initialised with the object.
	            InputStream is = new FileInputStream("cconnect.conf");

	            Properties portProps = new Properties();
	            PortPool ppool = new PortPool();
	            Vector vecPorts = ppool.getPortList();
	            System.out.println(vecPorts.size());
	            try {
	                portProps.load(is);
	            } finally {
	                is.close();
	            }
	            int i=0;
            	for(i=0;i<vecPorts.size();i++)
            	{
            		Port port = (Port)vecPorts.elementAt(i);
            		portProps.setProperty("connector.serial.port",port.getName());
	            	portProps.setProperty("connector.serial.bps", port.getBaudRate());
	            	portProps.setProperty("connector.serial.databits", port.getDataBits());
	            	portProps.setProperty("connector.serial.parity", port.getParity());
	            	portProps.setProperty("connector.serial.stopbits", port.getStopBits());
	            	portProps.setProperty("connector.serial.flowctrl", port.getFlowControl());
            		GSMService service = new GSMService();
		            service.init(portProps);
		            port.setService(service);
		            System.out.println("initializing port"+(i+1));
		            try
            		{
		            	service.connect();
            			// Only Send and Send/Receive ports can be borrowed; other connected ports
            			// appear only in allPortConnections. A port whose connect throws is kept
            			// in neither list.
            			if(port.getServiceType().equals("Send") || port.getServiceType().equals("Send/Receive") )
	            		{
   		                    freePortConnections.addElement(port);
	            		}
	            		allPortConnections.addElement(port);
	            		System.out.println("Port Initialized");
            		}
            		catch(Exception e)
            		{
	            		System.out.println("No Connection available to the port"+(i+1)+"it will be inactive"+e) ;
            		}
        		}
	        }

	        Vector freePortConnections;
	        Vector busyPortConnections;
	        Vector allPortConnections;
	        private int checkedOut;
	        private int maxConn;
	        private String name;
	        
	        {
	        // This instance initializer runs before the constructor body, so all three lists exist
	        // when the constructor calls loadPorts.
	        freePortConnections = new Vector();
	        busyPortConnections = new Vector();
	        allPortConnections= new Vector();
	    	}
	        }
	    		/**
	    		 * Returns the key under which createPools stored the pool, for passing to the
	    		 * lookup methods.
	    		 */
	    		public String getPoolName()
	    		{
	    			return strPoolName;
	   			}
		    	/**
		    	 * Creating the instance loads and connects every configured port.
		    	 */
		    	public static void main(String args[]){
		    		getInstance();
		    }
	    }
