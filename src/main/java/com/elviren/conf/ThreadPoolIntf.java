package com.elviren.conf;

/**
   Provides task execution through a small pool of Threads.
*/
public interface ThreadPoolIntf
{
  /**
    Adds a job to the engine Queue
    @param obj Any object implementing Runnable interface which job is to run
  */
  void addJob(Runnable obj);

  /**
    Retrieves the pool statistics
  */
  PoolStats getStats();
}
