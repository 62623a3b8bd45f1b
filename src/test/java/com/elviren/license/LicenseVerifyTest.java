/*
 * Checks that licence validation refuses keys. One test runs this class's main in a separate JVM,
 * where validateLicense with a made-up key ends the process before "accepted" is printed. The
 * other collects two keys with validateFiveUsers and expects validProductVersion to throw
 * afterwards.
 */
package com.elviren.license;

import com.elviren.ChildJvm;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class LicenseVerifyTest {
    /** Run in a child JVM: validates a key, which ends the JVM when it is refused. */
    public static void main(String[] args) {
        Properties props = new Properties();
        props.setProperty(LicenseVerify.LICENSE_COMPANY, "Example");
        props.setProperty(LicenseVerify.LICENSE_USER, "alice");
        props.setProperty(LicenseVerify.LICENSE_KEY, "ABCD-EFGH");
        LicenseVerify.validateLicense("cconnect", "1.2", props);
        System.out.println("accepted");
    }

    @Test
    void everyKeyIsRefusedAndTheJvmEnds() throws Exception {
        // The child JVM runs this class's main, and its exit status, standard output and standard
        // error are read back for the checks below.
        ChildJvm child = ChildJvm.run(new File("."), null, LicenseVerifyTest.class.getName());
        // Status 2 is the exit code from the refused key, and the error names the user, company,
        // product and version that main set.
        assertEquals(2, child.status);
        assertTrue(child.err.contains("LICENSE ERROR: alice (Example) has no valid key for using cconnect 1.2"), child.err);
        assertFalse(child.out.contains("accepted"));
    }

    @Test
    void noProductIsLicensedAfterCollectingKeys() {
        Properties props = new Properties();
        props.setProperty(LicenseVerify.LICENSE_COMPANY, "Example");
        props.setProperty(LicenseVerify.LICENSE_USER, "alice");
        props.setProperty(LicenseVerify.LICENSE_KEY, "ABCD-EFGH");
        // Adds a second key under the key property with a ".0" suffix, so validateFiveUsers has
        // more than one key to collect.
        props.setProperty(LicenseVerify.LICENSE_KEY + ".0", "IJKL-MNOP");
        LicenseVerify.validateFiveUsers(props);
        assertThrows(LicenseException.class, () -> LicenseVerify.validProductVersion("cconnect", "1.2"));
    }
}
