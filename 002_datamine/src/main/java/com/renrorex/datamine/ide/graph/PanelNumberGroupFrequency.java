package com.renrorex.datamine.ide.graph;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.server.impl.FieldStatisticsImpl;

/**
 * Histogram of a number field split by the two values of a binary target (the field's group
 * frequency table), with the field's box plot above it; otherwise as PanelNumberFrequency. The
 * range is kept as the field's group graph data area.
 */
public abstract class PanelNumberGroupFrequency extends PanelNumberFrequency {
	private static final long serialVersionUID = 1L;

	private Sequence outerValues;

	public PanelNumberGroupFrequency() {
		super();
	}

	/**
	 * outerValues: the values of the field outside the whiskers of its box plot, null for none.
	 */
	public void refresh(DMField field, Sequence outerValues) {
		this.outerValues = outerValues;
		refresh(field);
	}

	protected Table getGraphTable() {
		return field.getGroupFrequencyTable();
	}

	protected Sequence getOuterValues() {
		return outerValues;
	}

	protected double[] getArea() {
		return field.getFieldStatistics().getGroupGraphDataArea();
	}

	protected void setArea(double[] area) {
		field.getFieldStatistics().setGroupGraphDataArea(area);
	}

	protected byte getGraphType() {
		return ConfigOptions.iNumberGroupFreqGraphType.byteValue();
	}

	protected void setGraphType(byte type) {
		ConfigOptions.iNumberGroupFreqGraphType = Byte.valueOf(type);
	}

	/**
	 * The group frequency table is part of the statistics against the target, so these are
	 * computed again.
	 */
	protected void countChanged() {
		if (field != null) {
			field.setTargetStatistics(false);
		}
		restatistics();
	}

	protected void recalcGraph() throws Exception {
		if (targetField == null) {
			return;
		}
		int count = ConfigOptions.iMaxRowCount.intValue();
		if (modelConfig.getModelType() == 0) {
			FieldStatisticsImpl.calcGroupGraphData(field, null, modelConfig.getSrcData(), targetField.getVarName(), count);
		} else {
			field.setGroupFrequencyTable(
					IDEClient.getGroupGraphData(modelConfig, field.getVarName(), targetField.getVarName(), count));
		}
	}
}
