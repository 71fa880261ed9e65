/*
 * At install time this custom installer action writes the user install directory into the
 * installer's log output; at uninstall time it reads that string back and runs
 * install/uninstall.ovtomcat under that directory. The two methods share nothing but that log
 * record, so the writeUTF in install and the readUTF in uninstall must stay in step. Every error
 * here, from a missing directory to a nonzero exit code, is only reported through debugMsg, which
 * prints nothing unless debug is set.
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
 * Invokes uninstall.ovtomcat to uninstall Tomcat.
 * <P>
 * In case of error, a debug message is printed to stderr when debugging
 * is enabled.  No error checking is done.
 * <P><B>Expected Parameters</B><BR>
 * $USER_INSTALL_DIR$ - APPDIR directory<BR>
 */
public class IAUninstallUnixOVTomcat extends CustomCodeAction {

    private final static String CLASS_NAME =
        "IAUninstallUnixOVTomcat";
    private final static String INSTALL_MESSAGE =
        CLASS_NAME;
    private final static String UNINSTALL_MESSAGE =
        CLASS_NAME;
    
    /**
     * Static, so once any call sets it to true it stays true for the rest of the JVM; nothing here
     * sets it back to false.
     */
    public static boolean debug = false;

    protected static void debugMsg(String s) {
        if (debug) {
            System.err.println(CLASS_NAME + "(D): " + s);
        }
    }

    public String getInstallStatusMessage() {
        return INSTALL_MESSAGE;
    }

    public String getUninstallStatusMessage() {
        return UNINSTALL_MESSAGE;
    }

    public void install(InstallerProxy ip) throws InstallException {

        String temp = null;
        // The || chain stops at the first match: debug turns on if it is already set, or if
        // CC_DEBUG, lax.nl.env.CC_DEBUG or the cc_debug system property equals "true" in any
        // letter case.
        if (debug
                || (((temp = (String)ip.getVariable("CC_DEBUG")) != null) && temp.equalsIgnoreCase("TRUE"))
                || (((temp = (String)ip.getVariable("lax.nl.env.CC_DEBUG")) != null) && temp.equalsIgnoreCase("TRUE"))
                || (((temp = System.getProperty("cc_debug")) != null) && temp.equalsIgnoreCase("TRUE"))) {

            debug = true;
        }

        String userInstallDir = ip.substitute("$USER_INSTALL_DIR$");
        debugMsg("userInstallDir is: " + userInstallDir);
        
        // An empty string is written in place of null, so uninstall always has a UTF record to
        // read back.
        if (userInstallDir == null) {
            userInstallDir = "";
        }
        
        // This record is what uninstall later reads with readUTF, so uninstall must read the same
        // values in the same order.
        DataOutput dataOutput = ip.getLogOutput();
        try {
            dataOutput.writeUTF(userInstallDir);
        } catch (IOException e) {
            debugMsg(e.getLocalizedMessage());
        }
    }

    public void uninstall(UninstallerProxy up) throws InstallException {

        String temp = null;
        // Only the cc_debug system property is checked here; the uninstaller proxy's variables are
        // not consulted.
        if (debug
                || (((temp = System.getProperty("cc_debug")) != null) && temp.equalsIgnoreCase("TRUE"))) {

            debug = true;
        }

        DataInput dataInput = up.getLogInput();
        String userInstallDir = null;
        try {
           // If the read fails, userInstallDir stays null.
           userInstallDir = dataInput.readUTF();
        } catch (IOException e) {
            debugMsg(e.getLocalizedMessage());
        }

        // This only logs and does not return, so the exists check below decides whether to go on.
        if ((userInstallDir == null) || userInstallDir.equals("")) {
            debugMsg("Error: Could not determine $USER_INSTALL_DIR$");
        }

        // For example, "/opt/app" gives "/opt/app/install/uninstall.ovtomcat".
        File uninstall = new File(userInstallDir + "/install/uninstall.ovtomcat");
        if (!uninstall.exists()) {
            debugMsg("Error: Can't locate uninstall.ovtomcat");
            return;
        }

        String uninstallerName = null;
        try {
            // The canonical path resolves "." and ".." segments and symbolic links, giving an
            // absolute program path.
            uninstallerName = uninstall.getCanonicalPath();
        } catch (IOException e) {
            debugMsg(e.getLocalizedMessage());
            return;
        }
        
        // The whole path is the program itself, run with no shell to split it.
        String[] cmdarray = {uninstallerName};

        // Use RuntimeExecThread for automatic timeout and to
        // ensure that we flush the input/error streams.
        // Otherwise it's possible that we can deadlock.
        debugMsg("Invoking " + uninstallerName + "...");
        RuntimeExecThread re = new RuntimeExecThread(cmdarray);
        StringWriter swo = new StringWriter();
        StringWriter swe = new StringWriter();
        re.setStandardOutputWriter(swo);
        re.setStandardErrorWriter(swe);
        // 30000 is the timeout passed for the uninstaller run; swo and swe collect its output.
        RuntimeExecThread.runInSeparateThread(re, 30000);
        int exitValue = re.getExitValue();
        // A nonzero exit is only logged, and uninstall still returns normally.
        if (exitValue != 0) {
            debugMsg("Exit value: " + exitValue);
            debugMsg("Standard output: " + swo.toString());
            debugMsg("Standard error: " + swe.toString());
        }
    }
}
