package com.elviren.sms;

import com.elviren.conf.TimeOutException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

/**
 * Provides a simple TCP connection to the GSM modem
 *
 */
class TcpGsmConnector extends GsmConnector {

   private final static boolean verbose = false;
   private Socket socket;
   private String host;
   private int port;
   /**
    * This is true only after a socket was opened and until disconnect is called.
    */
   private boolean connected = false;

   public final static String CFG_HOST = "connector.tcp.host";
   public final static String CFG_PORT = "connector.tcp.port";

   /**
    * Reads the host and port of the connection from the given properties.
    *
    * @param cfg properties holding the host and port keys
    * @throws InstantiationException If a key is missing or the port is not a number
    */
   public void init(Properties cfg) throws InstantiationException {
      String host = cfg.getProperty(CFG_HOST);
      String sport = cfg.getProperty(CFG_PORT);
      if (host == null)
         throw new InstantiationException("Key '" + CFG_HOST + "' not found in Properties");
      if (sport == null)
         throw new InstantiationException("Key '" + CFG_PORT + "' not found in Properties");

      int port = 0;
      try {
         // A value outside 0..65535 passes here and fails only when the Socket is created.
         port = Integer.parseInt(sport);
      } catch (NumberFormatException nfe) {
         throw new InstantiationException("Illegal port number: " + sport);
      }
      this.port = port;
      this.host = host;
   }

   /**
    * Opens the socket. If this fails, the connector is left disconnected and the error is thrown.
    */
   public void connect() throws IOException, TimeOutException {
      // On failure the socket field keeps its previous value.
      try {
         this.socket = new Socket(this.host, this.port);
         this.connected = true;
         startReader();
      } catch (IOException ioe) {
         this.connected = false;
         throw ioe;
      }
   }

   /**
    * Closes the connection. <BR>
    */
   public void disconnect() {
      // The parent state is reset first. If close throws, the socket field is not cleared, but
      // connected still ends false.
      super.disconnect();
      try {
         if (this.socket != null) {
            this.socket.close();
         }
         this.socket = null;
      } catch (IOException ioe) {
      }
      this.connected = false;
   }

   /**
    * Returns the Socket input stream.
    *
    * @throws IOException if an I/O error occurs.
    */
   protected InputStream getInputStream() throws IOException {
      // This throws NullPointerException before connect has succeeded or after disconnect has
      // cleared the socket.
      return this.socket.getInputStream();
   }

   /**
    * Returns the Socket output stream.
    *
    * @throws IOException if an I/O error occurs.
    */
   protected OutputStream getOutputStream() throws IOException {
      return this.socket.getOutputStream();
   }

}
