package com.elviren.conf;

/**
 * The figures a thread pool reports: its settings, its threads now, the busy ones and the jobs
 * waiting in its queue.
 */
public class PoolStats {
   private int maxThreads = 0;
   private int minThreads = 0;
   private long maxIdleTime = 0;
   private int numThreads = 0;
   private int busyThreads = 0;
   private int queuedJobs = 0;

   public PoolStats(int maxThreads, int minThreads, long maxIdleTime, int numThreads,
                    int busyThreads, int queuedJobs) {
      this.maxThreads = maxThreads;
      this.minThreads = minThreads;
      this.maxIdleTime = maxIdleTime;
      this.numThreads = numThreads;
      this.busyThreads = busyThreads;
      this.queuedJobs = queuedJobs;
   }

   public int getNumThreads() {
      return numThreads;
   }

   public int getBusyThreads() {
      return busyThreads;
   }

   public int getQueuedJobs() {
      return queuedJobs;
   }

   /** One figure a line, each line ended by a newline. */
   public String toString() {
      return "Max threads: " + maxThreads + "\n"
           + "Min threads: " + minThreads + "\n"
           + "Max idle time (ms): " + maxIdleTime + "\n"
           + "Threads: " + numThreads + "\n"
           + "Busy threads: " + busyThreads + "\n"
           + "Queued jobs: " + queuedJobs + "\n";
   }
}
