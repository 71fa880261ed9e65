/*
 * Timer task that prints a timeout notice and exits the JVM with status 1.
 */
package com.hp.ov.installer.externaltools;

import java.util.TimerTask;

class KillerTask extends TimerTask {

    public void run() {
        System.out.println(" (i) Timeout occured while checking the display. Exiting...");
        System.exit(1);
    }
}
