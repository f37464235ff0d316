// Stand-in for AFreeChart (not served by any registry).
package org.afree.chart.axis;

/**
 * Ticks are not drawn, so the size is dropped.
 */
public class NumberTickUnit {

	public NumberTickUnit(double size) {
	}
}
