/*
 * Command-line check of a ThreadPoolIntf. main puts maxThreads, minThreads, maxIdleTime and an
 * optional debug flag into Properties, builds a ThreadPoolImpl and prints its stats, and the
 * constructor then runs the scenario. It queues six jobs, prints stats after 2 seconds and again
 * 10 seconds later, then adds a seventh job and prints stats 2 seconds after that. Each Job prints
 * its number and sleeps 5 seconds, so any job started before the first snapshot is still sleeping
 * when it is taken.
 */
package com.elviren.conf;

import java.util.Properties;

public class Test 
{
	public static void main(String args[]){
		
		// Fewer than three arguments prints the usage line and exits with status -1, and debug is
		// honored only when exactly four arguments are given.
		if (args.length < 3) {
		     System.err.println("Usage: java Test <maxThreads> <minThreads> <maxIdleTime> [debug]");
		     System.exit(-1);
		   }

		   // Set the parameters
		   Properties params = new Properties();
		   params.setProperty("maxThreads", args[0]);
		   params.setProperty("minThreads", args[1]);
		   params.setProperty("maxIdleTime", args[2]);
		   if (args.length == 4 && args[3].equals("debug"))
		     params.setProperty("debug", "");

		   // Create the ThreadPool
		   ThreadPoolIntf pool = new ThreadPoolImpl(params);

		   // Get the statistics after construction
		   System.out.println("\n**********\n" + pool.getStats() + "**********\n\n");

		   // Run the test
		   new Test(pool);
		
	}
	
	public Test(ThreadPoolIntf pool) {

		   System.out.println("Adding 6 jobs...");
		   pool.addJob(new Job(1));
		   pool.addJob(new Job(2));
		   pool.addJob(new Job(3));
		   pool.addJob(new Job(4));
		   pool.addJob(new Job(5));
		   pool.addJob(new Job(6));

		   try {
		     Thread.sleep(2000);
		     System.out.println("\n**********\n" + pool.getStats() + "**********\n\n");
		   } catch (Exception e) { }

		   try {
		     Thread.sleep(10000);
		     System.out.println("\n**********\n" + pool.getStats() + "**********\n\n");
		   } catch (Exception e) { }

		   System.out.println("Adding one more job...");
		   pool.addJob(new Job(7));

		   try {
		     Thread.sleep(2000);
		     System.out.println("\n**********\n" + pool.getStats() + "**********\n\n");
		   } catch (Exception e) { }
		 }

		 // Nested class for 'test jobs'
		 private class Job implements java.lang.Runnable {
		  
		   private int number;
		   public Job(int num) {
		     System.out.println("Created new Job");
		     number = num;
		   }

		   /**
		    * Run this job
		    */
		   public void run() {
		     System.out.println("This is job# " + number);
		     try
	    {
	      Thread.sleep(5000);
	    }
	    catch (Exception e)
	    {}
		   }
		 }
	
	
}
