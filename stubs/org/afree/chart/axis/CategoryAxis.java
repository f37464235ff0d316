// Stand-in for AFreeChart (not served by any registry).
package org.afree.chart.axis;

public class CategoryAxis extends Axis {
}
