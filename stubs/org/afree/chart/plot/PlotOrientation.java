// Stand-in for AFreeChart (not served by any registry): keeps what it is given.
package org.afree.chart.plot;

public enum PlotOrientation {
	VERTICAL
}
