// Stand-in for the installer's API, which ships only inside the installer product.
package com.zerog.ia.api.pub;

/**
 * Stand-in for the exception by which a custom-code action reports a failure to the installer.
 */
public class InstallException extends Exception {
}
