/*
 * Checks a Unix user and group by running the groups command for the user and searching its output
 * for the group. The result goes into the variable named by $VERIFYUSERGROUP_IAVAR$, or
 * VERIFYUSERGROUP_STATUS. The variable holds "valid", an "Error: ..." message for an empty name or
 * a nonzero exit, or a "Warning: ..." message when the group is not listed. main runs install
 * outside an installer through IAStub and StubInstallerProxy, which pass the two command-line
 * arguments in as user and group and turn debug output on.
 */
package com.hp.ov.ia;

import com.hp.ov.RuntimeExecThread;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.I18NAccess;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerAccess;
import com.zerog.ia.api.pub.InstallerControl;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.ResourceAccess;
import com.zerog.ia.api.pub.UninstallerProxy;
import com.zerog.ia.api.pub.VariableAccess;

import java.io.DataOutput;
import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.util.Locale;

/**
 * Checks the $VERIFY_USER$ and $VERIFY_GROUP$ variables for validity and
 * places the result in the variable named by $VERIFYUSERGROUP_IAVAR$, or
 * defaults to "VERIFYUSERGROUP_STATUS".
 */
public class IAVerifyUnixUserGroup extends CustomCodeAction {
    
    private final static String CLASS_NAME =
        IAVerifyUnixUserGroup.class.getName().substring(IAVerifyUnixUserGroup.class.getName().lastIndexOf(".") + 1);
    private final static String INSTALL_MESSAGE =
        "Verifying user/group...";
    private final static String UNINSTALL_MESSAGE =
        "";

    /**
     * Static, so once set to true it stays true for every later call in the same JVM.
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
        if (debug
                || (((temp = (String)ip.getVariable("CC_DEBUG")) != null) && temp.equalsIgnoreCase("TRUE"))
                || (((temp = (String)ip.getVariable("lax.nl.env.CC_DEBUG")) != null) && temp.equalsIgnoreCase("TRUE"))
                || (((temp = System.getProperty("cc_debug")) != null) && temp.equalsIgnoreCase("TRUE"))) {

            debug = true;
        }

        String variableName = ip.substitute("$VERIFYUSERGROUP_IAVAR$");
        if (variableName == null || variableName.equals("")) {
            variableName = "VERIFYUSERGROUP_STATUS";
        }

        String status = "valid";
        // "valid" is written first so the variable always has a value; each exit path below
        // overwrites it.
        ip.setVariable(variableName, status);

        String user = ip.substitute((String)ip.getVariable("$VERIFY_USER$"));
        String group = ip.substitute((String)ip.getVariable("$VERIFY_GROUP$"));

        if (user == null || user.equals("")) {
            // A null user yields "Error: Invalid user name: null", because string concatenation
            // turns null into "null".
            status = "Error: Invalid user name: " + user;
            ip.setVariable(variableName, status);
            return;
        }

        if (group == null || group.equals("")) {
            status = "Error: Invalid group name: " + group;
            ip.setVariable(variableName, status);
            return;
        }

        // The user is passed as its own argument with no shell, so spaces or shell characters in
        // the name are not interpreted.
        String[] cmdarray = {"groups",
                             user};

        // Use RuntimeExecThread for automatic timeout and to
        // ensure that we flush the input/error streams.
        // Otherwise it's possible that we can deadlock.
        debugMsg("Invoking " + cmdarray[0] + " " + cmdarray[1] + "...");
        RuntimeExecThread re = new RuntimeExecThread(cmdarray);
        StringWriter swo = new StringWriter();
        StringWriter swe = new StringWriter();
        re.setStandardOutputWriter(swo);
        re.setStandardErrorWriter(swe);
        // 10000 is the timeout handed to the groups run; its output lands in swo and swe.
        RuntimeExecThread.runInSeparateThread(re, 10000);
        int exitValue = re.getExitValue();
        debugMsg("Exit value: " + exitValue);
        debugMsg("Standard output:\n" + swo.toString());
        debugMsg("Standard error:\n" + swe.toString());
        // A nonzero exit from groups is read as an unknown user. The group must be one of the
        // words after the "user :" that some systems print first. For example, group "adm" is not
        // found in output that lists only "admin". A missing group only produces a warning, not an
        // error.
        String groups = swo.toString();
        // For example, "alice : staff adm wheel\n" becomes " staff adm wheel ". With no colon,
        // indexOf returns -1, and -1 + 1 = 0 keeps the whole output.
        groups = " " + groups.substring(groups.indexOf(':') + 1).trim().replaceAll("\\s+", " ") + " ";
        // The exit-code error takes precedence; the group is only checked when groups exited with
        // 0.
        if (exitValue != 0) {
            status = "Error: Invalid user name: " + user;
        } else if ((group != null) && (!group.equals("")) && (groups.indexOf(" " + group + " ") < 0)) {
            status = "Warning: Cannot validate group (" + user + " is not a member of group " + group + ").  Please be sure that \"" + group + "\" is the desired group name.";
        }

        debugMsg("Setting " + variableName + " to " + status);
        // Overwrites the early "valid" with the final outcome.
        ip.setVariable(variableName, status);
    }

    public void uninstall(UninstallerProxy up) throws InstallException {
        // Don't care what happens on uninstall
    }

    public static void main(String args[]) {
        // Exactly two arguments, user then group, are required; otherwise it prints usage and
        // exits with code 1.
        if (args.length != 2) {
            System.err.println("Usage: IAVerifyUnixUserGroup <user> <group>");
            System.exit(1);
        }

        IAVerifyUnixUserGroup code = new IAVerifyUnixUserGroup();

        IAStub iaStub = new IAStub();
        StubInstallerProxy ip = new StubInstallerProxy(iaStub, args[0], args[1]);

        try {
            code.install(ip);
        } catch (InstallException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implements all five access interfaces so that one object can fill every constructor slot of
     * InstallerProxy. Its methods return null, except for three: getVariable, substitute, which
     * returns the text unchanged, and abortInstallation, which exits the JVM.
     */
    private static class IAStub implements ResourceAccess, VariableAccess, I18NAccess, InstallerAccess, InstallerControl {
        IAStub() {
            super();
        }
        public void abortInstallation(int exitCode) { System.exit(exitCode); }
        public DataOutput getLogOutput() { return null; }
        public URL getResource(String componentID) { return null; }
        public File getTempDirectory() { return null; }
        public String getValue(String key) { return null; }
        public String getValue(String key, Locale locale) { return null; }
        /**
         * Matches both "CC_DEBUG" and "lax.nl.env.CC_DEBUG", since each contains CC_DEBUG.
         */
        public Object getVariable(String key) { if (key.indexOf("CC_DEBUG") >= 0) { return "TRUE"; } else { return null; } }
        public File saveURLContentToFile(URL resource) { return null; }
        /**
         * Values are discarded, so from main the result is visible only through the debug line
         * printed before setVariable.
         */
        public Object setVariable(String key, Object value) { return null; }
        public String substitute(String ruleText) { return ruleText; }
    }

    /**
     * Serves the command-line user and group for the two verify keys and sends every other key to
     * the IAStub-backed parent.
     */
    private static class StubInstallerProxy extends InstallerProxy {
        private String user;
        private String group;

        public StubInstallerProxy(IAStub iaStub, String user, String group) {
            super(iaStub, iaStub, iaStub, iaStub, iaStub);
            this.user = user;
            this.group = group;
        }

        public Object getVariable(String key) {
            if (key.equals("$VERIFY_USER$")) {
                return this.user;
            } else if (key.equals("$VERIFY_GROUP$")) {
                return this.group;
            } else {
                return super.getVariable(key);
            }
        }

        public String substitute(String ruleText) {
            if (ruleText.equals("$VERIFYUSERGROUP_IAVAR$")) {
                // Returning null makes install fall back to the VERIFYUSERGROUP_STATUS variable
                // name.
                return null;
            } else {
                return super.substitute(ruleText);
            }
        }
    }
}
