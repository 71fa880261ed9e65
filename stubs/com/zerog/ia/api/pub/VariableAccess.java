// Stand-in for the installer's API, which ships only inside the installer product.
package com.zerog.ia.api.pub;

/**
 * Stand-in for the installer's access to its variables.
 */
public interface VariableAccess {

    /**
     * Returns the value of an installer variable, or null when it is unset.
     */
    Object getVariable(String key);

    /**
     * Sets an installer variable and returns its value before.
     */
    Object setVariable(String key, Object value);

    /**
     * Replaces each $NAME$ in ruleText by the value of that variable.
     */
    String substitute(String ruleText);
}
