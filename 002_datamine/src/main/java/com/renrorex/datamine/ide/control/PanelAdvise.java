package com.renrorex.datamine.ide.control;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.util.Variant;
import com.renrorex.datamine.Consts;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.dialog.DialogAdvise;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Advice tab of a model sheet: runs the association analysis of the model data for one value of
 * the target (DialogAdvise, Advisor) and lists the rules found with their support, or with their
 * lift, best first. When variables are marked actionable, only the rules that hold at least one of
 * them are listed.
 */
public class PanelAdvise extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Support advice when true, lift advice otherwise */
	private boolean isSupport;

	private ModelConfig modelConfig;

	/** Target name and type the value list was made for */
	private String targetName;
	private byte targetType;

	private RQLabel targetLabel = new RQLabel(IdeMessage.get().getMessage("public.targetvar"));
	private RQLabel targetNameLabel = new RQLabel();
	private RQLabel valueLabel = new RQLabel(IdeMessage.get().getMessage("public.targetvalue"));
	private JComboBoxEx valueCombo = new JComboBoxEx();
	private RQButton runButton = new RQButton();

	private JTableEx resultTable = new JTableEx() {
		private static final long serialVersionUID = 1L;

		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	public PanelAdvise(boolean isSupport) {
		super(new BorderLayout());
		this.isSupport = isSupport;
		init();
	}

	/**
	 * The config of the model sheet, null when the tab is closed. A new target (or target type)
	 * renews the value list and clears the rules shown.
	 */
	public void setModelConfig(ModelConfig mc) {
		this.modelConfig = mc;
		DMField target = getTarget();
		if (target == null) {
			targetName = null;
			targetNameLabel.setText("");
			valueCombo.setListData(new Object[0]);
			clearResult();
		} else if (!target.getVarName().equals(targetName) || target.getDataType() != targetType) {
			targetName = target.getVarName();
			targetType = target.getDataType();
			targetNameLabel.setText(targetName);
			resetValues(target);
			clearResult();
		}
		runButton.setEnabled(target != null);
	}

	private void init() {
		runButton.setText(IdeMessage.get().getMessage("paneladvise.run"));
		runButton.setEnabled(false);
		runButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				advise();
			}
		});
		valueCombo.setPreferredSize(new Dimension(IDEUtils.getScaledSize(150),
				ControlConsts.getScaledHeight()));

		JPanel panelNorth = new JPanel(new GridBagLayout());
		panelNorth.add(targetLabel, IDEUtils.getGBC(0, 0));
		panelNorth.add(targetNameLabel, IDEUtils.getGBC(0, 1));
		panelNorth.add(valueLabel, IDEUtils.getGBC(0, 2));
		panelNorth.add(valueCombo, IDEUtils.getGBC(0, 3));
		panelNorth.add(runButton, IDEUtils.getGBC(0, 4));
		// The stretchable empty panel keeps the controls packed to the left.
		panelNorth.add(new JPanel(), IDEUtils.getGBC(0, 5, true));

		add(panelNorth, BorderLayout.NORTH);
		add(new JScrollPane(resultTable), BorderLayout.CENTER);
	}

	/**
	 * The target the analysis runs for: the first target, as in DMUtils.preA. Null without one.
	 */
	private DMField getTarget() {
		if (modelConfig == null || modelConfig.getModelMetaData() == null) {
			return null;
		}
		List<DMField> targets = modelConfig.getModelMetaData().getTargetFields();
		return targets == null || targets.isEmpty() ? null : targets.get(0);
	}

	/**
	 * A categorical target offers its class values (the field's list values, else the distinct
	 * values of the data), the positive class of a binary target first chosen. A numerical target
	 * takes a typed number; its quartiles are offered, as Advisor looks up the quarter of the
	 * value.
	 */
	private void resetValues(DMField target) {
		boolean hasStatistics = target.getFieldStatistics() != null;
		if (Consts.isContinuous(target.getDataType())) {
			List<Object> values = new ArrayList<Object>();
			if (hasStatistics) {
				Object[] quartiles = new Object[] { target.getLwquar(), target.getMedian(), target.getUpquar() };
				for (Object q : quartiles) {
					if (q instanceof Number && !values.contains(q)) {
						values.add(q);
					}
				}
			}
			valueCombo.setListData(values);
			valueCombo.setEditable(true);
			return;
		}
		valueCombo.setEditable(false);
		Sequence values = DMUtils.getFieldValues(target);
		if (values.length() == 0) {
			values = getDataValues(target.getVarName());
		}
		Vector<Object> codes = new Vector<Object>();
		Vector<String> disps = new Vector<String>();
		for (int i = 1, len = values.length(); i <= len; i++) {
			codes.add(values.get(i));
			disps.add(Variant.toString(values.get(i)));
		}
		valueCombo.x_setData(codes, disps);
		if (hasStatistics && target.getTarget1() != null) {
			valueCombo.x_setSelectedCodeItem(target.getTarget1());
		}
	}

	/**
	 * Distinct values of the column name of the model data without the missing value; empty when
	 * it cannot be read.
	 */
	private Sequence getDataValues(String name) {
		Sequence result = new Sequence();
		DMCTable data = modelConfig.getSrcData();
		if (data == null) {
			return result;
		}
		try {
			Sequence col = data.getCol(name);
			Sequence values = col == null ? null : col.id(null);
			for (int i = 1, len = values == null ? 0 : values.length(); i <= len; i++) {
				if (!DMUtils.isNull(values.get(i))) {
					result.add(values.get(i));
				}
			}
		} catch (Exception e) {
			DMUtils.error(e);
		}
		return result;
	}

	/**
	 * The chosen target value; null, after telling why, when there is none.
	 */
	private Object getTargetValue(DMField target) {
		if (Consts.isContinuous(target.getDataType())) {
			Object value = valueCombo.isEditable() ? valueCombo.getEditor().getItem() : valueCombo.getSelectedItem();
			Number n = value instanceof Number ? (Number) value
					: Variant.parseNumber(value == null ? null : value.toString());
			if (n == null) {
				IDEUtils.showMessageDialog(MINING.getInstance(),
						IdeMessage.get().getMessage("paneladvise.numbervalue"));
			}
			return n;
		}
		Object value = valueCombo.getSelectedIndex() < 0 ? null : valueCombo.x_getSelectedItem();
		if (value == null) {
			IDEUtils.showMessageDialog(MINING.getInstance(),
					IdeMessage.get().getMessage("paneladvise.novalues", target.getVarName()));
		}
		return value;
	}

	private void advise() {
		DMField target = getTarget();
		if (target == null) {
			IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("panelmodel.settarget"));
			return;
		}
		Object targetValue = getTargetValue(target);
		if (targetValue == null) {
			return;
		}
		final ModelMetaData mmd = modelConfig.getModelMetaData();
		DialogAdvise dialog = new DialogAdvise(modelConfig, targetValue, isSupport) {
			private static final long serialVersionUID = 1L;

			public boolean adviseFinished(Table rt, Table transTable) {
				if (rt == null) {
					return false;
				}
				final String[] names = rt.dataStruct().getFieldNames();
				final List<Object[]> rows = toRows(rt, mmd);
				// The run ends on the worker thread; the table is filled on the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						showResult(names, rows);
					}
				});
				return true;
			}
		};
		dialog.setVisible(true);
	}

	/**
	 * The rules of rt (Var1, Range1 ... Var4, Range4, Support or Lift) as rows of the shown table:
	 * the ranges as text, rules without a positive measure (Association's unfilled slots) left
	 * out, limited to rules on actionable variables when there are any, best first.
	 */
	private List<Object[]> toRows(Table rt, ModelMetaData mmd) {
		Set<String> actionables = new HashSet<String>();
		for (DMField field : mmd.getFieldList()) {
			if (field.isActionable() && !field.isTarget()) {
				actionables.add(field.getVarName());
			}
		}
		int fieldCount = rt.dataStruct().getFieldCount();
		int vloc = fieldCount - 1;
		List<Object[]> rows = new ArrayList<Object[]>();
		for (int r = 1, len = rt.length(); r <= len; r++) {
			BaseRecord rec = rt.getRecord(r);
			Object measure = rec.getFieldValue(vloc);
			if (!(measure instanceof Number)) {
				continue;
			}
			double d = ((Number) measure).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d) || d <= 0) {
				continue;
			}
			Object[] row = new Object[fieldCount + 1];
			boolean isActionable = actionables.isEmpty();
			for (int c = 0; c + 1 < vloc; c += 2) {
				String name = (String) rec.getFieldValue(c);
				isActionable |= actionables.contains(name);
				row[c + 1] = name;
				row[c + 2] = rangeText(mmd.getDMField(name), rec.getFieldValue(c + 1));
			}
			if (!isActionable) {
				continue;
			}
			row[fieldCount] = Double.valueOf(d);
			rows.add(row);
		}
		final int mloc = fieldCount;
		Collections.sort(rows, new Comparator<Object[]>() {
			public int compare(Object[] o1, Object[] o2) {
				return Double.compare(((Double) o2[mloc]).doubleValue(), ((Double) o1[mloc]).doubleValue());
			}
		});
		return rows;
	}

	/**
	 * A range of Advisor as text: the quarter [low, up] of a numerical variable as "<=up",
	 * "(low, up]" or ">low" (Sgnv puts a value equal to a cut point in the lower quarter), the
	 * values of a categorical one separated by commas.
	 */
	private String rangeText(DMField field, Object range) {
		if (!(range instanceof Sequence)) {
			return valueText(range);
		}
		Sequence seq = (Sequence) range;
		if (field != null && Consts.isContinuous(field.getDataType()) && seq.length() == 2) {
			Object low = seq.get(1);
			Object up = seq.get(2);
			if (low == null) {
				return "<=" + Variant.toString(up);
			} else if (up == null) {
				return ">" + Variant.toString(low);
			}
			return "(" + Variant.toString(low) + ", " + Variant.toString(up) + "]";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 1, len = seq.length(); i <= len; i++) {
			if (i > 1) {
				sb.append(", ");
			}
			sb.append(valueText(seq.get(i)));
		}
		return sb.toString();
	}

	private String valueText(Object value) {
		return value == null ? IdeMessage.get().getMessage("public.missvalue") : Variant.toString(value);
	}

	private void showResult(String[] names, List<Object[]> rows) {
		List<Object> titles = new ArrayList<Object>();
		titles.add(IdeMessage.get().getMessage("public.index"));
		for (String name : names) {
			titles.add(name);
		}
		resultTable.resetColumns(titles);
		resultTable.setIndexCol(0);
		for (Object[] row : rows) {
			resultTable.addRow(row, false);
		}
		int mloc = names.length;
		resultTable.setColumnEditable(mloc, false, JLabel.RIGHT, isSupport ? "0.00%" : "0.00");
		resultTable.fitTableColumns();
	}

	private void clearResult() {
		resultTable.resetColumns(new ArrayList<Object>());
	}
}
