// Stand-in for AFreeChart (not served by any registry).
package org.afree.data.xy;

/**
 * A list of series, each a list of (x, y) items.
 */
public interface XYDataset {

	int getSeriesCount();

	int getItemCount(int series);

	double getXValue(int series, int item);

	double getYValue(int series, int item);
}
