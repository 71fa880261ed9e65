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
 *
 * Uninstalls the OV Apache by running its uninstall script.
 */

public class IAUninstallUnixOVApache extends CustomCodeAction  {
    /**
     * The name of this class
     */
    private static final String CLASS_NAME = "IAUninstallUnixOVApache";

    /**
     * The status message
     */
    private static final String INSTALL_MESSAGE = "IAUninstallUnixOVApache";

    private static final String UNINSTALL_MESSAGE = "IAUninstallUnixOVApache";

    /**
     * debug flag
     */
    public static boolean debug = false;

    /**
     * Prints only when debug is set; otherwise every diagnostic in this class is dropped.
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
        String userInstallDir;

        String temp;
        // debug is static, so once enabled it stays on for later calls in this JVM. Either
        // installer variable or the cc_debug property equal to TRUE, ignoring case, turns it on.
        if (debug ||
            ((temp = (String)ip.getVariable("CC_DEBUG")) != null &&
             temp.equalsIgnoreCase("TRUE")) ||
            ((temp = (String)ip.getVariable("lax.nl.env.CC_DEBUG")) != null &&
             temp.equalsIgnoreCase("TRUE")) ||
            ((temp = System.getProperty("cc_debug")) != null &&
             temp.equalsIgnoreCase("TRUE"))) {
            debug = true;
        }

        // Determine userInstallDir
        userInstallDir = ip.substitute("$USER_INSTALL_DIR$");
        debugMsg("userInstallDir is: " + userInstallDir);
        // Null is replaced so writeUTF always receives a string. The uninstaller treats an empty
        // value as unknown.
        if (userInstallDir == null) {
            userInstallDir = "";
        }

        // Write the info to the log for the uninstaller
        log = ip.getLogOutput();
        try {
            // The single value written here is the only one uninstall() reads back.
            log.writeUTF(userInstallDir);
        } catch (IOException ioe) {
            // A failed write is only logged, and the install step still succeeds.
            debugMsg(ioe.getLocalizedMessage());
        }
    }

    @Override
    public void uninstall(UninstallerProxy ip) throws InstallException {
        DataInput  log     =  null;
        String     userInstallDir  = null;

        String temp;
        // Only the system property is checked here, not the installer variables.
        if (debug ||
            ((temp = System.getProperty("cc_debug")) != null &&
             temp.equalsIgnoreCase("TRUE"))) {
            debug = true;
        }

        // Read the info written to the log during install
        log = ip.getLogInput();
        try {
            userInstallDir = log.readUTF();
        } catch (IOException ioe) {
            debugMsg(ioe.getLocalizedMessage());
        }

        // Only logged. The path below is still built from whatever was read.
        if (userInstallDir == null || userInstallDir.equals("")) {
            debugMsg("Error: Could not determine $USER_INSTALL_DIR$");
        }

        // A null directory gives null/install/uninstall.ovapache, and an empty one gives
        // /install/uninstall.ovapache.
        File application =
                new File(userInstallDir + "/install/uninstall.ovapache");
        // Existence is checked before canonicalizing. A missing script ends the uninstall quietly,
        // with no InstallException.
        if (!application.exists()) {
            debugMsg("Error: Can't locate uninstall.ovapache");
            return;
        }

        String canonicalPath = null;
        try {
            canonicalPath = application.getCanonicalPath();
        } catch (IOException ioe) {
            debugMsg(ioe.getLocalizedMessage());
            return;
        }

        // The canonical path is the program itself, run with no shell to split it.
        String[] command = { canonicalPath };
        debugMsg("Invoking " + canonicalPath + "...");

        RuntimeExecThread runThread = new RuntimeExecThread(command);
        StringWriter stdoutWriter = new StringWriter();
        StringWriter stderrWriter = new StringWriter();
        runThread.setStandardOutputWriter(stdoutWriter);
        runThread.setStandardErrorWriter(stderrWriter);
        // Waits at most 30000 ms. A command that timed out or could not start leaves the exit
        // value at -1.
        RuntimeExecThread.runInSeparateThread(runThread, 30000);

        int exitValue = runThread.getExitValue();
        // A nonzero exit is only logged, and the uninstall continues.
        if (exitValue != 0) {
            debugMsg("Exit value: " + exitValue);
            debugMsg("Standard output: " + stdoutWriter.toString());
            debugMsg("Standard error: " + stderrWriter.toString());
        }
    }
}
