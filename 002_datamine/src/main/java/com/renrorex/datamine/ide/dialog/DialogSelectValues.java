package com.renrorex.datamine.ide.dialog;

import com.quatafen.dm.Sequence;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.control.base.TableSelect;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollPane;

/**
 * Chooses the values of a categorical target whose statistics are shown in columns of their own
 * (the target's table column names, DMField.getTableRTColNames).
 */
public class DialogSelectValues extends RQDialog {
	private static final long serialVersionUID = 1L;

	private static final int COL_VALUE = 1;

	private TableSelect table = new TableSelect(new String[] { IdeMessage.get().getMessage("public.index"),
			IdeMessage.get().getMessage("public.classvalue"), IdeMessage.get().getMessage("public.select") });
	private String[] selectedValues;

	public DialogSelectValues() {
		super(IdeMessage.get().getMessage("dialogselectvalues.title"), 400, 450);
		table.setColumnEditable(COL_VALUE, false);
		panelCenter.add(new JScrollPane(table), BorderLayout.CENTER);
		resetScaledSize();
	}

	/**
	 * Lists the values of the field (its class values, or the distinct values of the model's data)
	 * with its current column names checked.
	 */
	public void setConfig(ModelConfig mc, DMField field) {
		selectedValues = field.getTableRTColNames();
		Sequence values = DMUtils.getFieldValues(field);
		try {
			if (selectedValues == null) {
				selectedValues = DMUtils.getDefaultRTColNames(mc, field);
			}
			if (values.length() == 0 && mc.getModelType() == 0 && mc.getSrcData() != null) {
				values = DMUtils.getFixCol(mc.getSrcData(), field.getVarName()).id(null);
			}
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
		List<String> selected = Arrays.asList(selectedValues == null ? new String[0] : selectedValues);
		table.removeAllRows();
		int len = values == null ? 0 : values.length();
		for (int i = 1; i <= len; i++) {
			Object val = values.get(i);
			if (DMUtils.isNull(val)) {
				continue;
			}
			String name = val.toString();
			table.addRow(new Object[] { null, name, Boolean.valueOf(selected.contains(name)) }, false);
		}
	}

	protected boolean okAction(ActionEvent e) {
		String[] names = table.getSelectedNames();
		if (names.length == 0) {
			IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("dialogselectvalues.noselect"));
			return false;
		}
		selectedValues = names;
		return true;
	}

	/**
	 * The values checked when OK closed the dialog; otherwise the column names the field had.
	 */
	public String[] getSelectedValues() {
		return selectedValues;
	}
}
