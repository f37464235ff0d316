// Stand-in for AFreeChart (not served by any registry).
package org.afree.chart;

import org.afree.chart.axis.CategoryAxis;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.plot.CategoryPlot;
import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.renderer.category.BarRenderer;
import org.afree.chart.title.TextTitle;
import org.afree.data.category.CategoryDataset;

public final class ChartFactory {

	/**
	 * A bar chart with a CategoryAxis, a NumberAxis and a BarRenderer. The axis labels, the
	 * orientation, the legend, tooltips and urls have no effect here.
	 */
	public static AFreeChart createBarChart(String title, String categoryAxisLabel, String valueAxisLabel,
			CategoryDataset dataset, PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls) {
		AFreeChart chart = new AFreeChart(new CategoryPlot(dataset, new CategoryAxis(), new NumberAxis(valueAxisLabel),
				new BarRenderer()));
		// Unlike the public factory, the title gets no default font or paint here.
		chart.setTitle(new TextTitle(title));
		return chart;
	}
}
