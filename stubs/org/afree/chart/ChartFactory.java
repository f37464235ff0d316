// Stand-in for AFreeChart (not served by any registry): keeps what it is given.
package org.afree.chart;

import org.afree.chart.axis.CategoryAxis;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.plot.CategoryPlot;
import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.renderer.category.BarRenderer;
import org.afree.chart.title.TextTitle;
import org.afree.data.category.CategoryDataset;

public final class ChartFactory {

	private ChartFactory() {
	}

	/**
	 * A bar chart with a CategoryAxis, a NumberAxis and a BarRenderer. tooltips and urls have no
	 * effect here.
	 */
	public static AFreeChart createBarChart(String title, String categoryAxisLabel, String valueAxisLabel,
			CategoryDataset dataset, PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls) {
		CategoryPlot plot = new CategoryPlot(dataset, new CategoryAxis(categoryAxisLabel),
				new NumberAxis(valueAxisLabel), new BarRenderer());
		plot.setOrientation(orientation);
		AFreeChart chart = new AFreeChart(plot);
		chart.setTitle(new TextTitle(title));
		if (!legend) {
			chart.removeLegend();
		}
		return chart;
	}
}
