/*
 * Prepares a bin folder for each of two packages and starts this class's main in a child JVM
 * against it. The first run queries and changes each store, printing the answers that the test
 * then matches together with the rewritten XML. A second run, given an extra argument, adds
 * entries while the files hold incomplete ones. All store access goes through reflection by name,
 * so one main serves both packages.
 */
package com.elviren.conf;

import com.elviren.ChildJvm;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The keyword, template and port stores read bin/*.xml from the working directory, so each runs
 * in a child JVM started in a temporary directory. Both copies (conf and sms.util) are run.
 */
class StoresTest {
    private static Object call(Object target, String name, Object... args) throws Exception {
        // Takes the first public method with the name and argument count, without looking at
        // parameter types, so overloads with equal counts are not told apart.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(target, args);
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the stores of the package named by the argument and prints what they give. */
    public static void main(String[] args) throws Exception {
        String pkg = args[0];
        // A second argument selects the run against incomplete files.
        if (args.length > 1) {
            // the files hold a broken entry: an add leaves the files as they are
            call(Class.forName(pkg + ".KeywordParser").getMethod("getInstance").invoke(null), "addKeyword", "NEW", "1", "NEW", new Hashtable());
            call(Class.forName(pkg + ".TemplateParser").getMethod("getInstance").invoke(null), "addTemplate", "3", "New", new Hashtable());
            return;
        }
        Object keywords = Class.forName(pkg + ".KeywordParser").getMethod("getInstance").invoke(null);
        // The test expects the lower-case word to be found, and QUERY to map to template id 1.
        System.out.println("check=" + call(keywords, "check", "query"));
        System.out.println("tempId=" + call(keywords, "getTempID", "QUERY"));
        Hashtable data = new Hashtable();
        data.put("1", "HELP & more");
        // The '&' and the non-ASCII É test how the written-back file is escaped and encoded.
        call(keywords, "addKeyword", "HELP", "2", "HÉLP", data);
        System.out.println("help=" + call(keywords, "getData", "HELP"));
        call(keywords, "deleteKeyword", "QUERY");
        System.out.println("names=" + call(keywords, "getKeywordNames"));
        Hashtable empty = new Hashtable();
        empty.put("1", "");
        // An empty name with empty data must be stored and listed, printing [HELP, ] and {1=}.
        call(keywords, "addKeyword", "", "", "", empty);
        System.out.println("withEmpty=" + call(keywords, "getKeywordNames") + call(keywords, "getData", ""));

        Object templates = Class.forName(pkg + ".TemplateParser").getMethod("getInstance").invoke(null);
        System.out.println("message=" + call(templates, "getMessage", "1"));
        call(templates, "addTemplate", "2", "Bye <now>", new Hashtable());
        System.out.println("added=" + call(templates, "getMessage", "2"));
        call(templates, "addTemplate", "3", "", empty);
        System.out.println("ids=" + call(templates, "getIDS") + call(templates, "getData", "3"));
        call(templates, "addTemplate", "4", "Grüße", new Hashtable());

        // Of the three ports written below, the Disable one is expected to be left out and the
        // Send/Receive one counted for both directions, giving 2, 2 and 1.
        Object ports = Class.forName(pkg + ".PortPool").getConstructor().newInstance();
        Vector list = (Vector) call(ports, "getPortList");
        System.out.println("ports=" + list.size() + " send=" + ((Vector) call(ports, "getPortList", "Send")).size()
                + " receive=" + ((Vector) call(ports, "getPortList", "Receive")).size());
    }

    @Test
    void storesReadAndRewriteTheirFiles(@TempDir File dir) throws Exception {
        for (String pkg : new String[] {"com.elviren.conf", "com.elviren.sms.util"}) {
            // Each package gets its own bin folder, so the runs do not see each other's changes.
            File bin = new File(dir, pkg + "/bin");
            bin.mkdirs();
            for (String name : new String[] {"keywords.xml", "templates.xml"}) {
                // The source files come from the bin folder of the test's own working directory.
                Files.copy(new File("bin", name).toPath(), new File(bin, name).toPath());
            }
            String port = "<port><system><name>%s</name><baudrate>9600</baudrate><databits>8</databits><parity>N</parity>"
                    + "<stopbits>1</stopbits><flowctrl>NONE</flowctrl></system><service><type>%s</type></service></port>";
            Files.writeString(new File(bin, "ports.xml").toPath(), "<ports>" + String.format(port, "/dev/ttyS0", "Send")
                    + String.format(port, "/dev/ttyS1", "Disable") + String.format(port, "/dev/ttyS2", "Send/Receive") + "</ports>");

            // a default charset other than UTF-8 must not change what the files hold
            ChildJvm child = ChildJvm.run(bin.getParentFile(), null, List.of("-Dfile.encoding=US-ASCII"), StoresTest.class.getName(), pkg);
            assertEquals(0, child.status, child.err);
            assertTrue(child.out.contains("check=true\ntempId=1\nhelp={1=HELP & more}\nnames=[HELP]\n"), child.out);
            assertTrue(child.out.contains("withEmpty=[HELP, ]{1=}\n"), child.out);
            assertTrue(child.out.contains("message=Welcome\n") && child.out.contains("added=Bye <now>\n"), child.out);
            assertTrue(child.out.contains("ids=[1, 2, 3]{1=}\n"), child.out);
            assertTrue(child.out.contains("ports=2 send=2 receive=1"), child.out);
            String written = Files.readString(new File(bin, "keywords.xml").toPath());
            // The rewritten file must escape '&' as &amp; and keep É as written despite the
            // US-ASCII default.
            assertTrue(written.contains("<data pos=\"1\">HELP &amp; more</data>") && written.contains("<sproc>HÉLP</sproc>"), written);
            assertFalse(written.contains("QUERY"));
            assertTrue(Files.readString(new File(bin, "templates.xml").toPath()).contains("<message>Grüße</message>"));

            // A keyword with no token and a template with no message.
            String keywords = "<keywords><keyword><temp-id>1</temp-id></keyword><keyword><token>KEEP</token></keyword></keywords>";
            String templates = "<templates><template id=\"1\"></template><template id=\"2\"><message>Keep</message></template></templates>";
            Files.writeString(new File(bin, "keywords.xml").toPath(), keywords);
            Files.writeString(new File(bin, "templates.xml").toPath(), templates);
            child = ChildJvm.run(bin.getParentFile(), null, StoresTest.class.getName(), pkg, "broken");
            assertEquals(0, child.status, child.err);
            // Status 0 shows the adds did not throw, and the byte-for-byte comparison shows the
            // files were left untouched.
            assertEquals(keywords, Files.readString(new File(bin, "keywords.xml").toPath()));
            assertEquals(templates, Files.readString(new File(bin, "templates.xml").toPath()));
        }
    }
}
