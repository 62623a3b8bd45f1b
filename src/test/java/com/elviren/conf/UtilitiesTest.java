package com.elviren.conf;

import org.junit.jupiter.api.Test;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class UtilitiesTest {
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void threadPoolImplRunsOnAtMostMaxThreadsAndShrinksWhenIdle() throws Exception {
        Properties params = new Properties();
        params.setProperty("maxThreads", "2");
        params.setProperty("minThreads", "1");
        params.setProperty("maxIdleTime", "200");
        ThreadPoolIntf pool = new ThreadPoolImpl(params);
        assertEquals(1, pool.getStats().getNumThreads());
        CountDownLatch release = new CountDownLatch(1);
        AtomicReference<Boolean> daemon = new AtomicReference<>();
        for (int i = 0; i < 4; i++) {
            pool.addJob(() -> {
                daemon.set(Thread.currentThread().isDaemon());
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            });
        }
        waitFor(() -> pool.getStats().getBusyThreads() == 2);
        PoolStats stats = pool.getStats();
        assertEquals(2, stats.getNumThreads());
        assertEquals(2, stats.getQueuedJobs());
        assertTrue(daemon.get());
        assertTrue(stats.toString().endsWith("\n"));
        assertEquals(6, stats.toString().split("\n").length);
        release.countDown();
        waitFor(() -> pool.getStats().getQueuedJobs() == 0 && pool.getStats().getBusyThreads() == 0);
        waitFor(() -> pool.getStats().getNumThreads() == 1);
    }

    @Test
    void threadPoolRunsJobsAndEndsItsWorkers() throws Exception {
        ThreadPool pool = new ThreadPool(2, 4, 1);
        CountDownLatch done = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) pool.addThread(done::countDown);
        done.await();
        pool.freePool();
        waitFor(() -> pool.activeCount() == 0);
        assertThrows(SMSException.class, () -> pool.addThread(() -> { }));

        // a job that throws leaves its worker to run the next job
        ThreadPool single = new ThreadPool(1, 1, 0);
        single.addThread(() -> { throw new IllegalStateException("job fails"); });
        CountDownLatch after = new CountDownLatch(1);
        single.addThread(after::countDown);
        assertTrue(after.await(5, TimeUnit.SECONDS));
        single.freePool();
    }

    @Test
    void queueBlocksUntilPushDeleteModeOrClear() throws Exception {
        Queue queue = new Queue();
        queue.push("a");
        queue.push("b");
        assertEquals("a", queue.pop());
        assertEquals("b", queue.pop());
        AtomicReference<Object> popped = new AtomicReference<>("none");
        Thread t = new Thread(() -> {
            try {
                popped.set(queue.pop());
            } catch (InterruptedException e) {
            }
        });
        t.start();
        Thread.sleep(100);
        assertEquals("none", popped.get());
        queue.push("c");
        t.join(2000);
        assertEquals("c", popped.get());

        // delete mode wakes every waiting consumer
        Thread[] consumers = new Thread[2];
        for (int i = 0; i < 2; i++) {
            consumers[i] = new Thread(() -> {
                try {
                    queue.pop();
                } catch (InterruptedException e) {
                }
            });
            consumers[i].start();
        }
        Thread.sleep(100);
        queue.setDeleteMode();
        for (Thread consumer : consumers) {
            consumer.join(2000);
            assertFalse(consumer.isAlive());
        }
        assertNull(queue.pop());
        assertThrows(QueueClosedException.class, () -> queue.push("d"));
        queue.setAddMode();
        queue.push("e");
        queue.clear();
        assertNull(queue.pop());
        assertThrows(QueueClosedException.class, () -> queue.push("f"));
    }

    @Test
    void monitorTimesOutWhileAnotherThreadHoldsIt() throws Exception {
        Monitor monitor = new Monitor();
        monitor.listen();
        monitor.listen();
        Thread t = new Thread(() -> {
            try {
                assertThrows(TimeOutException.class, () -> monitor.listen(0));
                monitor.listen(100);
                fail("monitor taken twice");
            } catch (TimeOutException e) {
            } catch (InterruptedException e) {
            }
        });
        AtomicReference<Throwable> failure = new AtomicReference<>();
        t.setUncaughtExceptionHandler((th, e) -> failure.set(e));
        t.start();
        t.join(2000);
        assertNull(failure.get());
        monitor.removeMonitor();
        monitor.removeMonitor();
        assertFalse(monitor.monitorNotNull());
    }

    @Test
    void stringControllerGivesNullForEmptyTokens() {
        StringController tokens = new StringController("a//b", '/');
        assertEquals(3, tokens.getTokenSize());
        assertEquals("a", tokens.getElement());
        assertNull(tokens.getElement());
        assertEquals("b", tokens.getElement());
        assertFalse(tokens.hasTokens());
    }

    @Test
    void protocolControllerHelpers() {
        assertEquals("AT<CR><LF><BEL><SYN>", ProtocolController.formatString("AT\r\n\u0007\u0016"));
        assertEquals("<DEL>", ProtocolController.formatString("\u007f"));
        assertEquals("F001", ProtocolController.getHexBytes(new byte[] {(byte) 0xF0, 1}));
        assertArrayEquals(new byte[] {4, 2, 0, -1}, ProtocolController.getBytes16Bit("040200FF"));
        assertThrows(IllegalArgumentException.class, () -> ProtocolController.getBytes16Bit("123"));
        assertEquals("000000FF", ProtocolController.convertString(255));
        assertEquals("0ABC", ProtocolController.formatString(0xABC));
        assertEquals("01", ProtocolController.formatString(5, 2));
        assertEquals("05FF", ProtocolController.formatStringToString("0000010111111111"));
        assertArrayEquals(new String[] {"AT", "+CMGS"}, ProtocolController.getTokens("AT  +CMGS"));
    }

    @Test
    void portControllerHandsOutAndTakesBackPorts() throws Exception {
        PortController controller = PortController.getInstance();
        String pool = controller.getPoolName();
        assertNull(controller.getPortConnection("no such pool"));
        Port port = new Port("/dev/ttyS0", "9600", "8", "N", "1", "NONE", "Send");
        controller.freePortConnection(pool, port);
        assertSame(port, controller.getPortConnection(pool));
        assertNull(controller.getPortConnection(pool));
        long start = System.currentTimeMillis();
        assertNull(controller.getPortConnection(pool, 200));
        assertTrue(System.currentTimeMillis() - start >= 200);
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            controller.freePortConnection(pool, port);
        }).start();
        assertSame(port, controller.getPortConnection(pool, 5000));
        assertNotNull(controller.getAllPortConnections(pool));
        controller.freePortConnection(pool, port);
        controller.release();
        assertNull(controller.getPortConnection(pool));
    }
}
