// Stand-in for Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps;

/**
 * A camera move. The map ignores the camera, so it holds nothing.
 */
public final class CameraUpdate {
}
