/*
 * Draws a line chart from a table handed in by refresh against an ID or time axis, with the field
 * giving the y title, in a panel widened by the timeline scale. refresh stores the table, field
 * and timeline settings and repaints. paintComponent checks canDrawGraph, filters rows with
 * filterData, derives chart settings in createGraphProperty and draws through
 * StatisticGraph.drawLine. Subclasses provide the view rectangle, and a right-click export reuses
 * paintComponent.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.cellset.graph.GraphProperty;
import com.quatafen.cellset.graph.config.GraphFonts;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Table;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.control.base.RQMenuItem;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;

public abstract class PanelTimeSeriesPerformance extends JPanel {

	private static final long serialVersionUID = 1L;

	private Table tableData;
	private DMField field;
	private TimelineSet timelineSet;
	/**
	 * Set to true to skip painting entirely, without even clearing the panel.
	 */
	public boolean preventPaint = false;

	public abstract Rectangle getViewRect();

	public void setTimelineSet(TimelineSet ts) {
		timelineSet = ts;
	}

	public void refresh(Table data, DMField field, TimelineSet ts) {
		tableData = data;
		this.field = field;
		timelineSet = ts;
		repaint();
	}

	public PanelTimeSeriesPerformance() {
		try {
			initComponent();
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	/**
	 * Height stays the view height, and width is multiplied by timelineSet.scale and truncated:
	 * 640 at scale 1.5 gives 960.
	 */
	public Dimension getPreferredSize() {
		Rectangle rect = getViewRect();
		if (timelineSet == null) {
			return new Dimension(rect.width, rect.height);
		} else {
			return new Dimension((int) (rect.width * timelineSet.scale), rect.height);
		}
	}

	public void paintComponent(Graphics g) {
		if (preventPaint)
			return;
		Graphics2D g2D = (Graphics2D) g;
		Dimension d = getPreferredSize();
		g2D.clearRect(0, 0, d.width, d.height);
		if (!canDrawGraph(field))
			return;

		Table dispData;
		try {
			// A filtering failure is reported and nothing is drawn, leaving the cleared panel.
			dispData = filterData(tableData);
		} catch (Exception e) {
			IDEUtils.showException(e);
			return;
		}
		try {
			GraphProperty gp = createGraphProperty(dispData);
			StatisticGraph.drawLine(g2D, dispData, gp, true, 1.0f, 0, 0, timelineSet.idField);
		} catch (Throwable t) {
			DMUtils.error(t);
		}
	}

	/**
	 * The field only needs to exist and pass the time-series type check, because the rows come
	 * from the table given to refresh.
	 */
	public boolean canDrawGraph(DMField field) {
		if (!isEnabled())
			return false;
		if (field == null)
			return false;
		if (!DMUtils.isSupporttedTimeSeriesTargetType(field.getDataType()))
			return false;
		if (tableData == null)
			return false;

		return true;
	}

	/**
	 * Keeps rows whose column-1 value is non-null, unless nulls are kept, and whose column-0 id
	 * lies inside the inclusive bounds. NaN leaves a bound open. With no bound set and nulls kept,
	 * the input table is returned as is.
	 */
	private Table filterData(Table data) throws ParseException {
		boolean caseMin = !Double.isNaN(timelineSet.xMin);
		boolean caseMax = !Double.isNaN(timelineSet.xMax);
		if (caseMin || caseMax || !timelineSet.keepNull) {
			Table dispTable = new Table(data.dataStruct());
			long xMinLong = 0;
			long xMaxLong = 0;
			if (caseMin)
				xMinLong = Double.valueOf(timelineSet.xMin).longValue();
			if (caseMax)
				xMaxLong = Double.valueOf(timelineSet.xMax).longValue();
			// Column 1 is read as the value whatever the field is, so the table is expected to
			// hold the id first and the value second.
			int fieldIndex = 1;
			int len = data.length();
			for (int i = 1; i <= len; i++) {
				BaseRecord record = data.getRecord(i);
				Object val = record.getFieldValue(fieldIndex);
				if (val == null && !timelineSet.keepNull)
					continue;
				Object idVal = record.getFieldValue(0);
				Long longVal;
				// Dates compare by epoch milliseconds and numbers by longValue, against bounds
				// truncated the same way: xMax 50.7 keeps id 50 and drops 51.
				if (timelineSet.dateType != -1) {
					longVal = ((Date) idVal).getTime();
				} else {
					longVal = ((Number) idVal).longValue();
				}
				if (caseMin && longVal.compareTo(xMinLong) < 0)
					continue;
				if (caseMax && longVal.compareTo(xMaxLong) > 0)
					continue;
				dispTable.newLast(record.getFieldValues());
			}
			return dispTable;
		}

		return data;
	}

	private final int tickSpacing = 200;

	private GraphProperty createGraphProperty(Table data) {
		GraphProperty gp = new GraphProperty();
		gp.setGraphBackColor(Color.WHITE);
		gp.setIgnoreNull(true);
		gp.setDisplayDataFormat("#.#");
		gp.setType((byte) 12);
		gp.setBarDistance(0);
		gp.setFonts(GraphUtil.getGraphFonts(false));

		Dimension d = getPreferredSize();
		gp.setH(d.height);
		gp.setW(d.width);
		// The tick target is (width - 100) / 200 + 1. The first of target, target - 1, target + 1
		// and target - 2 that divides the row count sets the label step. Width 1000 gives 5, so 30
		// rows use 5 ticks and an interval of 6. 13 rows fit none of 5, 4, 6, 3 and use 13/5 = 2.
		int perfectTickNum = (d.width - 100) / tickSpacing + 1;
		int xInterval = 0;
		int[] tickNums = { perfectTickNum, perfectTickNum - 1, perfectTickNum + 1, perfectTickNum - 2 };
		int dataLen = data.length();
		for (int i = 0; i < tickNums.length; i++) {
			if (dataLen % tickNums[i] == 0) {
				xInterval = dataLen / tickNums[i];
				break;
			}
		}
		if (xInterval == 0)
			xInterval = dataLen / perfectTickNum;
		gp.setXInterval(xInterval);
		String xTitle = "ID_AUTO";
		if (timelineSet != null) {
			if (timelineSet.idField != null)
				xTitle = timelineSet.idField.getVarName();
		}
		gp.setXTitle(xTitle);
		gp.setYTitle(field.getVarName());

		// Only timeline dateType 2 widens the right margin, and a missing timeline set keeps 20.
		if (timelineSet != null && timelineSet.dateType == 2) {
			gp.setRightMargin(50);
		} else {
			gp.setRightMargin(20);
		}
		gp.setDrawShade(false);
		gp.setLineThick((byte) 3);
		gp.setRaisedBorder(false);
		gp.setBorder((byte) 0, 1.0f, Color.BLACK, false);
		gp.setGradientColor(false);
		gp.setShowOverlapText(false);
		gp.setCurveType((byte) 1);
		gp.setDrawLineDot(false);

		gp.setGraphTitle("");
		gp.setLink("www");
		gp.setLegendLink("www");

		GraphFonts gfs = GraphUtil.getGraphFonts();
		gp.setFonts(gfs);
		return gp;
	}

	/**
	 * The 500 ms tooltip delays are set on the shared ToolTipManager, so they apply to every
	 * component. Each right-click creates a new popup with the export item, and that export
	 * repaints via paintComponent.
	 */
	private void initComponent() {
		setDoubleBuffered(true);
		ToolTipManager.sharedInstance().registerComponent(this);
		ToolTipManager.sharedInstance().setInitialDelay(500);
		ToolTipManager.sharedInstance().setReshowDelay(500);

		GraphExporter ge = new GraphExporter(this, false) {
			public void paintG(Graphics g) {
				PanelTimeSeriesPerformance.this.paintComponent(g);
			}
		};
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3 && e.getClickCount() == 1) {
					JPopupMenu pm = new JPopupMenu();
					RQMenuItem mi = ge.getExportMenu();
					pm.add(mi);
					pm.show(PanelTimeSeriesPerformance.this, e.getX(), e.getY());
				}
			}
		});
	}
}
