/*
 * Accepts on a daemon thread and serves each client on its own thread. serve answers the SOCKS5
 * greeting and connect request, ignores the requested address and port, then copies bytes both
 * ways between the client and the target port until the client ends.
 */
package com.elviren;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

/**
 * A SOCKS5 proxy on an ephemeral loopback port that connects every request to one loopback port:
 * a child JVM started with its options reaches a test server wherever the program connects.
 */
public final class SocksRedirect implements AutoCloseable {
    private final ServerSocket server;

    public SocksRedirect(int targetPort) throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client, targetPort)).start();
                } catch (Exception e) {
                    // accept throws once close has shut the server socket, which ends this loop.
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** The JVM options that send the child's connections through this proxy. */
    public List<String> jvmOptions() {
        // The empty socksNonProxyHosts leaves no host excluded from the proxy.
        return Arrays.asList("-DsocksProxyHost=127.0.0.1", "-DsocksProxyPort=" + server.getLocalPort(),
                "-DsocksNonProxyHosts=");
    }

    private static void serve(Socket client, int targetPort) {
        try (Socket c = client; Socket target = new Socket(InetAddress.getLoopbackAddress(), targetPort)) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            // The greeting is version, method count, then that many methods: the second byte gives
            // the count n, and 2 + n - 2 = n more bytes are skipped.
            in.readNBytes(2 + (in.readNBytes(2)[1] & 0xFF) - 2);
            out.write(new byte[] {5, 0});
            byte[] request = in.readNBytes(4);
            // Address type 1 has 4 bytes and type 4 has 16. Any other type is read as one length
            // byte followed by that many bytes. The 2 port bytes follow.
            int addressLength = (request[3] == 1) ? 4 : (request[3] == 4) ? 16 : (in.read() & 0xFF);
            in.readNBytes(addressLength + 2);
            out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            Thread back = new Thread(() -> {
                try {
                    target.getInputStream().transferTo(out);
                } catch (Exception e) {
                }
            });
            back.start();
            in.transferTo(target.getOutputStream());
            // Shutting the target's output passes on the client's end of data while replies still
            // flow back.
            target.shutdownOutput();
            back.join();
        } catch (Exception e) {
        }
    }

    public void close() throws Exception {
        server.close();
    }
}
