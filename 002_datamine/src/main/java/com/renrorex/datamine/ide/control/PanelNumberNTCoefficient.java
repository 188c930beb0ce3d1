/*
 * Shows the Pearson and Spearman correlation coefficients of a field in a one-row, read-only
 * table. refresh reads both values from the field and shows "-" for NaN.
 */
package com.renrorex.datamine.ide.control;

import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.ModelConfig;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PanelNumberNTCoefficient extends JPanel{
	private static final long serialVersionUID = 1L;

	public PanelNumberNTCoefficient() {
		super(new BorderLayout());
		initTable();
	}
	
	private final String numberFormat = "#.####";
	
	/**
	 * 初始化表格
	 */
	private void initTable() {
		// The table field is declared further down, but instance initializers run before the
		// constructor body, so it already exists here.
		add(new JScrollPane(this.table), BorderLayout.CENTER);
		int cc = this.table.getColumnCount();
		for (int c = 0; c < cc; c++) {
			// Both columns are made read-only and given numberFormat.
			this.table.setColumnEditable(c, false, 4, this.numberFormat);
		}
		
		table.acceptText();
		// The single row is created here because refresh writes only to row 0.
		table.addRow(new Object[] { "-", "-" });
		table.clearSelection();
		table.setCellSelectionEnabled(false);	
	}
	
	/**
	 * 刷新相关关系数
	 * @param mc
	 * @param field
	 */
	public void refresh(ModelConfig mc, DMField field) {
		double pearson = field.getPearson();
		// A NaN coefficient is shown as "-" rather than as a number.
		Object oPearson = Double.isNaN(pearson)? "-" : Double.valueOf(pearson);
		double spearman = field.getSpearman();
		Object oSpearman = Double.isNaN(spearman)? "-": Double.valueOf(spearman);
		
		table.setValueAt(oPearson, 0, this.pearsonCol);
		table.setValueAt(oSpearman, 0, this.spearmanCol);
	}	
	
	/**
	 * These indexes must match the header order given to the table below.
	 */
	private final int pearsonCol = 0;
	private final int spearmanCol = 1;
	private JTableEx table = new JTableEx(new String[] { "Pearson", "Spearman" });  
}
