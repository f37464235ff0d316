// Stand-in for AFreeChart (not served by any registry): keeps what it is given.
package org.afree.data.category;

/**
 * A table of values: a row is a series, a column is a category.
 */
public interface CategoryDataset {

	int getRowCount();

	int getColumnCount();

	String getRowKey(int row);

	String getColumnKey(int column);

	/**
	 * Returns null when no value was added for the cell.
	 */
	Double getValue(int row, int column);
}
