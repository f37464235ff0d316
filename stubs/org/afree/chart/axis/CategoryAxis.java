// Stand-in for AFreeChart (not served by any registry): keeps what it is given.
package org.afree.chart.axis;

public class CategoryAxis extends Axis {

	public CategoryAxis(String label) {
		super(label);
	}
}
