// Stand-in for the installer's API, which ships only inside the installer product.
package com.zerog.ia.api.pub;

import java.io.DataInput;

/**
 * Stand-in for the object through which an action reaches the uninstaller.
 */
public class UninstallerProxy {
    private final DataInput logInput;

    /**
     * Creates a proxy that hands back the log written during the install.
     */
    public UninstallerProxy(DataInput logInput) {
        this.logInput = logInput;
    }

    /**
     * Returns what the action wrote to its log during the install.
     */
    public DataInput getLogInput() {
        return logInput;
    }
}
