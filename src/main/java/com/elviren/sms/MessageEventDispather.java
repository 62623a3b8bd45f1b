package com.elviren.sms;

import com.elviren.conf.Queue;

import java.util.Enumeration;

/**
 * Dispatches MessageEvents to listeners.
 * 
 * The thread runs in the background, waiting for new MessageEvent objects
 * to be enqueued for dispatching. The dispatcher then forwards the event to all
 * listeners of the event using MessageEventListener.handleMessageEvent()
 * method.
 * 
 */

class MessageEventDispather extends Thread 
{
	
	// --- Constants ---
    private static final int defaultPriority = 0;
	
	
	
	// --- Private fields ---
	private Queue queue = new Queue();
	private boolean running = true;
	private GSMService gsmService = null;
	
	
	
	// --- Constructors ---
	
	public MessageEventDispather(){
	
		setName( "MessageEventDispatcher" );
		// Daemon, so this thread alone does not keep the JVM alive.
		setDaemon( true );
	}
	
	
	
	// --- Public methods ---
	
	public void enqueue( MessageEvent event ){

		try{
	
			queue.push( event );
			
			
			
		} catch( Exception e ){
			
			e.printStackTrace();
			
		}
	}
	
	
	
	public void run(){
		
		while( running ){
			
			try 
			{
				// Any exception is swallowed, and the loop goes on while running is true.
				MessageEvent event= ( MessageEvent ) queue.pop();				
				dispatchEvent( event );				
			} 
			catch ( Exception e ) 
			{
			}			
		}
			
	}
	
	
	
	public boolean isRunning(){
		
		return running;
		
	}
	
	
	
	public void setRunning( boolean run ){
		
		this.running = run;
		// Events still waiting in the queue are dropped and never dispatched.
		this.queue.clear();
		
	}
	
	
	
	private void dispatchEvent( MessageEvent event ){
		
		Enumeration listeners = event.getListeners();
		
		while ( listeners.hasMoreElements() ){
			
			// Failures are caught per listener, so the remaining listeners still get the event.
			try {
				MessageEventListener listener = ( MessageEventListener ) listeners.nextElement();
				listener.handleMessageEvent( event );
			}
			catch( Throwable t ){
			}
		}
	}
  
}
