/*
 * Install records the Apache home directory, with installer variables substituted, and the Apache
 * service name in the installer log. Uninstall reads both values back in the same order and uses
 * "apache2" when no name was recorded. It then runs bin\apache.exe under that home twice, first
 * with -k stop and then with -k uninstall. Each run has a 30000 ms limit, and its stdout and
 * stderr are captured in memory. Failures are only reported through debug messages, and nothing is
 * thrown to the installer.
 */
package com.hp.ov.ia;

import com.hp.ov.RuntimeExecThread;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

/**
 * Uninstalls the Apache service
 *
 */
public class IAUninstallApacheService extends CustomCodeAction {
    /**
     * The name of this class
     */
    private static final String CLASS_NAME = "IAUninstallApacheService";

    /**
     * The status message
     */
    private static final String INSTALL_MESSAGE = "";

    private static final String UNINSTALL_MESSAGE = "";

    /**
     * debug flag
     */
    public static boolean debug = false;

    /**
     * Prints only while the static debug flag is set. The flag is static and only ever set to
     * true, so once one call turns it on, every later message from this class in the same JVM is
     * printed.
     */
    protected static void debugMsg(String msg) {
        if (debug) {
            System.err.println(CLASS_NAME + "(D): " + msg);
        }
    }

    /**
     * Gets the installation progress message
     * @return The progress message
     */
    @Override
    public String getInstallStatusMessage() {
        return INSTALL_MESSAGE;
    }
    @Override
    public String getUninstallStatusMessage() {
        return UNINSTALL_MESSAGE;
    }

    /**
     * This method is invoked as soon as we enter this CustomCodeAction.
     * @param ip The object that gives you programmatic access to all actions
     * in the entire Install.
     */
    @Override
    public void install(InstallerProxy ip) throws InstallException {
        DataOutput log = null;
        String apacheHome;
        String apacheServiceName;

        String temp;
        // Debugging is turned on by the installer variable CC_DEBUG, the variable
        // lax.nl.env.CC_DEBUG or the system property cc_debug, each compared case-insensitively
        // with TRUE. The assignments inside the tests let one temp serve all three checks.
        if (debug ||
            ((temp = (String)ip.getVariable("CC_DEBUG")) != null &&
             temp.equalsIgnoreCase("TRUE")) ||
            ((temp = (String)ip.getVariable("lax.nl.env.CC_DEBUG")) != null &&
             temp.equalsIgnoreCase("TRUE")) ||
            ((temp = System.getProperty("cc_debug")) != null &&
             temp.equalsIgnoreCase("TRUE"))) {
            debug = true;
        }

        // Determine apacheHome
        apacheHome = ip.substitute((String)ip.getVariable("$APACHE_HOME$"));
        // This is logged before the null check, so a missing variable shows as null in the debug
        // output and is then stored as an empty string.
        debugMsg("apacheHome is: " + apacheHome);
        if (apacheHome == null) {
            apacheHome = "";
        }

        // Determine apacheServiceName
        apacheServiceName = (String)ip.getVariable("$APACHE_SERVICE_NAME$");
        debugMsg("apacheServiceName is: " + apacheServiceName);
        if (apacheServiceName == null) {
            apacheServiceName = "";
        }

        // Write the info to the log for the uninstaller
        log = ip.getLogOutput();
        // The home is written before the service name, and uninstall reads them in that same
        // order. Changing the order on one side only would swap the two values.
        try {
            log.writeUTF(apacheHome);
            log.writeUTF(apacheServiceName);
        } catch (IOException ioe) {
            debugMsg(ioe.getLocalizedMessage());
        }
    }

    @Override
    public void uninstall(UninstallerProxy ip) throws InstallException {
        DataInput log = null;
        String apacheHome = null;
        String apacheServiceName = null;

        String temp;
        // On this path only the cc_debug system property can turn on debugging.
        if (debug ||
            ((temp = System.getProperty("cc_debug")) != null &&
             temp.equalsIgnoreCase("TRUE"))) {
            debug = true;
        }

        // Read the info written to the log during install
        log = ip.getLogInput();
        // If the first read fails, both values stay null. If only the second read fails, the home
        // is kept and the service name falls back to the default below.
        try {
            apacheHome = log.readUTF();
            apacheServiceName = log.readUTF();
        } catch (IOException ioe) {
            debugMsg(ioe.getLocalizedMessage());
        }

        // An empty home is only logged. The later check that bin\apache.exe exists is what ends
        // the uninstall.
        if (apacheHome == null || apacheHome.equals("")) {
            debugMsg("Error: Could not determine apacheHome");
        }

        if (apacheServiceName == null || apacheServiceName.equals("")) {
            apacheServiceName = "apache2";
        }

        // Construct the commands
        File application =
                new File(apacheHome + "\\bin\\apache.exe");
        String canonicalPath = null;
        // If the path cannot be resolved, the action ends before any command runs. Otherwise the
        // resolved path becomes the program that is executed.
        try {
            canonicalPath = application.getCanonicalPath();
        } catch (IOException ioe) {
            debugMsg(ioe.getLocalizedMessage());
            return;
        }

        if (!application.exists()) {
            debugMsg("Error: Can't locate " + canonicalPath);
            return;
        }

        // Stop the Apache service
        String[] stopCommand = {
                canonicalPath,
                "-k", "stop", "-n", apacheServiceName };
        debugMsg("Stopping Apache service...");

        // Output goes to StringWriters so it can be shown in debug messages if the command fails.
        // runInSeparateThread waits at most 30000 ms and then interrupts the command.
        RuntimeExecThread runThread = new RuntimeExecThread(stopCommand);
        StringWriter stdoutWriter = new StringWriter();
        StringWriter stderrWriter = new StringWriter();
        runThread.setStandardOutputWriter(stdoutWriter);
        runThread.setStandardErrorWriter(stderrWriter);
        RuntimeExecThread.runInSeparateThread(runThread, 30000);

        // A nonzero value is only logged, so a failed stop does not prevent the uninstall attempt.
        // The value is -1 when exec threw, and can still be -1 when the 30000 ms wait ran out.
        int exitValue = runThread.getExitValue();
        if (exitValue != 0) {
            debugMsg("Failed to stop Apache service:");
            debugMsg("Exit value: " + exitValue);
            debugMsg("Standard output: " + stdoutWriter.toString());
            debugMsg("Standard error: " + stderrWriter.toString());
        }

        // Uninstall the Apache service
        String[] uninstallCommand = {
                canonicalPath,
                "-k", "uninstall", "-n", apacheServiceName };
        debugMsg("Uninstalling Apache service...");

        // New writers keep the uninstall output apart from the stop output.
        runThread = new RuntimeExecThread(uninstallCommand);
        stdoutWriter = new StringWriter();
        stderrWriter = new StringWriter();
        runThread.setStandardOutputWriter(stdoutWriter);
        runThread.setStandardErrorWriter(stderrWriter);
        RuntimeExecThread.runInSeparateThread(runThread, 30000);

        exitValue = runThread.getExitValue();
        if (exitValue != 0) {
            debugMsg("Failed to uninstall Apache service:");
            debugMsg("Exit value: " + exitValue);
            debugMsg("Standard output: " + stdoutWriter.toString());
            debugMsg("Standard error: " + stderrWriter.toString());
        }
    }
}
