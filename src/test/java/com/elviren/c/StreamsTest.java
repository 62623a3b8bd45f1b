/*
 * Drives five stream and session classes of com.elviren.c through small in-memory, piped, file and
 * loopback socket cases and checks what each hands back or writes.
 */
package com.elviren.c;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class StreamsTest {
    @Test
    void bufferedInputStreamGivesPromptAsItsOwnLine() throws Exception {
        // BufferedInputStream here is the class of this package, since java.io's is not imported.
        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream("OK\r\n> 0011\r\n".getBytes()));
        in.setEchoChar(">");
        assertEquals("OK", in.readLine());
        // With ">" as echo char, the prompt comes back as a line of its own and the rest of its
        // line follows with its leading space. The CR before each LF is dropped.
        assertEquals(">", in.readLine());
        assertEquals(" 0011", in.readLine());
        assertNull(in.readLine());
        // a line that fills the 1024-byte buffer with its line feed ends there
        in = new BufferedInputStream(new ByteArrayInputStream(("x".repeat(1023) + "\nOK\n").getBytes()));
        assertEquals("x".repeat(1023), in.readLine());
        assertEquals("OK", in.readLine());
    }

    @Test
    void timeoutInputStreamThrowsWhenNoDataArrives() throws Exception {
        PipedOutputStream source = new PipedOutputStream();
        TimeoutInputStream in = new TimeoutInputStream(new PipedInputStream(source), 200);
        source.write('x');
        assertEquals('x', in.read());
        // No further byte is written, so after the 200 ms timeout the read fails with IOException
        // and the stream reports the timeout.
        assertThrows(IOException.class, in::read);
        assertTrue(in.isTimedOut());
        in.close();
        // Closing is expected to reach the piped input, so the writer side then fails.
        assertThrows(IOException.class, () -> source.write('y'));
    }

    @Test
    void asyncFileWriterWritesQueuedLines(@TempDir File dir) throws Exception {
        File file = new File(dir, "log.txt");
        AsyncFileWriter writer = new AsyncFileWriter(file.getPath());
        writer.enqueue("first");
        writer.enqueue("second");
        // The writer works on its own, so the test polls up to 100 times 50 ms for the second
        // line.
        for (int i = 0; i < 100 && !(file.exists() && Files.readString(file.toPath()).contains("second")); i++) Thread.sleep(50);
        // CRLF is turned into LF so the check holds whatever line separator the writer uses.
        assertEquals("first\nsecond\n", Files.readString(file.toPath()).replace("\r\n", "\n"));
        writer.stop();
        assertThrows(IOException.class, () -> writer.enqueue("third"));
    }

    @Test
    void repositoryFileKeepsSequencesAcrossLoads(@TempDir File dir) throws Exception {
        File file = new File(dir, "repository.properties");
        RepositoryFile repository = new RepositoryFile();
        repository.loadFrom(file.getPath());
        assertEquals(1, repository.nextSequence("bundleId"));
        // nextBundleId goes on with the same counter as nextSequence("bundleId"), giving 2 after
        // 1.
        assertEquals(2, repository.nextBundleId());
        // reload() wakes the saver thread, which stores the sequences in the file
        for (int i = 0; i < 100 && !(file.exists() && Files.readString(file.toPath()).contains("bundleId.sequence=2")); i++) {
            repository.reload();
            Thread.sleep(50);
        }
        RepositoryFile again = new RepositoryFile();
        again.loadFrom(file.getPath());
        // A fresh instance loading the saved file goes on at 3.
        assertEquals(3, again.nextBundleId());
    }

    @Test
    void telnetSessionSkipsOptionNegotiation() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            // These bytes are sent before accept, so they already wait when the session is built
            // and must be skipped like the later ones.
            client.getOutputStream().write(new byte[] {(byte) 255, (byte) 251, 1});
            Socket accepted = server.accept();
            TelnetSession session = new TelnetSession(accepted);
            // After another negotiation come 'a', CR LF and a doubled 255. The session is expected
            // to give 'a', '\n' and a single 255.
            client.getOutputStream().write(new byte[] {(byte) 255, (byte) 251, 1, 'a', '\r', '\n', (byte) 255, (byte) 255});
            assertEquals('a', session.readCommand());
            assertEquals('\n', session.readCommand());
            assertEquals(255, session.readCommand());
            session.writeString("hi\n");
            session.flush();
            InputStream in = client.getInputStream();
            byte[] got = new byte[4];
            int n = 0;
            while (n < 4) n += in.read(got, n, 4 - n);
            // The session turns "\n" into "\r\n" on the wire.
            assertEquals("hi\r\n", new String(got));
            session.logout();
            assertArrayEquals(new byte[] {(byte) 255, (byte) 253, 18}, in.readNBytes(3));
        }
    }
}
