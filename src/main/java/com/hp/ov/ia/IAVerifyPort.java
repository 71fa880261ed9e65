/*
 * Checks whether a TCP port on a host is already taken and writes the answer into an installer
 * variable. Host, port and type come from installer variables; the type defaults to HTTP, and the
 * result variable defaults to VERIFYPORT_STATUS. The port is parsed and range-checked, then a
 * connection is tried with a 5000 ms timeout. The result is "valid" when the port is well formed
 * and no socket is returned, "invalid" for a bad port, or "in use", extended with " by " and
 * server info for an HTTP port that answers. Uninstall does nothing.
 */
package com.hp.ov.ia;

import com.hp.ov.SocketOpener;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.IOException;
import java.net.Socket;

public class IAVerifyPort extends CustomCodeAction {
    
    private final static String CLASS_NAME =
        IAVerifyPort.class.getName().substring(IAVerifyPort.class.getName().lastIndexOf(".") + 1);
    private final static String INSTALL_MESSAGE =
        "Verifying port...";
    private final static String UNINSTALL_MESSAGE =
        "";

    /**
     * Static, so once set to true it stays true for later calls in the same JVM.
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

        String host = ip.substitute((String)ip.getVariable("$VERIFYPORT_HOST$"));

        String portStr = ip.substitute((String)ip.getVariable("$VERIFYPORT_PORT$"));

        String type = ip.substitute((String)ip.getVariable("$VERIFYPORT_TYPE$"));
        if (type == null || type.equals("")) {
            type = "HTTP";
        }

        String variableName = ip.substitute("$VERIFYPORT_IAVAR$");
        if (variableName == null || variableName.equals("")) {
            variableName = "VERIFYPORT_STATUS";
        }

        String status = "valid";
        // Writing "valid" now gives the variable a value before the check runs; the final result
        // overwrites it below.
        ip.setVariable(variableName, status);

        int port = 0;
        try {
            // Integer.parseInt throws NumberFormatException on null or non-numeric text, so both
            // "abc" and a missing port end up as "invalid".
            port = Integer.parseInt(portStr);
            // Only 1 to 65535 passes; for example "0" and "70000" both become "invalid".
            if ((port <= 0) || (port > 65535)) {
                status = "invalid";
            }
        } catch (NumberFormatException e) {
            status = "invalid";
        }

        if (status.equals("valid")) {
            // Only reached for a valid port; a non-null socket means something accepted the
            // connection, so the port is taken.
            Socket socket = SocketOpener.openSocket(host, port, 5000);
            if (socket != null) {
                status = "in use";

                if (type.equalsIgnoreCase("HTTP")) {
                    // Each read waits at most 5000 ms, so a server that keeps the connection open
                    // does not hang the install.
                    String serverInfo = SocketOpener.getServerInfo(socket, 5000);
                    if (serverInfo != null) {
                        // For example, server info "X" gives the status "in use by X".
                        status += " by " + serverInfo;
                    }
                }
                try {
                    // A failed close is only logged and does not change the status.
                    socket.close();
                } catch (IOException e) {
                    debugMsg(e.getLocalizedMessage());
                }
            }
        }
        ip.setVariable(variableName, status);
    }

    public void uninstall(UninstallerProxy up) throws InstallException {
        // Don't care what happens on uninstall
    }
}
