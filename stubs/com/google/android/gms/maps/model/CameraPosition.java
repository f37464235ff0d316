// Stand-in for Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps.model;

/**
 * Only the type is needed; it holds nothing.
 */
public final class CameraPosition {
}
