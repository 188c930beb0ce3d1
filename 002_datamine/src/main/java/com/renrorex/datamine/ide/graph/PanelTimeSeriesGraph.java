/*
 * Draws one field's graph data as a line chart against an ID or time axis, in a panel whose width
 * is the view rectangle stretched by the timeline scale. refresh stores the field and timeline
 * settings and repaints. paintComponent then checks canDrawGraph, narrows rows with filterData,
 * builds chart settings with createGraphProperty and passes both to StatisticGraph.drawLine. A
 * right-click offers export, which repaints through the same paintComponent.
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

public abstract class PanelTimeSeriesGraph extends JPanel {

	private static final long serialVersionUID = 1L;

	private DMField field;
	private TimelineSet timelineSet;
	/**
	 * When true, paintComponent returns before clearing, so the last drawing stays in place.
	 */
	public boolean preventPaint = false;

	public abstract Rectangle getViewRect();

	public void setTimelineSet(TimelineSet ts) {
		timelineSet = ts;
	}

	public void refresh(DMField field, TimelineSet ts) {
		this.field = field;
		timelineSet = ts;
		repaint();
	}

	public PanelTimeSeriesGraph() {
		try {
			initComponent();
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	/**
	 * Only the width follows the timeline zoom: an 800-pixel view at scale 2.5 asks for 2000,
	 * while the height stays the view height.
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
		// The panel is cleared before any early return, so a graph that cannot be drawn shows
		// blank.
		g2D.clearRect(0, 0, d.width, d.height);
		if (!canDrawGraph(field))
			return;

		Table data = field.getGraphData();
		// filterData reads timelineSet without a null check, so it must be set before a drawable
		// field is painted. If filtering fails, data still holds the unfiltered table and all rows
		// are drawn.
		try {
			data = filterData(data);
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
		try {
			GraphProperty gp = createGraphProperty(data);
			StatisticGraph.drawLine(g2D, data, gp, true, 1.0f, 0, 0, timelineSet.idField);
		} catch (Throwable t) {
			DMUtils.error(t);
		}
	}

	public boolean canDrawGraph(DMField field) {
		if (!isEnabled())
			return false;
		if (field == null)
			return false;
		if (!DMUtils.isSupporttedTimeSeriesTargetType(field.getDataType()))
			return false;
		if (field.getGraphData() == null)
			return false;

		return true;
	}

	/**
	 * Copies matching rows into a new table of the same structure, or returns data itself when no
	 * bound is set and nulls are kept. NaN marks an unset bound. Bounds are truncated to long and
	 * are inclusive, so xMin 100.9 keeps id 100 and drops 99.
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
			int fieldIndex = data.dataStruct().getFieldIndex(field.getVarName());
			int len = data.length();
			// Records are read from index 1 through length.
			for (int i = 1; i <= len; i++) {
				BaseRecord record = data.getRecord(i);
				Object val = record.getFieldValue(fieldIndex);
				if (val == null && !timelineSet.keepNull)
					continue;
				Object idVal = record.getFieldValue(0);
				Long longVal;
				// Any dateType but -1 expects a Date in column 0, compared as epoch milliseconds;
				// otherwise column 0 must be a Number.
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
			data = dispTable;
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
		// Aims for about one tick per 200 pixels after a 100-pixel allowance, then takes the first
		// nearby count that divides the rows evenly. Width 1000 gives 5, tried as 5, 4, 6, 3, so
		// 24 rows take 4 ticks and label every 6th row. 7 rows fit none and fall back to 7/5 = 1.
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

		gp.setRightMargin(20);

		gp.setDrawShade(false);
		gp.setLineThick((byte) 3);
		gp.setRaisedBorder(false);
		gp.setBorder((byte) 0, 1.0f, Color.BLACK, false);
		gp.setGradientColor(false);
		gp.setShowOverlapText(false);
		gp.setCurveType((byte) 1);

		gp.setDrawLineDot(false);

		GraphFonts gfs = GraphUtil.getGraphFonts();
		gp.setFonts(gfs);

		gp.setGraphTitle("");
		gp.setLink("www");
		gp.setLegendLink("www");
		return gp;
	}

	/**
	 * The exporter's paintG calls paintComponent so exports match the screen. Each single
	 * right-click builds a new popup holding the exporter's menu item.
	 */
	private void initComponent() {
		setDoubleBuffered(true);
		ToolTipManager.sharedInstance().registerComponent(this);
		ToolTipManager.sharedInstance().setInitialDelay(500);
		ToolTipManager.sharedInstance().setReshowDelay(500);

		GraphExporter ge = new GraphExporter(this, false) {
			public void paintG(Graphics g) {
				PanelTimeSeriesGraph.this.paintComponent(g);
			}
		};
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3 && e.getClickCount() == 1) {
					JPopupMenu pm = new JPopupMenu();
					RQMenuItem mi = ge.getExportMenu();
					pm.add(mi);
					pm.show(PanelTimeSeriesGraph.this, e.getX(), e.getY());
				}
			}
		});
	}
}
