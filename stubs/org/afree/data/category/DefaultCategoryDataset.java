// Stand-in for AFreeChart (not served by any registry).
package org.afree.data.category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows and columns keep the order in which their keys first appear. Adding to a cell that already
 * has a value replaces it.
 */
public class DefaultCategoryDataset implements CategoryDataset {
	private final List<String> mRowKeys = new ArrayList<String>();
	private final List<String> mColumnKeys = new ArrayList<String>();
	private final Map<String, Double> mValues = new HashMap<String, Double>();

	public void addValue(double value, String rowKey, String columnKey) {
		if (!mRowKeys.contains(rowKey)) {
			mRowKeys.add(rowKey);
		}
		if (!mColumnKeys.contains(columnKey)) {
			mColumnKeys.add(columnKey);
		}
		mValues.put(cell(rowKey, columnKey), value);
	}

	/**
	 * Every cell of the app's datasets has a value.
	 */
	@Override
	public double getValue(int row, int column) {
		return mValues.get(cell(mRowKeys.get(row), mColumnKeys.get(column)));
	}

	@Override
	public int getRowCount() {
		return mRowKeys.size();
	}

	@Override
	public int getColumnCount() {
		return mColumnKeys.size();
	}

	@Override
	public String getRowKey(int row) {
		return mRowKeys.get(row);
	}

	private static String cell(String rowKey, String columnKey) {
		return rowKey + "\u0000" + columnKey;
	}
}
