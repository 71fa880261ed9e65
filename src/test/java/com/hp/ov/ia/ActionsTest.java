/*
 * Runs the custom-code actions of com.hp.ov.ia through iahost.RunCustomCode in a child JVM and
 * checks the installer variables printed after an install, or what an uninstall did. An install
 * and the uninstall after it share one log file, since the uninstall receives nothing but that
 * log. IAVerifyUnixUserGroup is also run as a main program, and shell scripts that append their
 * arguments to a file record which programs an uninstall calls.
 */
package com.hp.ov.ia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.hp.ov.Programs;

public class ActionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs a command of this machine and gives back its output, trimmed.
     */
    private static String commandOutput(String... command) throws Exception {
        Process process = new ProcessBuilder(command).start();
        // Only standard output is read; trim drops the trailing newline so the value fits a
        // NAME=VALUE argument.
        return new String(process.getInputStream().readAllBytes()).trim();
    }

    /**
     * Runs an action's install or uninstall through iahost.RunCustomCode, with the log in tmp.
     */
    private Programs.Result runAction(String step, String action, String... variables) throws Exception {
        // The log is named after the action in the temporary root, so an install and an uninstall
        // of one action in a test use the same file.
        List<String> args = new ArrayList<>(Arrays.asList("-Dcc_debug=true", "iahost.RunCustomCode",
                step, "com.hp.ov.ia." + action, new File(tmp.getRoot(), action + ".log").getPath()));
        args.addAll(Arrays.asList(variables));
        Programs.Result result = Programs.run(Map.of(), args.toArray(new String[0]));
        // RunCustomCode exits with 1 when the action throws InstallException, so an action failure
        // stops the test here with the output as the message.
        assertEquals(result.output, 0, result.exit);
        return result;
    }

    /**
     * Writes an executable script that appends its arguments to the file record.
     */
    private static void recordingScript(File script, File record) throws Exception {
        // The single quotes keep a record path with spaces as one word; each run of the script
        // appends one line.
        Files.writeString(script.toPath(), "#!/bin/sh\necho \"$@\" >> '" + record + "'\n");
        assertTrue(script.setExecutable(true));
    }

    @Test
    public void userGroupHarnessReportsValidOrAnUnknownUser() throws Exception {
        Programs.Result valid = Programs.run(Map.of(), "com.hp.ov.ia.IAVerifyUnixUserGroup",
                commandOutput("id", "-un"), commandOutput("id", "-gn"));
        assertTrue(valid.output, valid.output.contains("Setting VERIFYUSERGROUP_STATUS to valid"));

        Programs.Result unknown = Programs.run(Map.of(), "com.hp.ov.ia.IAVerifyUnixUserGroup",
                "no_such_user_here", "nogroup");
        assertTrue(unknown.output, unknown.output.contains("Error: Invalid user name: no_such_user_here"));
    }

    @Test(timeout = 60000)
    public void verifyPortSetsItsStatusVariable() throws Exception {
        String free = String.valueOf(Programs.freePort());
        // Every variable is printed on its own line after an install, so the newlines on both
        // sides make this match the whole status line.
        assertTrue(runAction("install", "IAVerifyPort", "VERIFYPORT_HOST=127.0.0.1", "VERIFYPORT_PORT=" + free)
                .output.contains("\nVERIFYPORT_STATUS=valid\n"));
        // Port 0 and the non-number abc below are both expected to be invalid.
        assertTrue(runAction("install", "IAVerifyPort", "VERIFYPORT_HOST=127.0.0.1", "VERIFYPORT_PORT=0")
                .output.contains("\nVERIFYPORT_STATUS=invalid\n"));
        assertTrue(runAction("install", "IAVerifyPort", "VERIFYPORT_HOST=127.0.0.1", "VERIFYPORT_PORT=abc")
                .output.contains("\nVERIFYPORT_STATUS=invalid\n"));

        String http = String.valueOf(Programs.serveOnce("TestServer/1.0"));
        assertTrue(runAction("install", "IAVerifyPort", "VERIFYPORT_HOST=127.0.0.1", "VERIFYPORT_PORT=" + http)
                .output.contains("\nVERIFYPORT_STATUS=in use by TestServer/1.0\n"));
        // serveOnce answers one connection, hence a second server; with VERIFYPORT_TYPE=TCP only a
        // bare "in use" is expected, without the server name.
        String tcp = String.valueOf(Programs.serveOnce("TestServer/1.0"));
        assertTrue(runAction("install", "IAVerifyPort", "VERIFYPORT_HOST=127.0.0.1", "VERIFYPORT_PORT=" + tcp,
                "VERIFYPORT_TYPE=TCP").output.contains("\nVERIFYPORT_STATUS=in use\n"));
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertTrue(runAction("install", "IAVerifyPort", "VERIFYPORT_HOST=127.0.0.1",
                    "VERIFYPORT_PORT=" + silent.getLocalPort()).output.contains("\nVERIFYPORT_STATUS=in use\n"));
        }

        // VERIFYPORT_IAVAR names the variable that gets the status, and VERIFYPORT_STATUS must
        // then stay unset.
        String named = runAction("install", "IAVerifyPort", "VERIFYPORT_HOST=127.0.0.1",
                "VERIFYPORT_PORT=" + free, "VERIFYPORT_IAVAR=MYVAR").output;
        assertTrue(named, named.contains("\nMYVAR=valid\n"));
        assertFalse(named, named.contains("VERIFYPORT_STATUS"));
    }

    @Test
    public void verifyUnixUserGroupSetsItsStatusVariable() throws Exception {
        String user = "VERIFY_USER=" + commandOutput("id", "-un");
        assertTrue(runAction("install", "IAVerifyUnixUserGroup", user, "VERIFY_GROUP=" + commandOutput("id", "-gn"))
                .output.contains("\nVERIFYUSERGROUP_STATUS=valid\n"));

        // With VERIFY_USER unset the status names an empty user, and no "Invoking" line may
        // appear.
        String noUser = runAction("install", "IAVerifyUnixUserGroup", "VERIFY_GROUP=users").output;
        assertTrue(noUser, noUser.contains("\nVERIFYUSERGROUP_STATUS=Error: Invalid user name: "));
        assertFalse(noUser, noUser.contains("Invoking"));
        // split with limit 2 turns VERIFY_GROUP= into an empty string rather than an unset
        // variable, and that value is rejected too.
        String noGroup = runAction("install", "IAVerifyUnixUserGroup", user, "VERIFY_GROUP=").output;
        assertTrue(noGroup, noGroup.contains("\nVERIFYUSERGROUP_STATUS=Error: Invalid group name: "));
        assertFalse(noGroup, noGroup.contains("Invoking"));

        assertTrue(runAction("install", "IAVerifyUnixUserGroup", user, "VERIFY_GROUP=no_such_group_here")
                .output.contains("\nVERIFYUSERGROUP_STATUS=Warning: Cannot validate group"));
    }

    /**
     * Installs the action with USER_INSTALL_DIR set to a folder with a space in its name, then
     * uninstalls it without and with the script in that folder's install/.
     */
    private void uninstallRunsTheScript(String action, String script) throws Exception {
        // newFolder fails on a name that already exists, so this helper runs once per test; the
        // space in the name must survive into the uninstall.
        File installDir = tmp.newFolder("my app");
        File mark = new File(installDir, "mark");
        runAction("install", action, "USER_INSTALL_DIR=" + installDir);

        // The uninstall gets no variables, so the folder can reach it only through the install's
        // log; with no script present it must neither fail nor create the mark.
        String absent = runAction("uninstall", action).output;
        assertFalse(absent, absent.contains("Exception"));
        assertFalse(mark.exists());

        assertTrue(new File(installDir, "install").mkdir());
        recordingScript(new File(installDir, "install/" + script), mark);
        // The log is only read by an uninstall, so this second uninstall reads the same log the
        // install wrote.
        runAction("uninstall", action);
        assertTrue(mark.exists());
    }

    @Test
    public void uninstallUnixOVApacheRunsItsScript() throws Exception {
        uninstallRunsTheScript("IAUninstallUnixOVApache", "uninstall.ovapache");
    }

    @Test
    public void uninstallUnixOVTomcatRunsItsScript() throws Exception {
        uninstallRunsTheScript("IAUninstallUnixOVTomcat", "uninstall.ovtomcat");
    }

    /**
     * Installs the action with HOME-VARIABLE (and the other variables) set, uninstalls it, and
     * gives back the arguments that HOME\bin\PROGRAM was called with.
     */
    private String serviceCalls(String action, String homeVariable, String program, String... variables)
            throws Exception {
        File home = new File(tmp.newFolder(), "home");
        File calls = new File(home.getParentFile(), "calls");
        // The action is expected to call HOME\bin\PROGRAM with backslashes, which on a Unix file
        // system name a single file in home's parent, so home itself is never created. For
        // example, home /t/x/home gives the file home\bin\apache.exe in /t/x.
        recordingScript(new File(home + "\\bin\\" + program), calls);
        List<String> installVariables = new ArrayList<>(Arrays.asList(variables));
        installVariables.add(homeVariable + "=" + home);
        runAction("install", action, installVariables.toArray(new String[0]));
        runAction("uninstall", action);
        // Each call appends a line, so the text lists the calls in order; with no call the file is
        // missing and reading it throws.
        return Files.readString(calls.toPath());
    }

    @Test
    public void uninstallApacheServiceStopsAndUninstallsTheService() throws Exception {
        assertEquals("-k stop -n web\n-k uninstall -n web\n", serviceCalls("IAUninstallApacheService",
                "APACHE_HOME", "apache.exe", "APACHE_SERVICE_NAME=web"));
        // Without APACHE_SERVICE_NAME the expected service name is apache2.
        assertEquals("-k stop -n apache2\n-k uninstall -n apache2\n",
                serviceCalls("IAUninstallApacheService", "APACHE_HOME", "apache.exe"));
    }

    @Test
    public void uninstallTomcatServiceUninstallsTheService() throws Exception {
        assertEquals("-uninstall web\n", serviceCalls("IAUninstallTomcatService",
                "TOMCAT_HOME", "tomcat.exe", "TOMCAT_SERVICE_NAME=web"));
        // Without TOMCAT_SERVICE_NAME the expected name is tomcat.
        assertEquals("-uninstall tomcat\n",
                serviceCalls("IAUninstallTomcatService", "TOMCAT_HOME", "tomcat.exe"));
    }
}
