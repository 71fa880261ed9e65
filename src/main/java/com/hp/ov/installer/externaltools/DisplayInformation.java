package com.hp.ov.installer.externaltools;

import java.awt.GraphicsEnvironment;
import java.util.Timer;

/**
 * Exits with status 0 when the display can be reached, and with status 1 if an Error is thrown or
 * the check takes longer than TIMEOUT seconds.
 */
public class DisplayInformation {

	// how long should we wait to see if the GraphicsEnvironment check is going to hang ?
	// assumption : not more than 60 seconds
	private static int TIMEOUT = 60;

    public static void main(String[] args) {
        try {
            System.out.println(" (i) Checking display ...");
            // exits the VM if the display check hangs
            Timer killerTimer = new Timer();
            // TIMEOUT is in seconds and schedule takes milliseconds, so 60 becomes 60000.
            killerTimer.schedule(new KillerTask(), TIMEOUT * 1000);
            GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsEnvironment.isHeadless();
        } catch (Error e) {
            System.out.println(" (-) Display may not be properly configured");
            System.exit(1);
        }
        // This exit is needed even on success, because the Timer's thread is not a daemon and
        // would keep the VM alive until KillerTask exits with status 1.
        System.exit(0);
    }
}
