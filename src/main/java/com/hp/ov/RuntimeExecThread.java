package com.hp.ov;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A class to execute OS commands. Very useful when you need to keep the
 * console out of the way.  This also supports a timeout for the running
 * command.
 */
public class RuntimeExecThread extends Thread {
    private File workingDirectory;
    private String[] args;
    /**
     * Set only by interrupt(), when it destroys a process that has not yet exited. Read it through
     * timedOut().
     */
    private boolean timedOut;
    /**
     * Null before run() starts the process, and null again once interrupt() has destroyed it.
     * Both are done under this object's lock, so an interrupt() during exec waits for the process.
     */
    private Process process;
    /**
     * Holds any exception thrown by exec, by building the stream consumers or by waitFor. Null
     * when none occurred.
     */
    private Exception exception;

    private InputStream stdInInputStream;

    /**
     * For each channel at most one of the stream and the writer may be non-null. With both set,
     * building that consumer in run() throws, the exception lands in getException() and waitFor is
     * never reached.
     */
    private OutputStream stdOutOutputStream;
    private OutputStream stdErrOutputStream;

    private Writer stdOutWriter;
    private Writer stdErrWriter;

    /**
     * Null means the subprocess inherits this process's environment.
     */
    private String[] environment;
    /**
     * Stays -1 until waitFor returns normally in run().
     */
    private int exitValue;

    /**
     * Create a RuntimeExecThread specifying the arguments.
     *
     * @param args              the arguments that will be passed to
     *                          java.lang.Runtime.exec(String[], String[]).
     */
    public RuntimeExecThread(String[] args) {
        // The array is kept as given, not copied, and is read only when run() starts.
        this.args = args;
        this.process                = null;
        this.stdInInputStream       = null;
        this.stdOutOutputStream     = null;
        this.stdOutWriter           = null;
        this.stdErrOutputStream     = null;
        this.stdErrWriter           = null;
        this.exitValue              = -1;
        this.exception              = null;
        this.environment            = null;
        this.workingDirectory       = null;
        this.timedOut               = false;
    }

    /**
     * Runs the given command for a given number of milliseconds.  The method
     * will not return until after the process has terminated either because
     * of completion of normal termination or because it was terminated because
     * it had not completed after the specified number of milliseconds.
     * The subprocess output is copied to System.out and System.err.
     *
     * @param command The command to be run.
     * @param milliseconds The timeout in milliseconds.
     * @return a RuntimeExecThread object.
     */
    public static RuntimeExecThread execCommand(String[] command,
                                                int milliseconds) {
        // Only byte streams are set here, so the stream-or-writer check in StreamConsumer cannot
        // fail.
        RuntimeExecThread runThread = new RuntimeExecThread(command);
        runThread.setStandardOutputStream(System.out);
        runThread.setStandardErrorStream(System.err);

        // Blocks until the command exits or the timeout fires. Callers read results back from
        // runThread.
        runInSeparateThread(runThread, milliseconds);
        return runThread;
    }

    //************************************************************************
    // PUBLIC METHODS
    //************************************************************************

    /**
     * Returns the exit value of the process.
     *
     * @return the exit value.
     */
    public int exitValue() {
        // Same value as getExitValue().
        return this.exitValue;
    }

    /**
     * Returns the subprocess environment.
     *
     * @return an String[] containing the environments that were set
     *         when the subprocess was started.
     */
    public String[] getEnvironment() {
        return this.environment;
    }

    /**
     * Returns any Exception that was thrown during execution.
     *
     * @return an Exception or null if one was not thrown.
     */
    public Exception getException() {
        return this.exception;
    }

    /**
     * Returns the exit value of the subprocess. This is the value returned
     * by the subprocess when it terminated, or -1 if it has not yet
     * terminated or was not started.
     *
     * @return the exit value. -1 if the subprocess has not terminated.
     */
    public int getExitValue() {
        return this.exitValue;
    }

    /**
     * Returns the stream connected to the standard input of the subprocess.
     *
     * @return an OutputStream or null if the subprocess is not running.
     */
    public OutputStream getOutputStream() {
        // Returns null again once interrupt() has destroyed the process.
        return process != null ? process.getOutputStream() : null;
    }

    /**
     * Gets the OutputStream for stderr.
     *
     * @return an OutputStream or null if one was not set.
     */
    public OutputStream getStandardErrorStream() {
        return this.stdErrOutputStream;
    }

    /**
     * Gets the Writer for stderr.
     *
     * @return a Writer or null if one was not set.
     */
    public Writer getStandardErrorWriter() {
        return this.stdErrWriter;
    }

    /**
     * Returns the stream connected to the standard input of the subprocess.
     *
     * @return an OutputStream or null if the subprocess is not running.
     */
    public OutputStream getStandardInputStream() {
        return process != null ? process.getOutputStream() : null;
    }

    /**
     * Gets the OutputStream for stdout.
     * @return an OutputStream or null if one was not set.
     */
    public OutputStream getStandardOutputStream() {
        return this.stdOutOutputStream;
    }

    /**
     * Gets the Writer for stdout.
     *
     * @return a Writer or null if one was not set.
     */
    public Writer getStandardOutputWriter() {
        return this.stdOutWriter;
    }

    /**
     * Get the subprocess's working directory.
     *
     * @return a File or null if one was not set.
     */
    public File getWorkingDirectory() {
        return this.workingDirectory;
    }

    /**
     * Interrupts a running command.
     */
    public synchronized void interrupt() {
        // Any Thread.interrupt() on this object lands here, not only the timeout path.
        if (process != null) {
            try {
                // if it has exited there will not be an exception.
                process.exitValue();
                // A finished process leaves timedOut false, and the thread itself is not
                // interrupted.
                return;
            } catch (IllegalThreadStateException ex) {
                // exitValue() throws IllegalThreadStateException while the process still runs.
                // That is the only path that destroys it and marks a timeout.
                process.destroy();
                process  = null;
                timedOut = true;
            }
        }
        // Wakes run() if it is blocked in waitFor. That wait then ends with an
        // InterruptedException, which run() stores as the exception.
        super.interrupt();
    }

    /**
     * Main, for test purposes and convenience. The arguments are
     * passed to a Runtime.exec(String[]). The process is given a
     * 30000 millisecond timeout. This time can explicitly set by
     * setting <B><I>RuntimeExecThread.timeout.milliseconds</I></B> to the
     * value of a parsable integer in milliseconds.
     *
     * @param args the arguments used to create the command for the
     * subprocess.
     */
    public static void main(String args[]) {
        // Default of 30000 ms. An unparsable property prints its trace and keeps this default.
        int milliseconds = 30000;
        String timeoutProperty
                = System.getProperty(
                "RuntimeExecThread.timeout.milliseconds");

        if (timeoutProperty != null) {
          try {
            milliseconds = Integer.parseInt(timeoutProperty);
          } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
          }
        }
        System.err.println("Running:");
        for (int i = 0; i < args.length; ++i) {
            System.err.print(args[i]);
            if (i < args.length - 1) {
                System.err.print(" ");
            }
        }
        System.err.println();
        System.err.println("with a timeout of " + milliseconds
                + " milliseconds");

        RuntimeExecThread runThread = execCommand(args, milliseconds);
        // After a timeout this is read without waiting for run() to finish.
        int exitValue = runThread.getExitValue();

        if (runThread.timedOut()) {
          System.err.println("Command was interrupted after "
                  + milliseconds +  " milliseconds");
        } else {
          System.err.println("Exit status: " + exitValue );
          Throwable t = runThread.getException();
          if (t != null) {
            System.err.println("The following Exception was thrown:");
            t.printStackTrace();
          }
        }

        // Give back the exit value from the subprocess in the
        // hope it will help the caller.
        //
        System.exit(exitValue);
    }

    /**
     * The thread body. This method will be invoked when the subprocess
     * associated with this object is started.
     *
     * @see java.lang.Runtime.exec(java.lang.String[] cmdarr,
     *                             java.lang.String[] envp, java.io.File dir)
     */
    @Override
    public void run() {

        // The consumers stay null if exec throws, so the finally block joins only the ones that
        // were created.
        Thread stdInThread  = null;
        Thread stdErrThread = null;
        Thread stdOutThread = null;

        try {
            // args[0] is the program and the array is passed without shell parsing. An empty array
            // makes exec throw, which is caught below.
            synchronized (this) {
                process
                    = Runtime.getRuntime().exec(args, this.environment, this.workingDirectory);
            }

            if (this.stdInInputStream != null) {
              stdInThread = new StreamConsumer(this.stdInInputStream,
                                               process.getOutputStream());
            }
            stdErrThread
                = new StreamConsumer(process.getErrorStream(),
                                     this.stdErrOutputStream,
                                     this.stdErrWriter);
            stdOutThread
                = new StreamConsumer(process.getInputStream(),
                                     this.stdOutOutputStream,
                                     this.stdOutWriter);

            // Both output pipes are drained before waitFor. Otherwise a subprocess that fills a
            // pipe buffer would block and waitFor would never return.
            stdErrThread.start();
            stdOutThread.start();
            if (stdInThread != null) {
              // The consumer leaves the subprocess's stdin open, so it is closed here once the
              // input has been copied; the command then sees end of input.
              stdInThread.start();
              stdInThread.join();
              try {
                process.getOutputStream().close();
              } catch (IOException e) {
                // The command exited without reading all of its input; its exit value still counts.
              }
            }

            // Assigned only when the wait completes normally.
            exitValue = process.waitFor();
        } catch (Exception e) {
            this.exception = e;
        } finally {
            try {
              if (stdErrThread != null) {
                // Joining the consumers makes all output reach the streams or writers before run()
                // ends. A caller that has joined this thread therefore sees the complete text.
                stdErrThread.join();
              }
              if (stdOutThread != null) {
                stdOutThread.join();
              }
              if (stdInThread != null) {
                stdInThread.join();
              }
            } catch(Exception e) {
                // If a join is interrupted, the consumers that come after it are not awaited.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the given RuntimeExecThread for a given number of milliseconds.
     * The method will not return until after the process has terminated
     * either because of completion of normal termination or because it was
     * terminated because it had not completed after the specified number of
     * milliseconds.
     *
     * @param milliseconds The timeout in milliseconds.
     * @return the exit value from the exec'ed process.
     */
    public static int runInSeparateThread(RuntimeExecThread runThread,
                                          int milliseconds) {
        // A Thread can be started only once, so a RuntimeExecThread cannot be reused. Starting it
        // again throws IllegalThreadStateException.
        runThread.start();

        try {
            // 0 waits with no limit. A negative value throws IllegalArgumentException, which is
            // not caught here.
            runThread.join(milliseconds);
            // Still alive means the timeout expired before the command finished.
            if (runThread.isAlive()) {
                runThread.interrupt();
            }
        } catch(InterruptedException ie) {
            // If the caller itself is interrupted, the command is stopped just as on a timeout.
            runThread.interrupt();
        }

        // Returned without joining again, so after interrupt() this may be read before run() has
        // finished.
        return runThread.exitValue();
    }

    /**
     * Sets the environment for the subprocess. If this method is not
     * called, the subprocess inherits this process's environment.
     *
     * @param environment this is passed to Runtime.exec(String[], String[]).
     */
    public void setEnvironment(String[] environment) {
        this.environment = environment;
    }

    /**
     * Sets the OutputStream for stderr.
     *
     * @param os this will receive a byte for byte copy of the stderr of
     *           the subprocess. This parameter can be null.
     */
    public void setStandardErrorStream(OutputStream os) {
        this.stdErrOutputStream = os;
    }

    /**
     * Set the writer for stderr.
     *
     * @param w this will receive a character for character copy of the stderr
     *          of the subprocess. This parameter can be null.
     */
    public void setStandardErrorWriter(Writer w) {
        this.stdErrWriter = w;
    }

    /**
     * Sets the input stream to feed to the subprocess.
     *
     * @param is an input stream to feed to the subprocess.
     */
    public void setStandardInputStream(InputStream is) {
        this.stdInInputStream = is;
    }

    /**
     * Set the OutputStream for stdout.
     *
     * @param os this will receive a byte for byte copy of the stdout
     *           of the subprocess. This parameter can be null.
     */
    public void setStandardOutputStream(OutputStream os) {
        this.stdOutOutputStream = os;
    }

    /**
     * Set the Writer for stdout.
     *
     * @param w this will receive a character for character copy of the stdout
     * of the subprocess. This parameter can be null.
     */
    public void setStandardOutputWriter(Writer w) {
        this.stdOutWriter = w;
    }

    /**
     * Sets the subprocess's working directory.
     * @param workingDirectory  sets the working directory the subprocess will
     *        execute from.
     */
    public void setWorkingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    /**
     * Returns true if the process was interrupted by a timeout.
     *
     * @return true if the process was interrupted because of a timeout.
     */
    public boolean timedOut() {
        return timedOut;
    }
}
