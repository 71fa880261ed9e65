// Stand-in for the installer's API, which ships only inside the installer product.
package com.zerog.ia.api.pub;

/**
 * Stand-in for the base of the custom-code actions that the installer creates and calls.
 */
public abstract class CustomCodeAction {

    /**
     * Called by the installer during the install.
     */
    public abstract void install(InstallerProxy ip) throws InstallException;

    /**
     * Called by the uninstaller.
     */
    public abstract void uninstall(UninstallerProxy up) throws InstallException;

    /**
     * Returns the message that the installer shows while install() runs.
     */
    public abstract String getInstallStatusMessage();

    /**
     * Returns the message that the uninstaller shows while uninstall() runs.
     */
    public abstract String getUninstallStatusMessage();
}
