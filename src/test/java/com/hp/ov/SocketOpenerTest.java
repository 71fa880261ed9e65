/*
 * Runs SocketOpener in a child JVM on three loopback ports: one answered by Programs.serveOnce
 * with a Server header, one with no listener, and one that listens but never answers. It then
 * checks the line printed for each.
 */
package com.hp.ov;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.Test;

public class SocketOpenerTest {

    @Test(timeout = 60000)
    public void reportsTheServerInUseOrAClosedPort() throws Exception {
        int port = Programs.serveOnce("TestServer/1.0");
        Programs.Result inUse = Programs.run(Map.of(),
                "com.hp.ov.SocketOpener", "127.0.0.1", String.valueOf(port), "2000");
        assertTrue(inUse.output, inUse.output.contains("127.0.0.1:" + port + " is in use by TestServer/1.0"));

        int closed = Programs.freePort();
        Programs.Result free = Programs.run(Map.of(),
                "com.hp.ov.SocketOpener", "127.0.0.1", String.valueOf(closed), "2000");
        assertTrue(free.output, free.output.contains("127.0.0.1:" + closed + " could not be opened"));

        // This socket never accepts or replies, yet its backlog of 1 lets the connection complete,
        // so the port must be reported in use with nothing after it on the line.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String heldPort = String.valueOf(silent.getLocalPort());
            Programs.Result held = Programs.run(Map.of(), "com.hp.ov.SocketOpener", "127.0.0.1", heldPort, "1000");
            assertTrue(held.output, held.output.contains("127.0.0.1:" + heldPort + " is in use\n"));
        }
    }
}
