/*
 * Tests RuntimeExecThread as a main program in a child JVM through Programs, checking exit status
 * and merged output, and as an object set up with setters and run by runInSeparateThread, whose
 * return value is the command's exit status. The cases cover status passing, the timeout property,
 * a failed start, separate output targets, the environment, standard input and the working
 * directory.
 */
package com.hp.ov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuntimeExecThreadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void programExitsWithTheCommandsStatusAndReportsTimeoutAndStartFailure() throws Exception {
        // Everything after the main class is the command line, so sh runs the script and its
        // status 3 must become the JVM's own exit status.
        Programs.Result done = Programs.run(Map.of(),
                "com.hp.ov.RuntimeExecThread", "sh", "-c", "echo copied; exit 3");
        assertEquals(3, done.exit);
        assertTrue(done.output, done.output.contains("copied\n"));
        assertTrue(done.output, done.output.contains("Exit status: 3"));

        // Placed before the main class, the -D option is a system property of the child JVM; the
        // 20-second sleep outlasts the 300 limit, which the message must name.
        Programs.Result slow = Programs.run(Map.of(), "-DRuntimeExecThread.timeout.milliseconds=300",
                "com.hp.ov.RuntimeExecThread", "sleep", "20");
        assertTrue(slow.output, slow.output.contains("Command was interrupted after 300 milliseconds"));

        // No such file exists, so the start fails and the program prints the exception instead of
        // a status.
        Programs.Result missing = Programs.run(Map.of(), "com.hp.ov.RuntimeExecThread", "/no/such/program");
        assertTrue(missing.output, missing.output.contains("The following Exception was thrown:"));
        assertTrue(missing.output, missing.output.contains("java.io.IOException"));
    }

    @Test
    public void outputReachesWriterAndStreamInTheEnvironmentSet() {
        RuntimeExecThread run = new RuntimeExecThread(
                new String[] {"/bin/sh", "-c", "echo $GREETING; echo oops >&2; exit 4"});
        StringWriter out = new StringWriter();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        run.setStandardOutputWriter(out);
        run.setStandardErrorStream(err);
        run.setEnvironment(new String[] {"GREETING=hello"});

        assertEquals(4, RuntimeExecThread.runInSeparateThread(run, 10000));
        // Standard output reaches only the Writer and standard error only the stream, so each
        // holds just its own line.
        assertEquals("hello\n", out.toString());
        assertEquals("oops\n", err.toString());
        assertFalse(run.timedOut());
        assertNull(run.getException());
    }

    @Test
    public void standardInputReachesTheCommandAndEnds() {
        RuntimeExecThread run = new RuntimeExecThread(new String[] {"cat"});
        StringWriter out = new StringWriter();
        run.setStandardOutputWriter(out);
        run.setStandardInputStream(new ByteArrayInputStream("hello\nworld\n".getBytes()));

        // cat exits with 0 only once its input ends, so the stream must be copied in full and then
        // closed.
        assertEquals(0, RuntimeExecThread.runInSeparateThread(run, 3000));
        assertFalse(run.timedOut());
        assertEquals("hello\nworld\n", out.toString());

        RuntimeExecThread unread = new RuntimeExecThread(new String[] {"sh", "-c", "exit 5"});
        // The command exits without reading any of these 200000 bytes, and its status 5 must still
        // come back.
        unread.setStandardInputStream(new ByteArrayInputStream(new byte[200000]));
        assertEquals(5, RuntimeExecThread.runInSeparateThread(unread, 10000));
    }

    @Test
    public void commandStartsInTheWorkingDirectory() throws Exception {
        File dir = tmp.newFolder();
        RuntimeExecThread run = new RuntimeExecThread(new String[] {"pwd"});
        StringWriter out = new StringWriter();
        run.setStandardOutputWriter(out);
        run.setWorkingDirectory(dir);

        assertEquals(0, RuntimeExecThread.runInSeparateThread(run, 10000));
        assertEquals(dir.getCanonicalPath() + "\n", out.toString());
    }
}
