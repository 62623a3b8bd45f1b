package com.elviren.sms.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PortControllerTest {
    @Test
    void handsOutAndTakesBackPorts() {
        PortController controller = PortController.getInstance();
        String pool = controller.getPoolName();
        Port port = new Port("/dev/ttyS0", "9600", "8", "N", "1", "NONE", "Send");
        controller.freePortConnection(pool, port);
        assertSame(port, controller.getPortConnection(pool));
        assertNull(controller.getPortConnection(pool, 100));
        controller.freePortConnection(pool, port);
        assertSame(port, controller.getPortConnection(pool, 100));
        assertNull(controller.getPortConnection("no such pool"));
    }
}
