/*
 * Draws a pie of category counts with a legend to its right, reading the field's graph data again
 * on every paint. paintComponent gets the categories and counts from collectSlices, sizes the pie
 * from the room the legend leaves, and stores the arc of the "other" slice in otherArc. The mouse
 * listeners read otherArc to change the cursor and open the dialog, so a click on that slice only
 * works once a paint has run. When owner is set, the same code draws only the categories beyond
 * the shown ones.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Table;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.ControlConsts;
import com.renrorex.datamine.ide.control.ControlUtils;
import com.renrorex.datamine.ide.dialog.DialogOtherPie;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Pie chart of the frequencies of a categorical field (its graph data, the most frequent first).
 * At most ConfigOptions.iEnumCategoryCount slices are shown; the rest are joined into an "other"
 * slice, which opens a DialogOtherPie with the pie of those categories when clicked.
 */
public class PanelClassPie extends JPanel {
	private static final long serialVersionUID = 1L;

	private static final Color[] COLORS = { new Color(0x4E79A7), new Color(0xF28E2B), new Color(0x59A14F),
			new Color(0xE15759), new Color(0x76B7B2), new Color(0xEDC948), new Color(0xB07AA1), new Color(0xFF9DA7),
			new Color(0x9C755F), new Color(0xBAB0AC), new Color(0x1F77B4), new Color(0x2CA02C), new Color(0x9467BD),
			new Color(0x8C564B), new Color(0x17BECF), new Color(0xBCBD22) };
	private static final Color OTHER_COLOR = new Color(0xD0D0D0);
	private static final int GAP = 10;

	private DMField field;
	/** The dialog showing this pie of the other categories, null for the pie of a field. */
	private DialogOtherPie owner;
	/** The "other" slice as last painted, null when there is none. */
	private Arc2D.Double otherArc;

	public PanelClassPie() {
		this(null);
	}

	public PanelClassPie(DialogOtherPie owner) {
		this.owner = owner;
		setDoubleBuffered(true);
		setBackground(Color.WHITE);
		// Exports draw through paintComponent, so an export also rewrites otherArc.
		new GraphExporter(this) {
			public void paintG(Graphics g) {
				PanelClassPie.this.paintComponent(g);
			}
		};
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1 && isOnOther(e)) {
					// Each left click on the slice opens a further dialog for the current field.
					new DialogOtherPie(field).setVisible(true);
				}
			}
		});
		addMouseMotionListener(new MouseAdapter() {
			public void mouseMoved(MouseEvent e) {
				setCursor(isOnOther(e) ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
			}
		});
	}

	public void refresh(DMField field) {
		this.field = field;
		otherArc = null;
		repaint();
	}

	private boolean isOnOther(MouseEvent e) {
		// The owner check keeps the dialog's own pie from opening yet another dialog.
		return owner == null && field != null && otherArc != null && otherArc.contains(e.getX(), e.getY());
	}

	public void paintComponent(Graphics g) {
		g.clearRect(0, 0, getWidth(), getHeight());
		// Cleared before any early return, so an arc left from an earlier field or size can no
		// longer be hit by the mouse.
		otherArc = null;
		if (!isEnabled() || field == null) {
			return;
		}
		Table data = field.getGraphData();
		if (data == null || data.length() == 0) {
			return;
		}
		List<Object> cats = new ArrayList<Object>();
		List<Double> counts = new ArrayList<Double>();
		boolean hasOther = collectSlices(data, cats, counts);
		double total = 0;
		for (Double c : counts) {
			total += c;
		}
		// A sum of zero or less draws nothing, which also keeps the percentages below from
		// dividing by zero.
		if (total <= 0) {
			return;
		}

		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setFont(ConfigOptions.getFont() != null ? ConfigOptions.getFont() : g2.getFont());
		FontMetrics fm = g2.getFontMetrics();
		int n = cats.size();
		String[] texts = new String[n];
		int textWidth = 0;
		for (int i = 0; i < n; i++) {
			Object cat = cats.get(i);
			String name = cat == null ? ControlConsts.DISP_NULL : String.valueOf(cat);
			texts[i] = name + " (" + Math.round(counts.get(i)) + ", " + ControlUtils.formatPercent(counts.get(i) / total)
					+ ")";
			textWidth = Math.max(textWidth, fm.stringWidth(texts[i]));
		}
		int w = getWidth(), h = getHeight();
		int swatch = fm.getAscent();
		// Example: w=800, h=400, widest text 200, swatch 12 gives a legend of min(242, 360)=242,
		// d=min(528, 380)=380, px=10+(800-242-20-380)/2=89 and py=10.
		int legendWidth = Math.min(textWidth + swatch + 3 * GAP, w * 45 / 100);
		int d = Math.min(w - legendWidth - 3 * GAP, h - 2 * GAP);
		// Below 20 pixels the pie would be unreadable, so nothing at all is drawn.
		if (d < 20) {
			return;
		}
		int px = GAP + (w - legendWidth - 2 * GAP - d) / 2;
		int py = (h - d) / 2;

		// Arc2D measures angles counterclockwise from 3 o'clock, so 90 starts at 12 o'clock and
		// the negative extents run clockwise.
		double start = 90;
		g2.setStroke(new BasicStroke(1));
		for (int i = 0; i < n; i++) {
			double extent = 360.0 * counts.get(i) / total;
			Arc2D.Double arc = new Arc2D.Double(px, py, d, d, start, -extent, Arc2D.PIE);
			// collectSlices appends the "other" slice last.
			boolean isOther = hasOther && i == n - 1;
			// The palette repeats after 16 slices.
			g2.setColor(isOther ? OTHER_COLOR : COLORS[i % COLORS.length]);
			g2.fill(arc);
			g2.setColor(Color.WHITE);
			g2.draw(arc);
			if (isOther) {
				otherArc = arc;
			}
			// Only slices of at least 15 degrees (about 4.2% of the total) get a percentage. The
			// label sits at 0.33 of the diameter from the centre, on the slice's middle angle; sin
			// is subtracted because screen y grows downward.
			if (extent >= 15) {
				String pct = ControlUtils.formatPercent(counts.get(i) / total);
				double mid = Math.toRadians(start - extent / 2);
				double tx = px + d / 2.0 + Math.cos(mid) * d * 0.33 - fm.stringWidth(pct) / 2.0;
				double ty = py + d / 2.0 - Math.sin(mid) * d * 0.33 + fm.getAscent() / 2.0;
				g2.setColor(Color.BLACK);
				GraphUtil.drawString(g2, pct, tx, ty);
			}
			start -= extent;
		}

		int lx = w - legendWidth;
		int lineH = fm.getHeight() + 2;
		int ly = Math.max(GAP, (h - lineH * n) / 2);
		// Entries that would pass the bottom edge are dropped.
		for (int i = 0; i < n && ly + lineH <= h; i++) {
			g2.setColor(hasOther && i == n - 1 ? OTHER_COLOR : COLORS[i % COLORS.length]);
			g2.fillRect(lx, ly + (lineH - swatch) / 2, swatch, swatch);
			g2.setColor(Color.BLACK);
			GraphUtil.drawString(g2, texts[i], lx + swatch + GAP / 2, ly + (lineH + fm.getAscent()) / 2 - 1);
			ly += lineH;
		}
	}

	/**
	 * The shown categories (for display) and counts. The pie of a field shows the most frequent
	 * categories and, when there are more than the slice limit, an "other" slice of the rest
	 * (returns true); the pie of a DialogOtherPie shows that rest.
	 */
	private boolean collectSlices(Table data, List<Object> cats, List<Double> counts) {
		// A limit of at least 2 keeps at least one named slice next to "other". Example: limit 5
		// and 8 rows gives shown=4. The field's pie takes rows 1 to 4 plus "other" as the sum of
		// rows 5 to 8; the dialog takes rows 5 to 8.
		int max = Math.max(2, ConfigOptions.iEnumCategoryCount.intValue());
		int len = data.length();
		int shown = len > max ? max - 1 : len;
		int from = owner == null ? 1 : shown + 1;
		int to = owner == null ? shown : len;
		for (int i = from; i <= to; i++) {
			BaseRecord r = data.getRecord(i);
			// Table records are numbered from 1; field 0 holds the category and field 1 its count.
			cats.add(GraphUtil.getDispCat(r.getFieldValue(0), field));
			counts.add(DMUtils.getDoubleValue(r.getFieldValue(1)));
		}
		// With 5 rows and a limit of 5, all rows are shown and no "other" slice is added.
		if (owner != null || len <= max) {
			return false;
		}
		double other = 0;
		for (int i = shown + 1; i <= len; i++) {
			other += DMUtils.getDoubleValue(data.getRecord(i).getFieldValue(1));
		}
		cats.add(GraphConsts.OTHER);
		counts.add(other);
		return true;
	}
}
