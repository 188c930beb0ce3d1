/*
 * Shows a field's missing-value share and its distinct-value count in a one-row, read-only table.
 * initView creates that single row, and refresh writes into it.
 */
package com.renrorex.datamine.ide.control;

import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.FormatCellRenderer;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.metadata.DMField;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PanelClassStatistics extends JPanel {
    private static final long serialVersionUID = 1L;

    private JTableEx table = new JTableEx(new String[]{
            ControlConsts.LABEL_MISS,
            ControlConsts.LABEL_CARD
    });

    private JScrollPane scrollPane = new JScrollPane(table);

    public PanelClassStatistics() {
        initView();
    }

    /**
     * A dash goes into both cells when there is no field or its statistics are not computed. This
     * relies on row 0 created in initView.
     */
    public void refresh(DMField field) {
        if (field == null || !field.isStatistics()) {
            table.data.setValueAt("-", 0, 0);
            table.data.setValueAt("-", 0, 1);
        } else {
            // The miss value is shown with the percent format, and the card value with "#.#".
            table.data.setValueAt(new Double(field.getMiss()), 0, 0);
            table.data.setValueAt(new Integer(field.getCard()), 0, 1);
        }
    }

    private void initView() {
        setLayout(new BorderLayout());

        add(scrollPane, BorderLayout.CENTER);
        // This row is the only row, and refresh writes to it by index 0 and never adds or removes
        // rows.
        table.addRow();
        table.setColumnEditable(ControlConsts.LABEL_MISS, false);
        table.setColumnEditable(ControlConsts.LABEL_CARD, false);
        table.getColumn(0).setCellRenderer(new FormatCellRenderer(ConfigOptions.sPercentFormat));
        table.getColumn(1).setCellRenderer(new FormatCellRenderer("#.#"));
        table.clearSelection();
        table.setCellSelectionEnabled(false);
    }
}
