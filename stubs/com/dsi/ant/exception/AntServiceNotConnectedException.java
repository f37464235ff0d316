// Stand-in for the ANT radio API (com.dsi.ant): the ANT radio is a device, which cannot be had here.
package com.dsi.ant.exception;

/**
 * Raised when the ANT Radio Service is not connected. The stand-in never raises it.
 */
public class AntServiceNotConnectedException extends AntInterfaceException {
}
