package com.hp.ov.ia;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.hp.ov.Programs;

public class ActionsTest {

    /**
     * Runs a command of this machine and gives back its first line of output.
     */
    private static String firstLine(String... command) throws Exception {
        Process process = new ProcessBuilder(command).start();
        return new String(process.getInputStream().readAllBytes()).trim();
    }

    @Test
    public void userGroupHarnessReportsValidOrAnUnknownUser() throws Exception {
        Programs.Result valid = Programs.run(Map.of(), "com.hp.ov.ia.IAVerifyUnixUserGroup",
                firstLine("id", "-un"), firstLine("id", "-gn"));
        assertTrue(valid.output, valid.output.contains("Setting VERIFYUSERGROUP_STATUS to valid"));

        Programs.Result unknown = Programs.run(Map.of(), "com.hp.ov.ia.IAVerifyUnixUserGroup",
                "no_such_user_here", "nogroup");
        assertTrue(unknown.output, unknown.output.contains("Error: Invalid user name: no_such_user_here"));
    }
}
