package com.hp.ov;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;

/**
 * Test to see if a TCP port (socket) accepts connections.
 * If the socket cannot be opened it is assumed that a connection to
 * the TCP port cannot be made successfully.
 */
public class SocketOpener implements Runnable {

    private String host;
    private int    port;
    /**
     * Written by the worker thread in run(). Null until a connection succeeds.
     */
    private Socket socket = null;

    /**
     * Create a SocketOpener to open the given (host, port) pair.  This
     * constructor is used in situations where the caller would like to
     * open the socket in a separate thread in order to set a timeout for
     * the socket connection.
     *
     * @param host     the host with the TCP port.
     * @param port     the TCP port for the host.
     */
    public SocketOpener(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Returns the server information from a socket
     */
    public static String getServerInfo(Socket socket) {
        // A timeout of 0 disables the read timeout, so this waits until the server closes the
        // connection.
        return getServerInfo(socket, 0);
    }

    /**
     * Returns the server information from a socket
     *
     * @param     socket the Socket to read from
     * @param     timeout the socket read timeout, in milliseconds
     *
     * @return     the server information from a socket or null
     */
    public static String getServerInfo(Socket socket, int timeout) {
        String serverInfo = null;

        if (socket != null) {
            try {
                // Applies to each read below. When it expires a SocketTimeoutException is thrown,
                // and the IOException handler swallows it.
                socket.setSoTimeout(timeout);
                PrintWriter out =
                        new PrintWriter(socket.getOutputStream(), true);

                // The embedded newline plus the one println adds end the request with an empty
                // line. Autoflush sends it at once.
                out.println("HEAD / HTTP/1.0\n");

                BufferedReader in
                    = new BufferedReader(
                            new InputStreamReader(socket.getInputStream()));

                String line = null;

                // Reads until the server closes the stream. If several matching headers arrive,
                // the last one wins, and the prefix match is case-sensitive.
                while ((line = in.readLine()) != null) {
                    String prefix = "Server: ";
                    if (line.startsWith(prefix)) {
                        serverInfo = line.substring(prefix.length());
                    }
                }

            } catch (SocketException se) {
            } catch(IOException ioe) {
            } finally {
                try {
                    socket.close();
                } catch (IOException ioe) {
                }
            }
        }

        // An IOException ends reading early, but any Server value already found is still returned.
        return serverInfo;
    }

    /**
     * Returns the Socket that this SocketOpener opened.  This only works
     * if the SocketOpener thread was created and run.
     * @return the Socket that this SocketOpener opened or null if none
     *         was opened.
     */
    public Socket getSocket() {
        return this.socket;
    }

    /**
     * Test a socket connection to given host and port.
     * If testing on a UNIX-Like system, make sure that more than the
     * privileged ports (less than 1024) can be tested without running
     * as root.
     *
     * @param args the host and port to test.
     * <br> args[0] - the host to test
     * <br> args[1] - the port to test on the host
     * <br> args[2] - optional timeout in milliseconds
     */
    public static void main(String args[]) {

      // Defaults are localhost, port 80 and 3000 ms. A non-numeric port or timeout throws
      // NumberFormatException.
      String host     = (args.length > 0) ? args[0] : "localhost";
      int    port     = (args.length > 1) ?
                        Integer.parseInt(args[1]) :
                        80;
      int    timeout  = (args.length > 2) ?
                        Integer.parseInt(args[2]) :
                        3000;
      Socket s = openSocket(host, port, timeout);

      System.err.print(host + ":" + port);

      if (s == null) {
        System.err.println(" could not be opened");
      } else {
        System.err.print(" is in use");
        // Each read waits at most the connect timeout, so a server that keeps the connection
        // open does not hang the probe.
        String serverInfo = getServerInfo(s, timeout);
        if (serverInfo != null) {
          System.err.println(" by " + serverInfo);
        } else {
          System.err.println();
        }
      }
    }

    /**
     * Open a socket.
     *
     * @param host      the host with the TCP port.
     * @param port      the TCP port for the host.
     *
     * @return a Socket for the host/port pair if one can be opened null
     *         if it cannot be opened.
     */
    public static Socket openSocket(String host, int port) {
        Socket socket = null;
        try {
            // Any IOException, including an unknown host or a refused connection, yields null. A
            // port outside 0..65535 makes the Socket constructor throw IllegalArgumentException
            // instead.
            socket = new Socket(host, port);
        } catch (IOException ioe) {
        }
        return socket;
    }

    /**
     * Opens a socket to a host/port pair with specified timeout.
     *
     * @param host      the host with the TCP port.
     * @param port      the TCP port for the host.
     * @param timeout   the amount of time to wait, in milli-seconds, before
     *                  giving up on the socket open attempt.
     *
     * @return a Socket for the host/port pair if one can be opened null
     *         if it cannot be opened or if it takes longer than timeout
     *         milliseconds to open.
     */
    public static Socket openSocket(String host, int port, int timeout) {

      SocketOpener socketOpener = new SocketOpener(host, port);

      // The connect runs in its own thread so the caller can bound the wait, because this Socket
      // constructor takes no timeout.
      Thread thread = new Thread(socketOpener);
      thread.start();

      try {
          // 0 waits with no limit. When the wait expires the worker keeps running, and a
          // connection it completes later is stored in the opener but not returned.
          thread.join(timeout);
      } catch(InterruptedException ie) {
          // This exception is OK. If it interrupts
          //the run lets interrupt it.
          thread.interrupt();
      }
      // Null when the connect failed or had not finished within the timeout.
      return socketOpener.getSocket();
    }

    /**
     * Open a socket for the host/port pair.
     */
    public void run() {
        this.socket = openSocket(this.host, this.port);
    }
}
