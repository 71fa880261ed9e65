// Stand-in for the installer's API, which ships only inside the installer product.
package com.zerog.ia.api.pub;

import java.io.DataOutput;

/**
 * Stand-in for the object through which an action reaches the installer during the install. Each
 * call is handed on to the access object that serves it.
 */
public class InstallerProxy {
    private final VariableAccess variableAccess;
    private final InstallerAccess installerAccess;

    /**
     * Creates a proxy over the installer's access objects.
     */
    public InstallerProxy(ResourceAccess resourceAccess, VariableAccess variableAccess,
                          I18NAccess i18nAccess, InstallerAccess installerAccess,
                          InstallerControl installerControl) {
        this.variableAccess = variableAccess;
        this.installerAccess = installerAccess;
    }

    /**
     * Returns the value of an installer variable, or null when it is unset.
     */
    public Object getVariable(String key) {
        return variableAccess.getVariable(key);
    }

    /**
     * Sets an installer variable and returns its value before.
     */
    public Object setVariable(String key, Object value) {
        return variableAccess.setVariable(key, value);
    }

    /**
     * Replaces each $NAME$ in ruleText by the value of that variable.
     */
    public String substitute(String ruleText) {
        return variableAccess.substitute(ruleText);
    }

    /**
     * Returns the log that the uninstaller hands back.
     */
    public DataOutput getLogOutput() {
        return installerAccess.getLogOutput();
    }
}
