package com.renrorex.datamine.ide.graph;

import com.quatafen.cellset.graph.config.GraphFonts;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.ControlConsts;
import com.renrorex.datamine.ide.control.ControlUtils;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.server.config.FieldInfoCluster;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Helpers of the charts: the frequency data of a field, the regression line of a scatter plot,
 * drawing primitives with double coordinates, colours and fonts.
 */
public class GraphUtil {
	/** Image formats of getImageBytes, as GraphExporter numbers them. */
	public static final byte IMAGE_JPG = 1;
	public static final byte IMAGE_GIF = 2;
	public static final byte IMAGE_PNG = 3;

	private static final String COL_CATEGORY = "category";
	private static final String COL_VALUE = "value";

	/**
	 * Computes the frequency data of a field from its values (after DMUtils.checkFieldSequence) and
	 * stores it as the field's graph data, a table (category, value):
	 * <ul>
	 * <li>categorical fields: one row per distinct value (null too) with its count, the most
	 * frequent first;</li>
	 * <li>number and datetime fields: ConfigOptions.iNumberCategoryCount bins of equal width over
	 * min..max (from fieldInfo when given, else the field's statistics, narrowed to the field's
	 * graph data area when set). The first row is the min with count 0, each further row the upper
	 * edge of its bin with the count of the values in it. The edges are formatted for display,
	 * or left as numbers (dates) when fieldInfo is given, so that the tables of several nodes can
	 * be added up.</li>
	 * </ul>
	 * Other fields get no graph data.
	 */
	public static void calcGraph(DMField field, Sequence seq, FieldInfoCluster fieldInfo) {
		Table table = null;
		if (seq != null) {
			if (DMUtils.isEnumType(field.getDataType())) {
				table = calcEnumGraph(seq);
			} else if (DMUtils.isNumberType(field.getDataType())) {
				table = calcNumberGraph(field, seq, fieldInfo);
			}
		}
		field.setGraphData(table);
	}

	private static Table calcEnumGraph(Sequence seq) {
		Sequence groups = seq.group("");
		List<Object[]> rows = new ArrayList<Object[]>();
		int len = groups.length();
		for (int i = 1; i <= len; i++) {
			Sequence group = (Sequence) groups.get(i);
			rows.add(new Object[] { group.get(1), Integer.valueOf(group.length()) });
		}
		// stable, so equal counts stay in value order
		Collections.sort(rows, new Comparator<Object[]>() {
			public int compare(Object[] o1, Object[] o2) {
				return ((Integer) o2[1]).compareTo((Integer) o1[1]);
			}
		});
		Table table = new Table(new String[] { COL_CATEGORY, COL_VALUE });
		for (Object[] row : rows) {
			table.newLast(row);
		}
		return table;
	}

	private static Table calcNumberGraph(DMField field, Sequence seq, FieldInfoCluster fieldInfo) {
		int len = seq.length();
		double[] vals = new double[len];
		int count = 0;
		Object firstDate = null;
		for (int i = 1; i <= len; i++) {
			Object o = seq.get(i);
			if (firstDate == null && o instanceof Date) {
				firstDate = o;
			}
			double d = DMUtils.isNull(o) ? Double.NaN : DMUtils.getDoubleValue(o);
			if (!Double.isNaN(d) && !Double.isInfinite(d)) {
				vals[count++] = d;
			}
		}
		Object minObj = fieldInfo == null ? field.getMin() : fieldInfo.getMin();
		Object maxObj = fieldInfo == null ? field.getMax() : fieldInfo.getMax();
		double min = DMUtils.isNull(minObj) ? Double.NaN : DMUtils.getDoubleValue(minObj);
		double max = DMUtils.isNull(maxObj) ? Double.NaN : DMUtils.getDoubleValue(maxObj);
		if (Double.isNaN(min) || Double.isNaN(max)) {
			if (count == 0) {
				return null;
			}
			min = Double.POSITIVE_INFINITY;
			max = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < count; i++) {
				min = Math.min(min, vals[i]);
				max = Math.max(max, vals[i]);
			}
		}
		double[] area = field.getFieldStatistics().getGraphDataArea();
		if (area != null && area.length == 2) {
			min = Math.max(min, area[0]);
			max = Math.min(max, area[1]);
		}
		if (max < min) {
			return null;
		}
		int numCatCount = Math.max(1, ConfigOptions.iNumberCategoryCount.intValue());
		double inc = (max - min) / numCatCount;
		int[] counts = new int[numCatCount];
		for (int i = 0; i < count; i++) {
			double d = vals[i];
			if (d < min || d > max) {
				continue;
			}
			int index = inc > 0 ? (int) Math.floor((d - min) / inc) : 0;
			counts[Math.max(0, Math.min(numCatCount - 1, index))]++;
		}

		boolean isDate = field.getDataType() == 13;
		Table table = new Table(new String[] { COL_CATEGORY, COL_VALUE });
		table.newLast(new Object[] { edgeLabel(field, fieldInfo, isDate, firstDate, min), Integer.valueOf(0) });
		for (int i = 0; i < numCatCount; i++) {
			table.newLast(new Object[] { edgeLabel(field, fieldInfo, isDate, firstDate, min + inc * (i + 1)),
					Integer.valueOf(counts[i]) });
		}
		return table;
	}

	/**
	 * A bin edge: a date of the kind of the field's values for datetime fields, a Double
	 * otherwise; formatted for display unless the table is one of several nodes (fieldInfo).
	 */
	private static Object edgeLabel(DMField field, FieldInfoCluster fieldInfo, boolean isDate, Object firstDate,
			double value) {
		Object edge;
		if (isDate) {
			long time = (long) value;
			if (firstDate instanceof java.sql.Date) {
				edge = new java.sql.Date(time);
			} else if (firstDate instanceof Time) {
				edge = new Time(time);
			} else {
				edge = new Date(time);
			}
		} else {
			edge = Double.valueOf(value);
		}
		return fieldInfo == null ? ControlUtils.format(field, edge) : edge;
	}

	/**
	 * Least-squares line y = a + b * x through the pairs of x and y that both hold numbers (dates
	 * as milliseconds): {a, b}. Null with fewer than two pairs or when all x are equal.
	 */
	public static double[] prepareRegressionLine(Sequence xVals, Sequence yVals) {
		if (xVals == null || yVals == null) {
			return null;
		}
		int len = Math.min(xVals.length(), yVals.length());
		double sx = 0, sy = 0, sxx = 0, sxy = 0;
		int n = 0;
		for (int i = 1; i <= len; i++) {
			Object ox = xVals.get(i);
			Object oy = yVals.get(i);
			if (DMUtils.isNull(ox) || DMUtils.isNull(oy)) {
				continue;
			}
			double x = DMUtils.getDoubleValue(ox);
			double y = DMUtils.getDoubleValue(oy);
			if (Double.isNaN(x) || Double.isNaN(y)) {
				continue;
			}
			sx += x;
			sy += y;
			sxx += x * x;
			sxy += x * y;
			n++;
		}
		if (n < 2) {
			return null;
		}
		double dxx = sxx - sx * sx / n;
		if (!(dxx > 0)) {
			return null;
		}
		double b = (sxy - sx * sy / n) / dxx;
		double a = (sy - b * sx) / n;
		return new double[] { a, b };
	}

	/**
	 * y of the regression line {a, b} (prepareRegressionLine) at x.
	 */
	public static double calcRegressionLine(double x, double[] args) {
		return args[0] + args[1] * x;
	}

	/**
	 * x where the regression line {a, b} reaches y; NaN for a level line.
	 */
	public static double calcRegressionLineX(double y, double[] args) {
		if (args[1] == 0) {
			return Double.NaN;
		}
		return (y - args[0]) / args[1];
	}

	/**
	 * A line through the points (Point2D.Double; nulls are skipped) in the current colour and
	 * stroke, its y kept between yMin and yMax (pixels). Curve type 2 and above smooth the line
	 * through the middles of its segments; other types join the points straight.
	 */
	@SuppressWarnings("rawtypes")
	public static void drawLine(Graphics2D g, ArrayList points, byte curveType, double yMax, double yMin) {
		List<Point2D.Double> pts = new ArrayList<Point2D.Double>();
		for (Object o : points) {
			if (o != null) {
				Point2D.Double p = (Point2D.Double) o;
				pts.add(new Point2D.Double(p.x, Math.max(yMin, Math.min(yMax, p.y))));
			}
		}
		if (pts.size() < 2) {
			return;
		}
		Path2D.Double path = new Path2D.Double();
		Point2D.Double p0 = pts.get(0);
		path.moveTo(p0.x, p0.y);
		if (curveType >= 2 && pts.size() > 2) {
			for (int i = 1; i < pts.size() - 1; i++) {
				Point2D.Double p = pts.get(i);
				Point2D.Double next = pts.get(i + 1);
				path.quadTo(p.x, p.y, (p.x + next.x) / 2, (p.y + next.y) / 2);
			}
			Point2D.Double last = pts.get(pts.size() - 1);
			path.lineTo(last.x, last.y);
		} else {
			for (int i = 1; i < pts.size(); i++) {
				path.lineTo(pts.get(i).x, pts.get(i).y);
			}
		}
		g.draw(path);
	}

	/** The outline of the ellipse in the box (x, y, w, h), in the current colour. */
	public static void drawOval(Graphics2D g, double x, double y, double w, double h) {
		g.draw(new Ellipse2D.Double(x, y, w, h));
	}

	/** The ellipse in the box (x, y, w, h) filled in the current colour. */
	public static void fillOval(Graphics2D g, double x, double y, double w, double h) {
		g.fill(new Ellipse2D.Double(x, y, w, h));
	}

	/** Text with its baseline starting at (x, y), in the current colour and font. */
	public static void drawString(Graphics2D g, String text, double x, double y) {
		if (text != null) {
			g.drawString(text, (float) x, (float) y);
		}
	}

	/**
	 * Colour of a dot that count points share, among dots shared by at most maxCount points: from
	 * blue for a single point to red for the most.
	 */
	public static Color getColor(int count, int maxCount) {
		double ratio = maxCount <= 1 ? 0 : (double) (count - 1) / (maxCount - 1);
		ratio = Math.max(0, Math.min(1, ratio));
		return Color.getHSBColor((float) (2.0 / 3.0 * (1 - ratio)), 1f, 0.85f);
	}

	/**
	 * A category value as shown in the charts and tables: text as it is, other values in the
	 * field's format; null stays null.
	 */
	public static Object getDispCat(Object val, DMField field) {
		if (val == null || val instanceof String) {
			return val;
		}
		return ControlUtils.format(field, val);
	}

	/**
	 * Fonts of the charts, in the IDE's font and size scaled to the display.
	 */
	public static GraphFonts getGraphFonts() {
		return getGraphFonts(false);
	}

	/**
	 * As getGraphFonts(); with boldTitles the axis titles are bold.
	 */
	public static GraphFonts getGraphFonts(boolean boldTitles) {
		String name = ConfigOptions.sFontName == null ? "Dialog" : ConfigOptions.sFontName;
		int size = ConfigOptions.iFontSize == null ? 12 : ConfigOptions.iFontSize.intValue();
		size = Math.max(6, IDEUtils.getScaledSize(size));
		int titleStyle = boldTitles ? Font.BOLD : Font.PLAIN;
		GraphFonts gfs = new GraphFonts();
		gfs.setTitleFont(new Font(name, Font.BOLD, size + 2));
		gfs.setXTitleFont(new Font(name, titleStyle, size));
		gfs.setYTitleFont(new Font(name, titleStyle, size));
		gfs.setXLabelFont(new Font(name, Font.PLAIN, size - 1));
		gfs.setYLabelFont(new Font(name, Font.PLAIN, size - 1));
		gfs.setLegendFont(new Font(name, Font.PLAIN, size - 1));
		gfs.setDataFont(new Font(name, Font.PLAIN, size - 2));
		return gfs;
	}

	/**
	 * Pixels a chart keeps at its left for the longest of the values as y axis labels (null shown
	 * as ControlConsts.DISP_NULL).
	 */
	public static int maxLength(Sequence seq) {
		BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		try {
			FontMetrics fm = g.getFontMetrics(getGraphFonts().getYLabelFont());
			int max = 0;
			int len = seq == null ? 0 : seq.length();
			for (int i = 1; i <= len; i++) {
				Object o = seq.get(i);
				String s = o == null ? ControlConsts.DISP_NULL : String.valueOf(o);
				max = Math.max(max, fm.stringWidth(s));
			}
			return max + 10;
		} finally {
			g.dispose();
		}
	}

	/**
	 * The image encoded in a format (IMAGE_JPG, IMAGE_GIF, anything else PNG).
	 */
	public static byte[] getImageBytes(BufferedImage bi, byte imageFmt) throws IOException {
		String formatName = "png";
		BufferedImage image = bi;
		if (imageFmt == IMAGE_JPG) {
			formatName = "jpg";
			// JPEG has no alpha channel
			image = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			g.drawImage(bi, 0, 0, null);
			g.dispose();
		} else if (imageFmt == IMAGE_GIF) {
			formatName = "gif";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, formatName, out);
		return out.toByteArray();
	}
}
