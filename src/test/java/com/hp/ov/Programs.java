package com.hp.ov;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Starts this project's programs in a child JVM, as their users do, and serves a local HTTP
 * answer for the port probes.
 */
public final class Programs {

    /**
     * What a finished program gave back: its exit status and its standard output and error.
     */
    public static final class Result {
        public final int exit;
        public final String output;

        Result(int exit, String output) {
            this.exit = exit;
            this.output = output;
        }
    }

    private Programs() {
    }

    /**
     * Runs java with the test class path, the given JVM options, main class and arguments, with
     * no DISPLAY unless env sets one.
     */
    public static Result run(Map<String, String> env, String... javaArgs) throws Exception {
        return runIn(null, env, javaArgs);
    }

    /**
     * Like run, started in the directory dir (this one when null).
     */
    public static Result runIn(File dir, Map<String, String> env, String... javaArgs) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(javaArgs));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        builder.environment().remove("DISPLAY");
        builder.environment().putAll(env);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes());
        return new Result(process.waitFor(), output);
    }

    /**
     * Listens on a free local port and answers one request with the given Server: header.
     *
     * @return the port
     */
    public static int serveOnce(String server) throws IOException {
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread answer = new Thread(() -> {
            try (ServerSocket closing = listener; Socket client = listener.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    // the request is read up to its empty line
                }
                client.getOutputStream().write(
                        ("HTTP/1.0 200 OK\r\nServer: " + server + "\r\n\r\n").getBytes());
            } catch (IOException e) {
                // the probe went away
            }
        });
        answer.setDaemon(true);
        answer.start();
        return listener.getLocalPort();
    }

    /**
     * Returns a local port that nothing listens on.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
