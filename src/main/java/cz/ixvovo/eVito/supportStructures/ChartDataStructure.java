/*
 * Holds one chart's data set of any type together with its x and y axis bounds.
 */
package cz.ixvovo.eVito.supportStructures;

public class ChartDataStructure {
	public Object dataSet;
	public double xMax;
	public double xMin; 
	public double yMax;
	public double yMin;
}
