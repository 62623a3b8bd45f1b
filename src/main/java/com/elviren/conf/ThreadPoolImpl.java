package com.elviren.conf;

import java.util.Properties;
import java.util.Vector;

/**
 * Runs queued jobs on at most maxThreads worker threads. A worker idle longer than maxIdleTime
 * (milliseconds) ends while more than minThreads exist. The workers are daemon threads, so the
 * pool never keeps the JVM alive. Settings: maxThreads, minThreads, maxIdleTime and debug
 * (present means on).
 */
public class ThreadPoolImpl implements ThreadPoolIntf {
   private int maxThreads = 10;
   private int minThreads = 0;
   private long maxIdleTime = 60000;
   private boolean debug = false;
   private int threadCount = 0;
   private int busyThreads = 0;
   private int created = 0;
   private Vector jobs = new Vector();

   public ThreadPoolImpl(Properties params) {
      maxThreads = Integer.parseInt(params.getProperty("maxThreads", "" + maxThreads).trim());
      minThreads = Integer.parseInt(params.getProperty("minThreads", "" + minThreads).trim());
      maxIdleTime = Long.parseLong(params.getProperty("maxIdleTime", "" + maxIdleTime).trim());
      debug = params.getProperty("debug") != null;
      synchronized (this) {
         while (threadCount < minThreads && threadCount < maxThreads) startWorker();
      }
   }

   public synchronized void addJob(Runnable job) {
      jobs.addElement(job);
      if (threadCount - busyThreads < jobs.size() && threadCount < maxThreads) startWorker();
      notify();
   }

   public synchronized PoolStats getStats() {
      return new PoolStats(maxThreads, minThreads, maxIdleTime, threadCount, busyThreads,
                           jobs.size());
   }

   private void startWorker() {
      Thread worker = new Thread(new Runnable() {
         public void run() {
            Runnable job;
            while ((job = nextJob()) != null) {
               try {
                  job.run();
               } catch (Throwable t) {
                  if (debug) t.printStackTrace();
               }
               synchronized (ThreadPoolImpl.this) {
                  busyThreads--;
               }
            }
            if (debug) System.out.println(Thread.currentThread().getName() + " ends");
         }
      }, "ThreadPoolImpl-" + (++created));
      worker.setDaemon(true);
      threadCount++;
      if (debug) System.out.println("Starting " + worker.getName());
      worker.start();
   }

   /** Waits for a job; null when this worker has been idle too long and is not needed. */
   private synchronized Runnable nextJob() {
      long idleSince = System.currentTimeMillis();
      while (jobs.isEmpty()) {
         long left = idleSince + maxIdleTime - System.currentTimeMillis();
         if (left <= 0 && threadCount > minThreads) {
            threadCount--;
            return null;
         }
         try {
            wait(left > 0 ? left : maxIdleTime);
         } catch (InterruptedException e) {
            threadCount--;
            return null;
         }
      }
      busyThreads++;
      return (Runnable) jobs.remove(0);
   }
}
