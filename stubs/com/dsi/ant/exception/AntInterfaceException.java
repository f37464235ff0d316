// Stand-in for the ANT radio API (com.dsi.ant): the ANT radio is a device, which cannot be had here.
package com.dsi.ant.exception;

/**
 * Raised by the radio calls of {@link com.dsi.ant.AntInterface}. The stand-in never raises it;
 * it exists so that the app's catch blocks compile.
 */
public class AntInterfaceException extends Exception {
}
