/*
 * Part of the stand-ins (GsmModem, UcpSmsc, Cimd2Smsc): a server on a loopback TCP port that
 * serves each connection on a daemon thread of its own.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

abstract class LoopbackServer implements Runnable {
	private final ServerSocket server;
	private final Vector sockets = new Vector();
	private final Thread acceptor;

	/** @param port the loopback port, 0 for any free one */
	LoopbackServer(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		acceptor = new Thread(this, getClass().getSimpleName() + "-" + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The connections open now. */
	public int getConnectionCount() {
		return sockets.size();
	}

	/**
	 * Stops listening and closes every connection. The accepting thread is awaited, since a blocked
	 * accept keeps the port listening until it returns.
	 */
	public void close() throws IOException {
		server.close();
		try {
			acceptor.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (sockets) {
			for (int i = 0; i < sockets.size(); i++) ((Socket) sockets.elementAt(i)).close();
		}
	}

	/** One connection, written to as ISO-8859-1 text by one thread at a time. */
	static class Peer {
		final Socket socket;
		final OutputStream out;

		Peer(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized void send(String text) throws IOException {
			out.write(text.getBytes("ISO-8859-1"));
			out.flush();
		}
	}

	/** Serves one connection until it ends. */
	protected abstract void serve(Socket socket) throws IOException;

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				if (server.isClosed()) {
					socket.close();
					break;
				}
				sockets.addElement(socket);
				Thread t = new Thread(() -> {
					try {
						serve(socket);
					} catch (IOException e) {
						// connection ended
					} finally {
						sockets.removeElement(socket);
						try {
							socket.close();
						} catch (IOException e) {
							// already closed
						}
					}
				}, getClass().getSimpleName() + "-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}
}
