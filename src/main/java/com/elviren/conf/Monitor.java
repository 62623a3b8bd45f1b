package com.elviren.conf;

/**
 * Reentrant hold: the owning thread may take it again, and each hold needs its own removeMonitor
 * call.
 */
public class Monitor {

	private Thread monitorThread = null;
	private int holdCount = 0;

	public Monitor() {
		monitorThread = null;
		holdCount = 0;
	}

	//* Wait for the monitor to come available
	public synchronized void listen() throws InterruptedException {
		while (!isAvailable())
			wait();
	}

	//* Wait up to timeout ms for the monitor; -1 waits without limit, 0 does not wait
	public synchronized void listen(long timeout) throws InterruptedException, TimeOutException {		
		if (isAvailable())
			return;
		// With a timeout of 0 a monitor held by another thread times out at once.
		if (timeout == 0)
			throw new TimeOutException();
		if (timeout == -1) {	
			while (!isAvailable())
				wait();
			return;	
		}
		long startTime = System.currentTimeMillis();
		long returnTime = timeout;
		do {
			wait(returnTime);				
			if (isAvailable())
				return;	
			// The remaining time is measured from the start, so an early wakeup does not lengthen
			// the total wait.
			returnTime = startTime + timeout - System.currentTimeMillis();
		} while(returnTime > 0);	
		throw new TimeOutException();
	}

	//* return true if the monitor is currently available
	private synchronized boolean isAvailable() {
		// Checking availability also takes or re-enters the hold, so call it only when the monitor
		// should be taken.
		if (monitorThread == null) {
			monitorThread = Thread.currentThread();
			holdCount = 1;
			return true;
		} else if (monitorThread == Thread.currentThread()) {
			++holdCount;
			return true;
		} else {
			return false;
		}
	}

	//* Remove a hold on the monitor and notify a thread waiting for the monitor
	public synchronized void removeMonitor() {
		if (!monitorThread.equals(Thread.currentThread()))
			throw new IllegalMonitorStateException();
			if (--holdCount == 0)
				monitorThread = null;
				notify();
	}
	
	//* return true if the monitor is not Null
	public synchronized boolean monitorNotNull() {
		 if (monitorThread != null)
	 		return true;
		else 
			return false;
	}			

	public Thread getMonitorThread() {
		return this.monitorThread;	
	}	

}
