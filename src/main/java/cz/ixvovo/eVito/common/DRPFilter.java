/*
 * Simplifies a GPS track with the Douglas-Peucker method. Locations become points in integer
 * microdegrees, and the two end points are always kept. A recursive pass then marks each
 * intermediate point lying farther than the tolerance from the chord of its current segment.
 * Distances are planar in microdegree units, so the tolerance is in those units, not metres. Only
 * marked points are returned, in their original order.
 */
package cz.ixvovo.eVito.common;

import android.location.Location;

import cz.ixvovo.eVito.supportStructures.MyGeoPoint;

import java.util.ArrayList;

public class DRPFilter {
	
	
	public static ArrayList<MyGeoPoint> reduceWithTolerance(Location[] polohy, double tolerance)
	{
		ArrayList<MyGeoPoint> points = new ArrayList<MyGeoPoint>();
		for (Location poloha : polohy) {
			// Multiplying by 1E6 and truncating to int stores degrees as microdegrees; speed is
			// carried along unchanged.
			points.add(new MyGeoPoint((int)(poloha.getLatitude() * 1E6), (int)(poloha.getLongitude() * 1E6), poloha.getSpeed()));
			
		}
    	int n = points.size();
    	// A tolerance of zero or less, or fewer than three points, e.g. a two-point track, returns
    	// every converted point.
    	if (tolerance <= 0.0 || n < 3 )
	    {
	        return points;
	    }
    	boolean[] markedPoints = new boolean[n];
    	for (int i = 1; i < n-1; i++)
    		markedPoints[i] = false;
        
        // Marking both ends before recursing guarantees the first and last locations survive any
        // tolerance.
        markedPoints[n-1] = true;
        markedPoints[0] = true;

        douglasPeuckerReduction(points, markedPoints, tolerance, 0, n - 1);
        
        ArrayList<MyGeoPoint> reducedPoints = new ArrayList<MyGeoPoint>(n);
        for(int i = 0; i < n; ++i)
        {
            if (markedPoints[i]) reducedPoints.add(points.get(i));
        }
        
        return reducedPoints;
    }

    /**
     * Works on the closed range firstIdx..lastIdx; a range with no interior point returns at once.
     * Recursion depth can approach the number of points when each split peels off only one point.
     */
    private static void douglasPeuckerReduction(ArrayList<MyGeoPoint> points, boolean[] markedPoints , double tolerance, int firstIdx, int lastIdx)
    {
        if (lastIdx > (firstIdx + 1))
        {
            double maxDistance = 0.0;
            int indexFarthest = 0;

            MyGeoPoint firstPoint = points.get(firstIdx);
            MyGeoPoint lastPoint  = points.get(lastIdx);
            MyGeoPoint testPoint = null;
            double Distance = 0.0;
            for (int idx = firstIdx + 1; idx < lastIdx; ++idx)
            {
                testPoint = points.get(idx);
                Distance = orthogonalDistance(testPoint, firstPoint, lastPoint);
                if (Distance > maxDistance)
                {
                    maxDistance = Distance;
                    indexFarthest = idx;
                }
            }
            
            // Points no farther than the tolerance, ties included, stay unmarked, which drops the
            // whole interior of this range. indexFarthest is only read here, after the loop has
            // set it.
            if (maxDistance > tolerance)
            {
                // The farthest point is beyond the threshold : Mark the point
            	markedPoints[indexFarthest] = true;

                // simplify the 2 paths found
                douglasPeuckerReduction(points, markedPoints, tolerance, firstIdx, indexFarthest);
                // The farthest point ends one range and starts the next, so it is a shared end of
                // both halves.
                douglasPeuckerReduction(points, markedPoints, tolerance, indexFarthest, lastIdx);
            }
        }
    }


    /**
     * Latitude acts as x and longitude as y. The 1.0 factors make each product a double, because
     * products of microdegree ints can exceed the int range. Example: a line from (0,0) to (0,10)
     * and a point (3,5) give area 15 and base 10, so the height is 15 / 10 * 2 = 3.
     */
    public static double orthogonalDistance(MyGeoPoint point, MyGeoPoint lineStart,MyGeoPoint lineEnd)
    {
        // Area = |(1/2)(x1y2 + x2y3 + x3y1 - x2y1 - x3y2 - x1y3)|   *Area of triangle
        // Base = v((x1-x2)^2+(y1-y2)^2)                             *Base of Triangle*
        // Area = .5*Base*H                                          *Solve for height
        // Height = Area/.5/Base
    	double areaT = Math.abs(((1.0*lineStart.getLatitudeE6() * lineEnd.getLongitudeE6() +
			            1.0*lineEnd.getLatitudeE6() * point.getLongitudeE6() +
			            1.0*point.getLatitudeE6() * lineStart.getLongitudeE6() -
			            1.0*lineEnd.getLatitudeE6() * lineStart.getLongitudeE6() -
			            1.0*point.getLatitudeE6() * lineEnd.getLongitudeE6() -
			            1.0*lineStart.getLatitudeE6() * point.getLongitudeE6()) / 2.0));

        double lengthBase = Math.hypot((lineStart.getLatitudeE6() - lineEnd.getLatitudeE6()), (lineStart.getLongitudeE6() - lineEnd.getLongitudeE6()) );
        // A line whose ends coincide, e.g. a loop back to its start, has no base, so the distance
        // to that point is used.
        if (lengthBase == 0)
            return Math.hypot((point.getLatitudeE6() - lineStart.getLatitudeE6()), (point.getLongitudeE6() - lineStart.getLongitudeE6()));
        return (areaT / lengthBase) * 2.0;
    }
	


}
