// Stand-in for the installer's API, which ships only inside the installer product. Nothing here
// calls through this type, so it has no methods.
package com.zerog.ia.api.pub;

/**
 * Stand-in for the installer's I18NAccess.
 */
public interface I18NAccess {
}
