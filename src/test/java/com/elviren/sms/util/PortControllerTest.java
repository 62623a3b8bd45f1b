/*
 * Exercises the port pool in two ways. In this JVM, a Port put into the default pool with
 * freePortConnection comes back from getPortConnection, an empty pool or an unknown pool name
 * gives null, and a freed port can be taken again. In child JVMs, both PortController main
 * programs must exit with status 0 and print that they initialised the pool.
 */
package com.elviren.sms.util;

import com.elviren.ChildJvm;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class PortControllerTest {
    @Test
    void handsOutAndTakesBackPorts() {
        PortController controller = PortController.getInstance();
        String pool = controller.getPoolName();
        Port port = new Port("/dev/ttyS0", "9600", "8", "N", "1", "NONE", "Send");
        controller.freePortConnection(pool, port);
        assertSame(port, controller.getPortConnection(pool));
        // The single port was taken on the line before, so the pool is empty here and this call
        // gives null.
        assertNull(controller.getPortConnection(pool, 100));
        controller.freePortConnection(pool, port);
        assertSame(port, controller.getPortConnection(pool, 100));
        assertNull(controller.getPortConnection("no such pool"));
    }

    @Test
    void programsBuildThePoolFromTheShippedPorts(@TempDir File dir) throws Exception {
        new File(dir, "bin").mkdir();
        Files.copy(new File("bin/ports.xml").toPath(), new File(dir, "bin/ports.xml").toPath());
        Files.writeString(new File(dir, "cconnect.conf").toPath(), "");
        // Each child runs in dir, which holds only a copy of the shipped bin/ports.xml and an
        // empty cconnect.conf.
        for (String main : new String[] {"com.elviren.conf.PortController", "com.elviren.sms.util.PortController"}) {
            ChildJvm child = ChildJvm.run(dir, null, main);
            assertEquals(0, child.status, child.err);
            assertTrue(child.out.contains("Initialized pool elviren"), child.out);
        }
    }
}
