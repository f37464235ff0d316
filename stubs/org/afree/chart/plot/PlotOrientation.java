// Stand-in for AFreeChart (not served by any registry).
package org.afree.chart.plot;

public enum PlotOrientation {
	/**
	 * Only VERTICAL exists here; the public class also has HORIZONTAL.
	 */
	VERTICAL
}
