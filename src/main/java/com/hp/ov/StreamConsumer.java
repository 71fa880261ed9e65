package com.hp.ov;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Used to consume and optionally redirect the output of a java.lang.Process
 * stream in a separate thread.
 * This class does NOT provide a timeout mechanism. You may look at
 * RuntimeExecThread for an example how to do this.
 * @see  RuntimeExecThread
 */
class StreamConsumer extends Thread {
    private InputStream inputStream;
    private OutputStream outputStream;
    private Writer writer;
    /**
     * Set by the first read or write failure in run(). Null otherwise.
     */
    private Exception exception;

    /**
     * Constructor. When started, this thread will consume the given
     * input stream until it is exhausted.
     * <BR>
     * Note: This constructor is identical to invoking:
     * <BR>
     * StreamConsumer(is, null, null)
     *
     * @param is The InputStream that will be consumed.
     */
    public StreamConsumer(InputStream is) {
        initializeStreamConsumer(is, null, null);
    }

    /**
     * Constructor. When started, this thread will read all bytes from the
     * given input stream and write them to the given output stream.
     * The bytes from the input stream are written to the <CODE>os</CODE> one
     * for one.
     * @param is The InputStream that will be read.
     * @param os The OutputStream that will receive byte for byte contents of
     *           <CODE>is</CODE>
     * @see StreamConsumer(is, os, w)
     */
    public StreamConsumer(InputStream is, OutputStream os) {
        initializeStreamConsumer(is, os, null);
    }

    /**
     * Constructor. When started, this thread will read all bytes from the
     * given input stream and write them to the given output stream or writer.
     * The bytes from the input stream are written to either <CODE>os</CODE> or
     * <CODE>w</CODE> one for one if either is non-null.
     * <B>IMPORTANT NOTE:</B> At least one of <CODE>os</CODE> and
     * <CODE>w</CODE> must be null. If you do not follow this rule and pass
     * both non-null parameters an IllegalArgumentException is thrown.
     *
     * @param is The InputStream that will be consumed
     * @param os The OutputStream that will receive a byte for byte copy.
     *           This can be null in which case it is ignored.
     * @param w  The Writer that will receive a character for character copy.
     *           This can be null in which case it is ignored.
     * @throws IllegalArgumentException if both os and w are non-null
     */
    public StreamConsumer(InputStream is, OutputStream os, Writer w) {
        initializeStreamConsumer(is, os, w);
        // Only this three-argument form checks. The other constructors always pass null for one of
        // the two targets.
        if (os != null && w != null) {
            throw new IllegalArgumentException(
                    "outputStream and writer are both non-null");
        }
    }

    /**
     * Constructor. When started, this thread will consume the given
     * input stream and send the data to the specified writer.
     * <BR>
     * Note: This constructor is identical to invoking:
     * <BR>
     * StreamConsumer(is, null, w)
     *
     * @param is The InputStream to be consumed.
     * @param w The Writer that will receive a character for character copy.
     * This can be null in which case it is ignored.
     * @see StreamConsumer(is, null, w)
     */
    public StreamConsumer(InputStream is, Writer w) {
        initializeStreamConsumer(is, null, w);
    }

    /**
     * Returns the exception that was thrown during the <CODE>run</CODE> method
     * of this thread.
     *
     * @return an exception if one was thrown or null of one was not thrown.
     */
    public Exception getException() {
        return this.exception;
    }

    //************************************************************************
    // PRIVATE METHODS
    //************************************************************************
    private void initializeStreamConsumer(InputStream is, OutputStream os,
                                          Writer w) {
        this.inputStream  = is;
        this.outputStream = os;
        this.writer       = w;
        this.exception    = null;
    }

    /**
     * Used to consume and redirect the output of a java.lang.Process stream.
     *
     * @see java.lang.Process.getErrorStream
     * @see java.lang.Process.getInputStream
     */
    @Override
    public void run() {
        try {
            // read() returns -1 at end of stream. Every branch loops until then, so the source
            // pipe is drained even when nothing is kept.
            int b = -1;
            // The byte stream takes precedence; the writer is used only when no stream was set.
            if (this.outputStream != null) {
              while((b=inputStream.read()) >=0) {
                // Copies one byte per call. Nothing is flushed or closed here, so the target stays
                // open for its owner.
                this.outputStream.write(b);
              }
              return;
            }

            if(this.writer != null) {
              while((b=inputStream.read()) >=0) {
                // write(int) turns each byte into the char with the same code, with no charset
                // decoding. For example, byte 0x41 becomes 'A'.
                this.writer.write(b);
              }
              return;
            }

            while(inputStream.read() >=0);

        } catch (Exception e) {
            // A failure stops copying, and the remaining input is left unread.
            this.exception = e;
        }
    }
}
