// Stand-in for the installer's API, which ships only inside the installer product.
package com.zerog.ia.api.pub;

import java.io.DataOutput;

/**
 * Stand-in for the installer's access to the install log.
 */
public interface InstallerAccess {

    /**
     * Returns the log that the uninstaller hands back through UninstallerProxy.getLogInput().
     */
    DataOutput getLogOutput();
}
