// Stand-in for AFreeChart (not served by any registry).
package org.afree.data.category;

/**
 * A table of values: a row is a series, a column is a category.
 */
public interface CategoryDataset {

	int getRowCount();

	int getColumnCount();

	String getRowKey(int row);

	/**
	 * In the public interface this returns a Number, which may be null.
	 */
	double getValue(int row, int column);
}
