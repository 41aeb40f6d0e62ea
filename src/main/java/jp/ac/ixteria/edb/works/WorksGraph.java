package jp.ac.ixteria.edb.works;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UString;

/**
 * A yearly histogram: one stacked bar per year with a segment per kind, and optionally a second
 * series (rightside) drawn as a line on a right-hand axis.
 */
public class WorksGraph {

	/**
	 * Drawing settings (from the -graph-conf file) and the pool of graph makers.
	 * Keys of the content dict, all optional:
	 * Font (family), FontSize (integer), Color (repeatable, "#rrggbb", one per kind in order,
	 * reused cyclically), LineColor (the right-side line), Background, BarWidth (real, the
	 * largest share of a year's slot a bar may take) and Labels (integer, 0 hides the values).
	 */
	public static class Config {
		static {
			// Graphs are drawn without a display; this runs before any graph or font is made.
			System.setProperty("java.awt.headless", "true");
		}
		String fontName;
		int fontSize;
		List<Color> colors = new ArrayList<>();
		Color lineColor;
		Color background;
		double barWidth;
		boolean labels;
		int makers = 1;
		/**
		 * Largest number of graphs waiting for a maker; when reached, the caller draws the graph
		 * itself. -1 means no limit. Read by initialize.
		 */
		public int target = -1;
		private ThreadPoolExecutor pool;

		public Config(UDict dict) {
			fontName = displayableFont(dict.getText("Font", "SansSerif"));
			fontSize = (int) dict.getInteger("FontSize", 16);
			for (UString s : dict.getObjectList(UString.class, "Color")) {
				Color c = parseColor(s.getText(), null);
				if (c != null) colors.add(c);
			}
			if (colors.isEmpty()) {
				for (String s : new String[] { "#4e79a7", "#f28e2b", "#59a14f", "#e15759", "#76b7b2",
						"#edc948", "#b07aa1", "#ff9da7", "#9c755f", "#bab0ac" }) colors.add(parseColor(s, Color.GRAY));
			}
			lineColor = parseColor(dict.getText("LineColor", null), Color.RED);
			background = parseColor(dict.getText("Background", null), Color.WHITE);
			barWidth = dict.getReal("BarWidth", 0.6);
			labels = dict.getInteger("Labels", 1) != 0;
		}

		/**
		 * The titles and legends are Japanese: a font that cannot show them is replaced by the
		 * first installed one that can, if any.
		 */
		private static String displayableFont(String name) {
			final String sample = "業績数教員";
			if (new Font(name, Font.PLAIN, 12).canDisplayUpTo(sample) < 0) return name;
			for (String f : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
				if (new Font(f, Font.PLAIN, 12).canDisplayUpTo(sample) < 0) return f;
			}
			return name;
		}

		private static Color parseColor(String s, Color dflt) {
			if (s == null) return dflt;
			try {
				return Color.decode(s.trim());
			} catch (NumberFormatException ex) {
				System.err.println("WorksGraph: bad colour: " + s);
				return dflt;
			}
		}

		public void setNumberOfMakers(int n) {
			makers = Math.max(1, n);
		}

		/**
		 * Starts the makers; graphs requested before this are drawn by the caller.
		 */
		public synchronized void initialize() {
			if (pool != null) return;
			BlockingQueue<Runnable> queue = (target > 0) ? new ArrayBlockingQueue<>(target) : new LinkedBlockingQueue<>();
			pool = new ThreadPoolExecutor(makers, makers, 30, TimeUnit.SECONDS, queue,
						      new ThreadPoolExecutor.CallerRunsPolicy());
			pool.allowCoreThreadTimeOut(true);
		}

		/**
		 * Returns when every requested graph is written; later graphs are drawn by the caller.
		 */
		public void terminate() {
			ThreadPoolExecutor p;
			synchronized (this) {
				p = pool;
				pool = null;
			}
			if (p == null) return;
			p.shutdown();
			try {
				while (!p.awaitTermination(1, TimeUnit.MINUTES)) ;
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}

		void make(Runnable r) {
			ThreadPoolExecutor p;
			synchronized (this) {
				p = pool;
			}
			if (p == null || p.isShutdown()) r.run();
			else p.execute(r);
		}

		Font font(int style, double scale) {
			return new Font(fontName, style, (int) Math.round(fontSize * scale));
		}
	}

	/**
	 * One series: a value per year, its label, and whether the year is shown at all.
	 */
	public static class Series {
		public double[] values;
		public String[] str;
		public boolean[] chk;

		Series(int n) {
			values = new double[n];
			str = new String[n];
			chk = new boolean[n];
		}
	}

	private final Config config;
	private final String title, xLabel, yLabel;
	private final int[] years;
	private final String[] keys;
	public Series[] data;
	/** The series drawn as a line against a second axis on the right; null for none. */
	public WorksGraph rightside;
	/** Space between the plot and the legend, in units of the font size. */
	public double legend_margin = 1.0;

	public WorksGraph(Config grapher, String title, String xLabel, int[] years, String yLabel, String[] keys) {
		this.config = grapher;
		this.title = title;
		this.xLabel = xLabel;
		this.years = years;
		this.yLabel = yLabel;
		this.keys = keys;
		data = new Series[keys.length];
		for (int k = 0; k < keys.length; k++) data[k] = new Series(years.length);
	}

	/**
	 * Unchecked years are left out (no bar segment, a gap in the line). Equal keys are made
	 * distinct, since the dataset merges rows of the same key.
	 */
	private DefaultCategoryDataset createDataset() {
		DefaultCategoryDataset ds = new DefaultCategoryDataset();
		Set<String> used = new HashSet<>();
		for (int k = 0; k < data.length; k++) {
			String key = (keys[k] != null) ? keys[k] : "" + k;
			while (!used.add(key)) key += " ";
			for (int y = 0; y < years.length; y++) {
				ds.addValue(data[k].chk[y] ? data[k].values[y] : null, key, "" + years[y]);
			}
		}
		return ds;
	}

	private CategoryItemLabelGenerator labelsOf(Series[] ss, boolean zeros) {
		return new CategoryItemLabelGenerator() {
			@Override
			public String generateRowLabel(CategoryDataset ds, int row) {
				return ds.getRowKey(row).toString();
			}
			@Override
			public String generateColumnLabel(CategoryDataset ds, int column) {
				return ds.getColumnKey(column).toString();
			}
			@Override
			public String generateLabel(CategoryDataset ds, int row, int column) {
				Series s = ss[row];
				if (!s.chk[column] || (!zeros && s.values[column] <= 0)) return null;
				return label(s.str[column], s.values[column]);
			}
		};
	}

	/**
	 * A label that is only the value's text (e.g. "2.3333333333333335") is shortened to one
	 * decimal place, or none for whole numbers.
	 */
	private static String label(String str, double v) {
		if (str != null) {
			try {
				Double.parseDouble(str);
			} catch (NumberFormatException ex) {
				return str;
			}
		}
		return (v == Math.rint(v)) ? "" + (long) v : String.format("%.1f", v);
	}

	/**
	 * Writes the graph to base + ".png", width x height pixels. The drawing may happen on a maker
	 * thread after this returns; Config.terminate waits for it.
	 */
	public void makeHistogramOnPNG(File base, String width, String height) {
		final File file = new File(base.getPath() + ".png");
		final int w = parseSize(width, 1024);
		final int h = parseSize(height, 768);
		final JFreeChart chart = createChart();
		config.make(() -> {
			try {
				File dir = file.getAbsoluteFile().getParentFile();
				if (dir != null) dir.mkdirs();
				ChartUtils.saveChartAsPNG(file, chart, w, h);
			} catch (IOException | RuntimeException ex) {
				System.err.println("WorksGraph: cannot write " + file + ": " + ex);
			}
		});
	}

	private static int parseSize(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException ex) {
			return dflt;
		}
	}

	private JFreeChart createChart() {
		JFreeChart chart = ChartFactory.createStackedBarChart(title, xLabel, yLabel, createDataset(),
								      PlotOrientation.VERTICAL, true, false, false);
		chart.setBackgroundPaint(config.background);
		chart.getTitle().setFont(config.font(Font.BOLD, 1.25));
		CategoryPlot plot = chart.getCategoryPlot();
		plot.setBackgroundPaint(config.background);
		plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
		CategoryAxis xAxis = plot.getDomainAxis();
		xAxis.setLabelFont(config.font(Font.PLAIN, 1.0));
		xAxis.setTickLabelFont(config.font(Font.PLAIN, 0.9));
		NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();
		yAxis.setLabelFont(config.font(Font.PLAIN, 1.0));
		yAxis.setTickLabelFont(config.font(Font.PLAIN, 0.9));
		// Counts are whole numbers.
		yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

		StackedBarRenderer bars = (StackedBarRenderer) plot.getRenderer();
		bars.setBarPainter(new StandardBarPainter());
		bars.setShadowVisible(false);
		bars.setMaximumBarWidth(config.barWidth / Math.max(1, years.length));
		for (int k = 0; k < data.length; k++) bars.setSeriesPaint(k, config.colors.get(k % config.colors.size()));
		if (config.labels) {
			bars.setDefaultItemLabelGenerator(labelsOf(data, false));
			bars.setDefaultItemLabelFont(config.font(Font.PLAIN, 0.8));
			bars.setDefaultItemLabelsVisible(true);
		}

		if (rightside != null) {
			NumberAxis axis2 = new NumberAxis(rightside.yLabel);
			axis2.setLabelFont(config.font(Font.PLAIN, 1.0));
			axis2.setTickLabelFont(config.font(Font.PLAIN, 0.9));
			plot.setRangeAxis(1, axis2);
			plot.setDataset(1, rightside.createDataset());
			plot.mapDatasetToRangeAxis(1, 1);
			LineAndShapeRenderer line = new LineAndShapeRenderer(true, true);
			line.setSeriesPaint(0, config.lineColor);
			line.setSeriesStroke(0, new BasicStroke(3f));
			if (config.labels) {
				line.setDefaultItemLabelGenerator(labelsOf(rightside.data, true));
				line.setDefaultItemLabelFont(config.font(Font.PLAIN, 0.8));
				line.setDefaultItemLabelPaint(config.lineColor);
				line.setDefaultPositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER));
				line.setDefaultItemLabelsVisible(true);
			}
			plot.setRenderer(1, line);
			plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		}

		LegendTitle legend = chart.getLegend();
		legend.setPosition(RectangleEdge.RIGHT);
		legend.setItemFont(config.font(Font.PLAIN, 0.9));
		legend.setBackgroundPaint(config.background);
		legend.setMargin(new RectangleInsets(0, legend_margin * config.fontSize, 0, config.fontSize / 2.0));
		return chart;
	}
}
