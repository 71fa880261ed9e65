/*
 * Runs DisplayInformation in a child JVM. With no DISPLAY, which Programs.run removes, it must
 * exit 0; with DISPLAY set to one that no server answers, it must exit 1 and warn.
 */
package com.hp.ov.installer.externaltools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.hp.ov.Programs;

public class DisplayInformationTest {

    private static final String MAIN = "com.hp.ov.installer.externaltools.DisplayInformation";

    @Test
    public void passesWithoutADisplayAndFailsWithOneNoServerAnswers() throws Exception {
        assertEquals(0, Programs.run(Map.of(), MAIN).exit);

        Programs.Result unreachable = Programs.run(Map.of("DISPLAY", ":87"), MAIN);
        assertEquals(1, unreachable.exit);
        assertTrue(unreachable.output, unreachable.output.contains(" (-) Display may not be properly configured"));
    }
}
