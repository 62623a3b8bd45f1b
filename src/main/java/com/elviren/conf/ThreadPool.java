package com.elviren.conf;

/**
 * The pool is its own ThreadGroup. Workers take Runnables from a Queue, and a monitor thread adds
 * workers to keep about spareThreads idle.
 */
public class ThreadPool extends ThreadGroup {

	static class ThreadElement extends Thread
	{
     final ThreadPool owner;
		   
		     public void run()
		     {
		       try
		       {
		         while (owner.running && !currentThread().isInterrupted())
		         {
		           synchronized(owner)
		           {
		             // A worker quits when idle workers exceed spareThreads and more than
		             // minThreads exist. With 12 threads, 8 busy, 2 spare and a minimum of 10, 4
		             // are idle, so one leaves.
		             if (owner.threadCount-owner.busyThreads>owner.spareThreads && owner.threadCount>owner.minThreads)
		             {
		               // This Thread is no longer needed: the pool has shrinked!
		               owner.threadCount--;
		               return;
		             }
		           }
		           // Blocks until a job arrives. After freePool it returns null, and the running
		           // check below skips it.
		           Runnable job=(Runnable)owner.queue.pop();
		           // Every dequeue wakes the monitor so it can decide whether to add workers.
		           owner.newThread.wakeUp();
		           if (owner.running) //otherwise the pool has been closed while waiting for a job
		           {
		             synchronized(owner)
		             {
		               owner.pendingJobs--;
		               owner.busyThreads++;
		             }
		             // A job that throws leaves the worker running and the counts right.
		             try
		             {
		               job.run();
		             }
		             catch (RuntimeException e)
		             {
		               e.printStackTrace();
		             }
		             synchronized(owner)
		             {
		               owner.busyThreads--;
		             }
		           }
		         }
		       }
		       catch (InterruptedException e)
		       {
		       }
		     }

		     
		     private ThreadElement(ThreadPool owner, ThreadGroup group, String name)
		     {
		       super(group, name);
		       this.owner=owner;
		     }
		   }

		   class NewThread implements Runnable
		   {
		     // add new threads as needed; the monitor waits on the pool, whose lock guards the counts
		     private void wakeUp()
		     {
		       synchronized(ThreadPool.this)
		       {
		         ThreadPool.this.notify();
		       }
		     }

		     public void run()
		     {
		       while (running && !Thread.currentThread().isInterrupted())
		       {
		         synchronized(ThreadPool.this)
		         {
		           try
		           {
		             // running is read under the lock that freePool's wakeUp takes, so no wakeup is lost
		             if (running) ThreadPool.this.wait();
		           }
		           catch (InterruptedException e) {}

		           // load is the idle worker count. With 10 threads, 9 busy, 2 spare and a maximum
		           // of 50, load is 1, so min(1, 40) = 1 thread is created.
		           int load=Math.abs(threadCount-busyThreads);
		           if (threadCount<maxThreads && load<spareThreads)
		           {
		             // we must start new threads
		             int toCreate=Math.min(spareThreads-load, maxThreads-threadCount);

		             for (int n=1;n<=toCreate;n++)
		             {
		               // The monitor runs in this pool's group, so new workers join the pool too.
		               new ThreadElement(ThreadPool.this, Thread.currentThread().getThreadGroup(), "Thread-"+(n+threadCount)).start();
		               threadCount++;
		             }
		           }
		         }
		       }
		     }
		   }

		   
		   private static final boolean debugEnabled=false;

		   private int minThreads=0;
		   private int maxThreads=0;
		   private int spareThreads=0;
		   private int threadCount=0;
		   private int pendingJobs=0;
		   private int busyThreads=0;
		   private static int poolCount=0;
		   private boolean running=false;
		   private Queue queue=null;
		   private NewThread newThread=null;

		   /**
		     Constructs a Thread Pool of Threads and adjusts the pool size to the load.
		     The threads are started on construction time.
		     @param minThreads Number of Threads always present
		     @param maxThreads Maximum number of Threads allowed
		     @param spareThreads Number of spare Threads.
		   */
		   public ThreadPool(int minThreads, int maxThreads, int spareThreads)
		   {
		     super("ThreadPool-"+(++poolCount));
		     threadCount=0;
		     pendingJobs=0;
		     busyThreads=0;
		     this.running=true;
		     this.queue=new Queue();
		     // Swaps min and max if they are given reversed.
		     this.minThreads=Math.min(minThreads, maxThreads);
		     this.maxThreads=Math.max(minThreads, maxThreads);
		     // Spare threads are capped by the minThreads argument; (10, 50, 2) keeps 2.
		     this.spareThreads=Math.min(spareThreads, minThreads);
		     this.newThread=new NewThread();
		     Thread thread=new Thread(this, newThread); // let this thread monitor threads
		     thread.start();
		     for (int n=1; n<=this.minThreads; n++)
		     {
		       thread=new ThreadElement(this, this, "Thread-"+n);
		       thread.start();
		     }
		     threadCount=this.minThreads;
		   }

		   /**
		     Adds a job to the engine Queue.
		     @param obj Any object implementing Runnable interface which job is to run.
		     @throws SMSException Thread Pool is closed.
		   */
		   public void addThread(Runnable obj) throws SMSException
		   {
		     try
		     {
		       queue.push(obj);
		       // Counted only after the push succeeds.
		       synchronized(this)
		       {
		         pendingJobs++;
		       }
		     }
		     catch (QueueClosedException qce)
		     {
		       // A closed queue also shuts the pool down before the error is reported.
		       freePool();
		       throw new SMSException("ThreadPool is closed!");
		     }

		   }

		   /**
		    * Terminate the pool execution.
		    */
		   public void freePool()
		   {
		     // running is cleared before waking the workers, so those woken by clear skip the null
		     // job and leave their loop.
		     this.running=false;
		     queue.clear();
		     newThread.wakeUp();
		   }
		   
		   
		   
		   // ************************** Test Case **************************
		   public static void main(String[] args) throws Exception {
		      // Demo: 500 one-second jobs on a pool of 10 to 50 threads with 2 spares.
		      ThreadPool pool = new ThreadPool(10, 50, 2);

		      for (int i = 0; i < 500; i++) {
		         Runnable run = new Runnable() {
		            public void run() {
		               System.out.println("Hello " + Thread.currentThread().getName());
		              try {
		                        Thread.sleep(1000);
		                      } catch (Throwable t) {}
		                  };
		         };
		         pool.addThread(run);
		      }
		      Thread.sleep(20000);
		      System.out.println("Saletti...");
		      pool.list();
		      System.err.println("Threads: " + pool.activeCount());

		      pool.freePool();

		   }	   
	
}
