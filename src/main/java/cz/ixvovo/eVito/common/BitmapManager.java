/*
 * Renders heart-rate, altitude, speed and burned-calorie charts for one track into bitmaps and
 * shows them in ImageViews whose parent is a ViewSwitcher. initiliaze must run first, since it
 * creates the cache and the thread pool and stores the track and context. loadBitmap records which
 * chart each view wants and either shows a cached bitmap or calls queueJob, which submits a
 * PrepareGrafRunnable to the pool. That job builds the series, draws a ChartView off-screen into a
 * bitmap and posts it to a Handler on the queueing thread, which caches and shows it only if the
 * view still wants that chart. shutDownManager stops the pool and clears the cache, the track and
 * the view map.
 */
package cz.ixvovo.eVito.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.FragChart.GraphType;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.supportStructures.ChartDataStructure;
import cz.ixvovo.eVito.supportStructures.HeartRate;
import cz.ixvovo.eVito.supportStructures.Track;
import cz.ixvovo.eVito.view.ChartView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import org.afree.chart.AFreeChart;
import org.afree.chart.ChartFactory;
import org.afree.chart.axis.CategoryAxis;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.axis.NumberTickUnit;
import org.afree.chart.plot.CategoryPlot;
import org.afree.chart.plot.DatasetRenderingOrder;
import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.plot.XYPlot;
import org.afree.chart.renderer.category.BarRenderer;
import org.afree.chart.renderer.xy.XYDifferenceRenderer;
import org.afree.chart.title.TextTitle;
import org.afree.data.Range;
import org.afree.data.category.CategoryDataset;
import org.afree.data.category.DefaultCategoryDataset;
import org.afree.data.xy.XYDataItem;
import org.afree.data.xy.XYDataset;
import org.afree.data.xy.XYSeries;
import org.afree.data.xy.XYSeriesCollection;
import org.afree.graphics.PaintType;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;

public enum BitmapManager {

	INSTANCE;

	/**
	 * Font sizes for chart titles (25) and for the range-axis label (21).
	 */
	private static final Font title = new Font(Typeface.DEFAULT, Typeface.NORMAL, 25);
	private static final Font yLabel = new Font(Typeface.DEFAULT, Typeface.NORMAL, 21);
	private static final PaintType grey = new SolidColor(Color.parseColor("#acacac"));
	private static final PaintType purple = new SolidColor(Color.parseColor("#6c207e"));
	/**
	 * Alpha 0, so chart and plot backgrounds draw fully transparent.
	 */
	private static final PaintType translucent = new SolidColor(Color.argb(0, 0, 0, 0));
	/**
	 * Created in initiliaze with four threads from MyThreadFactory; after shutDownManager every
	 * submit is rejected until initiliaze runs again.
	 */
	private ExecutorService pool;
	/**
	 * Chart type to rendered bitmap; it is written only in the handler in queueJob and never holds
	 * a null value.
	 */
	private Map<GraphType, Bitmap> cache;
	/**
	 * Latest chart type requested for each view; keys are weak so views can be collected, and a
	 * later loadBitmap on the same view replaces the earlier request.
	 */
	private Map<ImageView, GraphType> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, GraphType>());
	private Track mTrack;
	/**
	 * Context for the off-screen ChartView, held through a SoftReference.
	 */
	private SoftReference<Context> mContext;
	
	/**
	 * Shared fill paint for the area under the line charts; its colour is set in initiliaze.
	 */
	private static final Paint fillPaint = new Paint();
	
	/**
	 * Must be called before loadBitmap, because cache and pool start out null. The track is
	 * replaced only when none is held, so a second call keeps the previous track unless
	 * shutDownManager cleared it first.
	 */
	public void initiliaze(Track track, Context ctx){
		cache = new HashMap<GraphType, Bitmap>();
		pool = Executors.newFixedThreadPool(4, new MyThreadFactory());
		if (mTrack == null)
			this.mTrack = track;
		this.mContext = new SoftReference<Context>(ctx);
		fillPaint.setColor(Color.parseColor("#806c207e"));
	}

	public Bitmap getBitmapFromCache(GraphType type) {
		if (cache.containsKey(type)) {
			return cache.get(type);
		} else {
			return null;
		}
	}

	/**
	 * Interrupts running jobs and clears the view map, so a result that still arrives finds no tag
	 * in handleMessage and is dropped.
	 */
	public void shutDownManager() {
		if (pool != null) {
			pool.shutdownNow();
		}
		if (cache!= null){
			cache.clear();
		}
		mTrack = null;
		if (imageViews != null){
			imageViews.clear();
		}
	}

	public void queueJob(final GraphType type, final ImageView imageView) {

		/* Create handler in UI thread. */
		final Handler handler = new Handler() {
			// Runs on the queueing thread's looper, so the cache and the view are touched only
			// there. A result is cached and shown only if the view still maps to this type; when
			// the view was reused for another chart in the meantime, the stale bitmap is neither
			// shown nor cached. Showing child 0 of the ViewSwitcher replaces whatever the other
			// child showed.
			@Override
			public void handleMessage(Message msg) {
				GraphType tag = imageViews.get(imageView);
				if (tag != null && tag.equals(type)) {

					if (msg.obj != null) {
						cache.put(type, (Bitmap) msg.obj);
						imageView.setImageBitmap((Bitmap) msg.obj);
						((ViewSwitcher)imageView.getParent()).setDisplayedChild(0);
					} else {
						Log.e(null, "fail " + String.valueOf(type));
					}
				}
			}
		};
		try {
			// The view's size is read now and fixed for the job, so the view should already be
			// laid out; Bitmap.createBitmap rejects a zero width or height.
			pool.submit(new PrepareGrafRunnable(type, handler, imageView.getWidth(), imageView.getHeight()));
			Log.e(null, "Manager downloading " + type);
		} catch (RejectedExecutionException e) {
			Log.e(null, "Rejected");
		}
	}

	public void loadBitmap(GraphType type, ImageView imageView) {
		// Registering before the cache lookup lets the handler of any job already queued for this
		// view recognise whether its type is still wanted.
		imageViews.put(imageView, type);
		Bitmap bitmap = getBitmapFromCache(type);

		if (bitmap != null) {
			Log.e(null, "Item loaded from cache: " + type);
			imageView.setImageBitmap(bitmap);
			((ViewSwitcher)imageView.getParent()).setDisplayedChild(0);
		} else {
			// No check for a job already running for this type, so two views asking for the same
			// missing chart each queue their own render.
			queueJob(type, imageView);
		}
	}

	private class PrepareGrafRunnable implements Runnable {

		private GraphType mType;
		private Handler mHandler;
		private int mWidth;
		private int mHeight;

		public PrepareGrafRunnable(GraphType type, Handler handler, int width, int height) {
			this.mType = type;
			this.mHandler = handler;
			this.mWidth = width;
			this.mHeight = height;
		}

		/**
		 * Message.obtain takes a message from the shared pool. An unknown type leaves obj null,
		 * which the handler logs as a failure.
		 */
		public void run() {
			Message message = Message.obtain();
			switch (mType) {
			case calories:
				message.obj = makeCaloriesBitmap(mHandler);
				break;
			case altitude:
				message.obj = makeAltitudeBitmap(mHandler);
				break;
			case bpm:
				message.obj = makeHRMBitmap(mHandler);
				break;
			case speed:
				message.obj = makeSpeedBitmap(mHandler);
				break;
			default:
				break;
			}
			Log.e(null, "Item downloaded: " + mType);
			mHandler.sendMessage(message);
		}

		private ChartDataStructure getSeriesBPM() {
			ChartDataStructure cds = new ChartDataStructure();
			XYSeries series = new XYSeries("BPM");
			cds.dataSet = new XYSeriesCollection();

			// With no track, no heart-rate list or a single sample, an empty collection is
			// returned and the range fields are left untouched.
			if (mTrack == null || mTrack.hrValues == null || mTrack.hrValues.size() == 1)
				return cds;

			int vzorku;
			double hrValue = 0;
			double temp = 0;
			// Worked example for 250 samples: temp is 2.5, its fraction bumps it to 3.5, so vzorku
			// is 3. Group i=83 starts at 249 and holds one sample, and at i=84 the start 252
			// passes the end and the loop stops, giving 84 points.
			if (mTrack.hrValues.size() >= 100) {
				// reduce to at most 100 points, each the average of a group of vzorku samples (the last
				// group may hold fewer)
				temp = (double)mTrack.hrValues.size() / 100;
				if (temp % 1 > 0)
					temp = temp + 1;
				vzorku = (int) temp;

				for (int i = 0; i < 100; i++) {

					for (int c = 0; (c < vzorku && ((i * vzorku) + c < mTrack.hrValues.size())); c++) {
						hrValue = hrValue + mTrack.hrValues.get(i * vzorku + c).bpm;
					}
					// Checked after the inner loop, which adds nothing once the group start is
					// past the end, so hrValue is still 0 on break.
					if (i * vzorku >= mTrack.hrValues.size())
						break;
					// x is the index of the group's first sample, and the divisor is the real
					// group size (1 for the last group in the example above).
					series.add(new XYDataItem(i * vzorku, hrValue / Math.min(vzorku, mTrack.hrValues.size() - i * vzorku)));
					hrValue = 0;
				}
			} else {
				// Below 100 samples every reading is plotted with its timestamp in milliseconds as
				// x, so the x scale differs from the grouped case.
				for (HeartRate hr : mTrack.hrValues) {
					series.add(new XYDataItem(new Date(hr.timeStamp).getTime(), hr.bpm), false);
				}
			}
			cds.xMin = series.getMinX();
			cds.xMax = series.getMaxX();
			cds.yMin = series.getMinY();
			cds.yMax = series.getMaxY();

			// Headroom of 3% of the maximum on both sides: yMax 150 becomes 154.5, and yMin 60
			// becomes 60 - 0.03 * 154.5 = 55.365; the padded maximum is used for both.
			cds.yMax = cds.yMax + (0.03 * cds.yMax);
			cds.yMin = cds.yMin - (0.03 * cds.yMax);
			if (cds.yMin < 0)
				cds.yMin = 0;

			((XYSeriesCollection) cds.dataSet).addSeries(series);
			return cds;

		}

		private ChartDataStructure getSeriesAltitude() {
			ChartDataStructure cds = new ChartDataStructure();
			XYSeries series = new XYSeries(getString(R.string.labelDetailAltitudeChartAxisY));
			cds.dataSet = new XYSeriesCollection();

			if (mTrack == null || mTrack.getStatistics() == null || mTrack.points == null
					|| mTrack.points.length == 1)
				return cds;

			int vzorku;
			// Integer.MIN_VALUE is the start value for each group maximum, so any real altitude
			// replaces it.
			double altValue = Integer.MIN_VALUE;
			double temp = 0;
			if (mTrack.points.length >= 100) {
				// reduce to at most 100 points, each the maximum of a group of vzorku samples
				temp = (double)mTrack.points.length / 100;
				if (temp % 1 > 0)
					temp = temp + 1;
				vzorku = (int) temp;

				for (int i = 0; i < 100; i++) {

					for (int c = 0; (c < vzorku && ((i * vzorku) + c < mTrack.points.length)); c++) {
						altValue = Math.max(Convert.DistanceMToUserUnit(mTrack.points[i * vzorku + c]
								.getAltitude()), altValue);
					}
					// Same grouping as in getSeriesBPM, but each group keeps its highest altitude
					// in user units and x is the group number i, not a sample index.
					if (i * vzorku >= mTrack.points.length)
						break;
					series
							.add(new XYDataItem(i, altValue));
					altValue = Integer.MIN_VALUE;
				}
			} else {
				// Below 100 points each altitude is plotted against its point index.
				for (int i = 0; i < mTrack.points.length; i++) {
					series.add(new XYDataItem(i, Convert
							.DistanceMToUserUnit(mTrack.points[i].getAltitude())));
				}
			}
			cds.xMin = series.getMinX();
			cds.xMax = series.getMaxX();
			cds.yMin = series.getMinY();
			cds.yMax = series.getMaxY();

			// Only 1% headroom here, computed as in getSeriesBPM.
			cds.yMax = cds.yMax + (0.01 * cds.yMax);
			cds.yMin = cds.yMin - (0.01 * cds.yMax);
			if (cds.yMin < 0)
				cds.yMin = 0;

			((XYSeriesCollection) cds.dataSet).addSeries(series);
			return cds;

		}

		
		private ChartDataStructure getSeriesSpeed() {
			XYSeries series = new XYSeries(getString(R.string.labelDetailSpeedChartAxisY));
			ChartDataStructure cds = new ChartDataStructure();
			cds.dataSet = new XYSeriesCollection();

			if (mTrack == null || mTrack.getStatistics() == null || mTrack.points == null || mTrack.points.length == 1)
				return cds;

			int vzorku;
			double speedValue = Integer.MIN_VALUE;
			double temp = 0;
			if (mTrack.points.length >= 100) {
				// reduce to at most 100 points, each the maximum of a group of vzorku samples
				temp = (double)mTrack.points.length / 100;
				if (temp % 1 > 0)
					temp = temp + 1;
				vzorku = (int) temp;

				for (int i = 0; i < 100; i++) {

					for (int c = 0; (c < vzorku && ((i * vzorku) + c < mTrack.points.length)); c++) {
						// Speed is multiplied by 3.6 (m/s to km/h) before Convert.SpeedToUserUnit;
						// each group keeps its maximum.
						speedValue = Math.max(Convert.SpeedToUserUnit(mTrack.points[i * vzorku + c].getSpeed() * 3.6),
								speedValue);
					}
					if (i * vzorku >= mTrack.points.length)
						break;
					series.add(new XYDataItem(i, speedValue));
					speedValue = Integer.MIN_VALUE;
					Log.e("Soucasny", "" + i);
				}
			} else {
				for (int i = 0; i < mTrack.points.length; i++) {
					series.add(new XYDataItem(i, Convert.SpeedToUserUnit(mTrack.points[i].getSpeed() * 3.6)));
				}
			}
			cds.xMin = series.getMinX();
			cds.xMax = series.getMaxX();
			cds.yMin = series.getMinY();
			cds.yMax = series.getMaxY();

			// 5% headroom, computed as in getSeriesBPM.
			cds.yMax = cds.yMax + (0.05 * cds.yMax);
			cds.yMin = cds.yMin - (0.05 * cds.yMax);
			if (cds.yMin < 0)
				cds.yMin = 0;

			((XYSeriesCollection) cds.dataSet).addSeries(series);

			return cds;
		}
		
		
		private ChartDataStructure getSeriesBurnedCalories() {
			ChartDataStructure cds = new ChartDataStructure();
			cds.dataSet = new DefaultCategoryDataset();

			// Without statistics the empty category dataset is returned.
			if (mTrack == null || mTrack.getStatistics() == null)
				return cds;
			List<Double> listValues = new ArrayList<Double>();
			double totalCalories = 0;
			double minCalories = 0;
			double maxCalories = 0;
			long travelTime = mTrack.getStatistics().travelTime;
			// One record per 60 units of travelTime, rounded up, and the time is then split
			// evenly: travelTime 150 gives 3 records of 50 each. A travelTime of 0 gives no
			// records and an empty chart.
			int nuberOfRecords = (int) Math.ceil(travelTime / 60.0);

			double recordInterval = travelTime / (double) (nuberOfRecords);

			if (mTrack.points != null && mTrack.points.length > 1) {

				int pointIndex = 0;
				GregorianCalendar date = new GregorianCalendar();
				date.setTimeInMillis(mTrack.points[pointIndex].getTime());
				// Offsets are measured from the statistics' start date with Helpers.DateDiff, in
				// the same units as recordInterval.
				long intervalToNextPoit = Helpers.DateDiff(mTrack.getStatistics().startDate, date.getTime());
				double actualSpeed = 0;
				long actualInterval = 0;
				boolean allPointsCalculated = false;
				GregorianCalendar dateTemp1 = new GregorianCalendar();
				long now;

				for (int i = 0; i < nuberOfRecords; i++) {
					double value = 0;
					// add the calories of every point that falls into this record interval
					while (!allPointsCalculated && (intervalToNextPoit < ((i + 1) * recordInterval))) {
						// Each point whose offset falls before the end of record i is consumed:
						// calories are charged from the last accounted time up to that point at
						// the point's speed, and the next point's offset is loaded.
						long interval;
						dateTemp1.setTimeInMillis(mTrack.points[pointIndex].getTime());
						now = Helpers.DateDiff(mTrack.getStatistics().startDate, dateTemp1.getTime());
						interval = now - actualInterval;
						actualInterval = now;
						// Speed in km/h, clamped so a negative reading counts as 0.
						actualSpeed = Math.max((mTrack.points[pointIndex].getSpeed() * 3.6), 0);
						value = value + mTrack.getStatistics().GetCalories(mTrack.getActivity_type(), actualSpeed, interval);
						if (pointIndex < mTrack.points.length - 1) {
							pointIndex++;
							GregorianCalendar date1 = new GregorianCalendar();
							date1.setTimeInMillis(mTrack.points[pointIndex].getTime());
							intervalToNextPoit = Helpers.DateDiff(mTrack.getStatistics().startDate, date1.getTime());
						} else {
							// The last point has been charged; later records are filled only by
							// the tail step below, at the last known speed.
							allPointsCalculated = true;
							break;
						}
					}
					// Charges the rest of the record, from the last point up to the record's end,
					// at the last speed, so each record covers its full interval.
					now = (long) ((i + 1) * recordInterval);
					long interval = now - actualInterval;
					actualInterval = now;
					value = value + mTrack.getStatistics().GetCalories(mTrack.getActivity_type(), actualSpeed, interval);

					listValues.add(value);
					totalCalories += value;
					minCalories = Math.min(minCalories, value);
					maxCalories = Math.min(maxCalories, value);
				}
			}
			// scale the per-interval values so that they sum up to the track's total calories
			double coef = 1;
			// Scales records so their sum equals the track total: records summing to 80 with a
			// total of 100 give coef 1.25. When the sum is 0, the values stay unscaled.
			if (totalCalories != 0) {
				double totalCal = mTrack.getStatistics().GetCalories(mTrack.getActivity_type());
				coef = totalCal / totalCalories;
			}
			double value = 0;
			int vzorku;
			double temp = 0;
			// With 20 or more records, they are merged into at most 20 bars. Each bar is the
			// average of vzorku records, the last bar of the fewer left over, and is labelled with
			// the index of its first record.
			if (listValues.size() >= 20) {
				// Worked example for 45 records: temp 2.25 becomes 3.25, so vzorku is 3 and 15
				// bars are built, labelled "0", "3", …, "42".
				temp = (double)listValues.size() / 20;
				if (temp % 1 > 0)
					temp = temp + 1;
				vzorku = (int) temp;

				for (int i = 0; i < 20; i++) {

					for (int c = 0; (c < vzorku && ((i * vzorku) + c < listValues.size())); c++) {
						value = value + listValues.get(i * vzorku + c) * coef;
					}
					// Breaks once a group would start past the last record; the divisor in the
					// next line is the group's real size.
					if (i * vzorku >= listValues.size())
						break;
					((DefaultCategoryDataset)cds.dataSet).addValue(value / Math.min(vzorku, listValues.size() - i * vzorku), eVitoApp.getAppContext().getString(R.string.labelDetailCaloriesChartAxisY), ""+(i * vzorku));
					value = 0;
				}
			} else {
				// Below 20 records each scaled record is its own bar, labelled with its index.
				for (int i = 0; i < listValues.size(); i++) {
					((DefaultCategoryDataset)cds.dataSet).addValue(listValues.get(i) * coef, eVitoApp.getAppContext().getString(R.string.labelDetailCaloriesChartAxisY), i + "");
				}
			}
			
			return cds;
		}
		
		/**
		 * Builds a vertical bar chart with no legend, hidden category labels and purple bars. It
		 * draws it through an off-screen ChartView sized by layout to the view's captured width
		 * and height, then returns the ARGB_8888 bitmap.
		 */
		private Bitmap makeCaloriesBitmap(Handler handler) {
			AFreeChart chart = ChartFactory.createBarChart("",
					"", "", (CategoryDataset) getSeriesBurnedCalories().dataSet,
					PlotOrientation.VERTICAL, false, false, false);
			
			chart.setTitle(formatGraphTitle(R.string.labelDetailCaloriesChartTitle));
			chart.setBackgroundPaintType(translucent);
			
			CategoryPlot plot = chart.getCategoryPlot();
			plot.setAnchorValue(5);
			plot.setOutlineVisible(false);
			CategoryAxis domainAxis = plot.getDomainAxis();
			domainAxis.setLabel(getString(R.string.labelDetailCaloriesChartAxisX));
			domainAxis.setVisible(false);
			NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
			
			
			rangeAxis.setLabel(getString(R.string.labelDetailCaloriesChartAxisY) + " [" + Convert.CaloriesUserUnit() + "]");
			rangeAxis.setLabelFont(yLabel);
			rangeAxis.setLabelPaintType(grey);
			rangeAxis.setAxisLineVisible(false);
			BarRenderer renderer = (BarRenderer) plot.getRenderer();
			renderer.setSeriesPaintType(0, purple);
			// Caps each bar at 5% of the axis length, so a few bars do not fill the whole width.
			renderer.setMaximumBarWidth(0.05);

			ChartView cv = new ChartView(mContext.get(), handler);
			cv.setChart(chart);
			cv.setTouchable(false);
			// layout alone gives the unattached view its size, which createBitmap then reads back
			// through getWidth and getHeight.
			cv.layout(0, 0, mWidth, mHeight);
			Bitmap temp = Bitmap.createBitmap(cv.getWidth(), cv.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(temp);
			cv.draw(canvas);

			return temp;
		}
		
		/**
		 * Same off-screen drawing as makeCaloriesBitmap, but as a line with a filled area on
		 * explicit axes whose ranges come from getSeriesSpeed; the x axis is hidden.
		 */
		private Bitmap makeSpeedBitmap(Handler handler) {
			ChartDataStructure cds = getSeriesSpeed();

			NumberAxis domainAxis = new NumberAxis("Date");
			domainAxis.setRange(new Range(cds.xMin, cds.xMax));
			domainAxis.setVisible(false);


			NumberAxis rangeAxis = new NumberAxis(getString(R.string.labelDetailSpeedChartAxisY));
			rangeAxis.setRange(new Range(cds.yMin, cds.yMax));
			rangeAxis.setLabelFont(yLabel);
			rangeAxis.setLabelPaintType(grey);
			rangeAxis.setAxisLineVisible(false);
			
			// The same paint is passed for both fill areas, and shapes at data points are off.
			XYDifferenceRenderer renderer = new XYDifferenceRenderer(fillPaint, fillPaint, false);
			renderer.setSeriesStroke(0, 2f);
			renderer.setSeriesPaintType(0, purple, false);

			XYPlot plot = new XYPlot((XYDataset) cds.dataSet,
					domainAxis, rangeAxis, renderer);

			plot.setOutlineVisible(false);
			plot.setBackgroundPaintType(translucent);
			plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
			plot.setOrientation(PlotOrientation.VERTICAL);
			
			AFreeChart chart = new AFreeChart(plot);
			chart.setBackgroundPaintType(translucent);
			chart.setTitle(formatGraphTitle(R.string.labelDetailSpeedChartTitle));
			chart.removeLegend();
			chart.setBorderVisible(false);
			ChartView cv = new ChartView(mContext.get(), handler);
			cv.setChart(chart);
			cv.setTouchable(false);
			cv.layout(0, 0, mWidth, mHeight);
			Bitmap temp = Bitmap.createBitmap(cv.getWidth(), cv.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(temp);
			cv.draw(canvas);

			return temp;
		}

		private Bitmap makeHRMBitmap(Handler handler) {
			ChartDataStructure cds = getSeriesBPM();

			NumberAxis domainAxis = new NumberAxis("Date");
			// Fixed ranges from getSeriesBPM with auto-range turned off and no change event fired.
			domainAxis.setRange(new Range(cds.xMin, cds.xMax),true,false);
			domainAxis.setVisible(false);

			NumberAxis rangeAxis = new NumberAxis("BPM");
			rangeAxis.setRange(new Range(cds.yMin, cds.yMax),true,false);
			rangeAxis.setAxisLineVisible(false);
			// Ticks every 5 BPM; unlike the other charts, the range label keeps the axis defaults
			// for font and colour.
			NumberTickUnit ntu = new NumberTickUnit(5);
			rangeAxis.setTickUnit(ntu);
			

			XYDifferenceRenderer renderer = new XYDifferenceRenderer(fillPaint, fillPaint, false);
			renderer.setSeriesStroke(0, 2f);
			renderer.setSeriesPaintType(0, purple, false);
			
			XYPlot plot = new XYPlot((XYDataset) cds.dataSet,
					domainAxis, rangeAxis, renderer);

			plot.setOutlineVisible(false);
			plot.setBackgroundPaintType(translucent);
			plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
			plot.setOrientation(PlotOrientation.VERTICAL);

			AFreeChart chart = new AFreeChart(plot);
			chart.setBackgroundPaintType(translucent);
			chart.setBorderVisible(false);
			chart.removeLegend();
			chart.setTitle(formatGraphTitle(R.string.labelDetailHRMChartTitle));

			ChartView cv = new ChartView(mContext.get(), handler);
			cv.setChart(chart);
			cv.setTouchable(false);
			cv.layout(0, 0, mWidth, mHeight);
			Bitmap temp = Bitmap.createBitmap(cv.getWidth(), cv.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(temp);
			cv.draw(canvas);
			return temp;

		}
	
		/**
		 * Same steps as makeSpeedBitmap, using the altitude series and its range.
		 */
		private Bitmap makeAltitudeBitmap(Handler handler) {
			ChartDataStructure cds = getSeriesAltitude();

			NumberAxis domainAxis = new NumberAxis("Date");
			domainAxis.setRange(new Range(cds.xMin, cds.xMax));
			domainAxis.setVisible(false);

			NumberAxis rangeAxis = new NumberAxis(getString(R.string.labelDetailAltitudeChartAxisY));
			rangeAxis.setRange(new Range(cds.yMin, cds.yMax));
			rangeAxis.setLabelPaintType(grey);
			rangeAxis.setLabelFont(yLabel);
			rangeAxis.setAxisLineVisible(false);

			XYDifferenceRenderer renderer = new XYDifferenceRenderer(fillPaint, fillPaint, false);
			renderer.setSeriesStroke(0, 2f);
			renderer.setSeriesPaintType(0, purple, false);
			
			XYPlot plot = new XYPlot((XYDataset) cds.dataSet,
					domainAxis, rangeAxis, renderer);

			plot.setOutlineVisible(false);
			plot.setBackgroundPaintType(translucent);
			plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
			plot.setOrientation(PlotOrientation.VERTICAL);

			AFreeChart chart = new AFreeChart(plot);
			chart.setBackgroundPaintType(translucent);
			chart.setTitle(formatGraphTitle(R.string.labelDetailAltitudeChartTitle));
			chart.setBorderVisible(false);
			chart.removeLegend();
			
			ChartView cv = new ChartView(mContext.get(), handler);
			cv.setChart(chart);
			cv.setTouchable(false);
			cv.layout(0, 0, mWidth, mHeight);
			Bitmap temp = Bitmap.createBitmap(cv.getWidth(), cv.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(temp);
			cv.draw(canvas);

			return temp;
		}
		
		/**
		 * Strings come from the application context, not mContext, so this lookup does not depend
		 * on the soft reference.
		 */
		private String getString(int resource){
			return eVitoApp.getAppContext().getString(resource);
		}
		
		/**
		 * Gives every chart title the same grey colour and 25-point font.
		 */
		private TextTitle formatGraphTitle(int res){
			TextTitle t = new TextTitle(getString(res));
			t.setPaintType(grey);
			t.setFont(title);
			return t;
		}
	}

	/**
	 * Pool threads run at maximum thread priority.
	 */
	private class MyThreadFactory implements ThreadFactory {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setPriority(Thread.MAX_PRIORITY);
			return thread;
		}
	}
}
