// Stand-in for AFreeChart (not served by any registry).
package org.afree.graphics;

/**
 * The paint of a chart part. SolidColor is the only kind.
 */
public interface PaintType {
}
