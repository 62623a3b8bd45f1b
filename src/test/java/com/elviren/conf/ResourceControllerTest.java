/*
 * Checks that getFormatted fills a properties pattern with its argument or returns the key when
 * the property is absent. It also checks that StringFormatter applies zero-padding and hex printf
 * patterns.
 */
package com.elviren.conf;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ResourceControllerTest {
    @Test
    void formatsPropertyAndFallsBackToKey() {
        ResourceController resources = ResourceController.getResource("/test-resource.properties");
        assertEquals("Value 5", resources.getFormatted("msg", 5));
        assertEquals("missing", resources.getFormatted("missing", 5));
        assertEquals("007", new StringFormatter("%03d").format(7));
        assertEquals("A5", new StringFormatter("%02X").format(Integer.valueOf(0xA5)));
    }
}
