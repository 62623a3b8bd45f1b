package com.elviren.conf;

import com.elviren.sms.GSMService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Single shared owner of the port pools. Only one pool is ever created, named strPoolName, with
 * its size parsed from strMaxConn.
 */
public class PortController {

    /**
     * stores the instance that has been handed out
    */
    public static PortController instance;
    private static int clients;
    private PrintWriter log;

    /**
     * stores the available pools
     */
    private Hashtable pools = new Hashtable();
    private String strPoolName = "elviren";
    private String strMaxConn = "10";

    /**
     * to store exception if any
     */
    private Exception exception = null;

    /**
    * gets the single instance of the port controller, creating it on first use
    * @return PortController
    */
    public static synchronized PortController getInstance() {
    // create the first instance
    	if (instance == null) {
    		instance = new PortController();
    	}
    	// Counts every getInstance call; nothing in this class lowers it.
    	++clients;
    	return instance;
    }

    /**
    * constructor
    */
    private PortController() {
    	init();
    }

    /**
     * release the used port connection and add to free pool
     * @param name <name of the pool>
     * @param pconn <Port connection>
     */
  public void  freePortConnection(String name, Port pconn) {
         // An unknown pool name is ignored.
         PortConnectionPool pool = (PortConnectionPool)pools.get(name);
         if(pool!=null)
         pool.freeService(pconn);
   }// end freePortConnection

     /**
     * Gets a free port connection from the named pool.
     * if none is available returns null;
     *
     * @param name <name of teh pool requested>
     * @return Port
     */
  public Port getPortConnection(String name) {
  // Does not wait. Returns null for an unknown pool, when no port is free, or on any exception.
  try{
     PortConnectionPool      	connectionPool = (PortConnectionPool)pools.get(name);

            if (connectionPool == null)
             	return null;

           	return connectionPool.getPortConnection();
    }catch(Exception e) {
     System.out.println("Error in getting PortConnection from the Pool : "+e);
     return null;
    }
    } // end method

 /**
     * Gets all port connections of the named pool.
     * if the pool is not found returns null;
     *
     * @param name <name of teh pool requested>
     * @return Vector
     */
  public Vector getAllPortConnections(String name) {
  try{
    PortConnectionPool connectionPool = (PortConnectionPool)pools.get(name);
           if (connectionPool == null)
             	return null;

            // This is the pool's own list. It includes ports currently checked out and ports
            // configured only for receiving.
           	return connectionPool.getAllPortConnection();
    }catch(Exception e) {
     System.out.println("Error in getting PortConnection from the Pool : "+e);
     return null;
    }
    } // end method

  /**
     * Gets a free port connection from the named pool.
     * if none is available waits for timeout time. If none is available then returns null .
     *
     * @param name <name of the pool requested>
     * @param time <time to wait before returning null>
     * @return Port connection
     */
  public Port getPortConnection(String name, long time) {
  try{
     PortConnectionPool 	 connectionPool = (PortConnectionPool)pools.get(name);

            if (connectionPool == null)
           	  return null;

            return connectionPool.getPortConnection(time);
    }catch(Exception e) {
     System.out.println("Error in getting PortConnection from the Pool : "+e);
     return null;
    }
    } // end method

     /**
     * Closes all available services.
     */
    public synchronized void release() {
        // Only free ports are disconnected. Ports checked out at this moment are left connected.
        Enumeration allPools = pools.elements();

        while (allPools.hasMoreElements() ) {
     		PortConnectionPool pool =(PortConnectionPool) allPools.nextElement();
     		pool.release();
        }
     }// end method

    /**
     * Creates the pool from the configured pool name and maximum connections
     */
    public void createPools() {
        PortConnectionPool pool;
        int				      intMax = 0;
        	/* Check maxconn attributes */
    		try {
    	        // If parsing fails, intMax stays 0 and the pool is still created.
    	        intMax = Integer.valueOf(strMaxConn).intValue();
    		}
            catch (NumberFormatException e) {
                System.out.println("Invalid maxconn value " + strMaxConn +" for " + strPoolName + e);
    		}
            // create the pool
            pool = new PortConnectionPool(strPoolName,intMax);

            // store PoolName in the hash table
            pools.put(strPoolName, pool);

            System.out.println("Initialized pool " + strPoolName);
    }

    /**
    * gets the exception
    * @return exception
    */
    public Exception getException() {
        return exception;
    }

    /**
    * Creates the port pools
    */
    private void init() {
        //initailize Ports pool
        createPools();
	}// end method

   /**
     * Inner class for handling all PortConnectionPool operations.
     *
     */
    class PortConnectionPool {

    /**
     * Free holds ports ready to hand out, busy holds checked-out ports, and all holds every port
     * whose connect succeeded.
     */
    Vector	freePortConnections = new Vector();
    Vector	busyPortConnections = new Vector();
    Vector allPortConnections = new Vector();

    private int				checkedOut;
    private int				maxConn;
    private String			name;

        /**
        * Creates new PortConnectionPool.
        * @param name <Name of pool>
        * @param maxConnections <Maximum number of  connections of that pool>
    	*/
        public PortConnectionPool(String name, int maxConnections)
        {
            /* name of the pool */
            this.name = name;
            this.maxConn = maxConnections;
            try{
            // load the port connections
            loadPorts();
            }catch(Exception e) {
              System.out.println("Error in loading available ports "+e);
            }
        }//end constructor

        /**
    	* Puts a available connection to the pool
    	* @param port <Port object used>
    	*/
        public synchronized void freeService(Port port) {
         System.out.println("THe port is "+port);	
         if (port != null) {
			// There is no check that the port was busy. Freeing the same port twice lists it twice
			// as free and lowers checkedOut twice.
			freePortConnections.addElement(port);
			busyPortConnections.removeElement(port);
			checkedOut--;
			// Wakes callers waiting in the timed getPortConnection.
			notifyAll();
			System.out.println("Freed the Port");	
		 }	
        } //end freeService

        /**
    	* Gets a free Port Connection from the pool,
    	* or null if no connection is available
    	* @return Port
    	*/
    	public synchronized Port getPortConnection()
        {
            Port port = null;
		
		if (freePortConnections.size() > 0 ) {
			// Hands out the oldest free port first.
			port = (Port)freePortConnections.firstElement();
			freePortConnections.removeElementAt(0);
			busyPortConnections.addElement(port);	
			System.out.println("After Free Connections: "+freePortConnections.size()+" Busy Connections "+busyPortConnections.size()+" Port is " + port);
		}	

		if (port != null)
		 checkedOut++;		
	return port;

	} // end getPortConnection()

     /**
    	* get all Port connections
    	* returns a empty vector when no connections available
    	* @return Vector
    	*/
    	public Vector getAllPortConnection()
        {
          return allPortConnections;
        }


	 /**
    	* Gets a free PortConnection from the pool,
    	* or null if no Connection is available.
    	* It will wait for the timeout value provided if no connection is freed.
		* @param timeout <Time to wait before returning null>
    	* @return Port
    	*/
   	public synchronized Port getPortConnection(long timeout)  {
        // Runs holding the pool lock. Interrupts are swallowed, and the loop retries until the
        // time since the start reaches the timeout.
        long startTime = (new Date()).getTime();
        Port port;
        do {
           if ((port = getPortConnection()) != null) {
                 return port;
           }
           try {
                // Waiting releases the pool lock so freeService can return a port and notify.
                wait(timeout);
          }
          catch (InterruptedException e) { }
      }while ((new Date()).getTime() - startTime < timeout);

        return null;
    }


        /**
     	* Closes all available connections.
    	*/
        public synchronized void release()
        {
            Port 					   port;
			GSMService				   service;
			System.out.println("trying to release port");
            // Close all available connections
			
            Enumeration allPortConnections = freePortConnections.elements();
	        
	        while (allPortConnections.hasMoreElements()) {
	          port = (Port) allPortConnections.nextElement();
	          
	          service = port.getService();
	          
	           try{
	             service.disconnect();
	             service.destroy();
	          }
	          catch (Exception e){}
	        }
		// After this the free list is empty, so getPortConnection returns null until ports are
		// freed back.
		freePortConnections.removeAllElements();

        }


     /**
     	* Creates and connects a service for each configured port
    	* @throws Exception	
    	*/
        private  void loadPorts() throws Exception {
          // Read from the working directory. Its properties are the base, and each port overrides
          // the serial keys.
          InputStream is = new FileInputStream("cconnect.conf");
          Properties portProps = new Properties();
          
          PortPool ppool = new PortPool();
          Vector vecPorts = ppool.getPortList();
          Port port;
	      int i;
	      GSMService service;
	      System.out.println(vecPorts.size());
          try {
              portProps.load(is);
          } finally {
              is.close();
          }
	      
          for(i = 0;i < vecPorts.size();i++) {
          	
           port = (Port)vecPorts.elementAt(i); 
           // One Properties object is reused. Each port overwrites the same six keys before its
           // service is initialised.
           portProps.setProperty("connector.serial.port",port.getName());
           portProps.setProperty("connector.serial.bps", port.getBaudRate());
           portProps.setProperty("connector.serial.databits", port.getDataBits());
           portProps.setProperty("connector.serial.parity",port.getParity());
           portProps.setProperty("connector.serial.stopbits",port.getStopBits());
           portProps.setProperty("connector.serial.flowctrl", port.getFlowControl());
           service = new GSMService();
           // An exception from init happens outside the try, so it stops loading for all remaining
           // ports.
           service.init(portProps);
           port.setService(service); 
           System.out.println("initializing port" + (i+1)); 
           try{
             service.connect();
             // Only Send and Send/Receive ports can be handed out, while every connected port is
             // listed in all. A port whose connect throws is in neither list.
             if ((port.getServiceType()).equals("Send")||(port.getServiceType()).equals("Send/Receive"))
               freePortConnections.addElement(port);
             allPortConnections.addElement(port);  
             System.out.println("Port Initialized");
           }
     	   catch(Exception e) {
 	      	 System.out.println("No Connection available to the port"+(i+1)+"it will be inactive"+e);
     	    } 
         }// end for
	} // end loadPorts
			
    }// end PortConnectionPool class

    public String getPoolName() {
        return this.strPoolName;
    }
       
    public static void main(String[] args) {
    	getInstance();
   }

}
