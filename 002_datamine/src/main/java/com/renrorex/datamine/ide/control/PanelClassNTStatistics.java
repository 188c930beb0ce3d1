/*
 * Shows per-class statistics of a field's target (class, frequency, mean, deviation, median, min,
 * max and a z statistic) in a read-only grid. refresh stores the field and loads its group target
 * statistics table, and a header click re-sorts that same table and reloads it. The sort column
 * and direction live in static ConfigOptions fields, so the last choice is applied on every fill,
 * including later refreshes. The abstract redraw lets the enclosing view react after a re-sort.
 */
package com.renrorex.datamine.ide.control;

import com.quatafen.common.Escape;
import com.quatafen.dm.Context;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public abstract class PanelClassNTStatistics extends JPanel {
    private static final long serialVersionUID = 1L;

    private DMField field;

    private JTableEx table = new JTableEx(new String[]{
            IdeMessage.get().getMessage("public.classific"),
            IdeMessage.get().getMessage("public.frequence"),
            ControlConsts.LABEL_AVG,
            ControlConsts.LABEL_SD,
            ControlConsts.LABEL_MEDIAN,
            ControlConsts.LABEL_MIN,
            ControlConsts.LABEL_MAX,
            ControlConsts.LABEL_ZSTAT
    }) {
        // Clicking a header sorts by that column; clicking the same column again toggles the order
        public void tableHeaderClicked(int col) {
            // With no field or no statistics table there is nothing to sort, so the click changes
            // neither the stored sort state nor the grid.
            if (field == null) return;
            Table groupDescStatisticsTable = field.getGroupTargetStatisticsTable();
            if (groupDescStatisticsTable == null) return;

            // Example: if column 2 is sorted ascending, clicking column 2 gives descending, while
            // clicking column 3 starts ascending on column 3.
            boolean asc = true;
            if (ConfigOptions.iCNTSCol != null && col == ConfigOptions.iCNTSCol) {
                asc = !ConfigOptions.bCNTSAsc;
            }
            ConfigOptions.iCNTSCol = col;
            ConfigOptions.bCNTSAsc = asc;

            // The grid is emptied before fillTable because fillTable only appends rows.
            table.acceptText();
            table.removeAllRows();
            table.clearSelection();

            fillTable(groupDescStatisticsTable);

            PanelClassNTStatistics.this.redraw();
        }
    };

    public abstract void redraw();

    public PanelClassNTStatistics() {
        super(new BorderLayout());
        initView();
    }

    /**
     * Column 0 is the class label and gets no number format, while every other column uses the
     * configured number format, and no column can be edited.
     */
    private void initView() {
        add(new JScrollPane(table), BorderLayout.CENTER);
        int cc = table.getColumnCount();
        for (int i = 0; i < cc; i++) {
            table.setColumnEditable(i, false, -1, i == 0 ? null : ConfigOptions.sNumberFormat);
        }
    }

    public void refresh(ModelConfig mc, DMField f) {
        table.acceptText();
        table.removeAllRows();
        table.clearSelection();

        // The field is stored even when it is null, so a later header click sees the current field
        // and returns early.
        field = f;
        if (f == null) return;
        Table groupTargetStatisticsTable = f.getGroupTargetStatisticsTable();
        if (groupTargetStatisticsTable == null) return;

        fillTable(groupTargetStatisticsTable);
    }

    private void fillTable(Table groupDescStatisticsTable) {
        // A null column index means no sort was chosen, and records keep the table's own order.
        if (ConfigOptions.iCNTSCol != null) {
            int col = ConfigOptions.iCNTSCol;
            boolean asc = ConfigOptions.bCNTSAsc;
            // The grid column index is used directly as a field index of the statistics table, so
            // both must list their columns in the same order.
            String colName = groupDescStatisticsTable.dataStruct().getFieldName(col);
            String opt = "o";
            // The option is "o" for ascending and "oz" for descending, and the column name is
            // escaped and quoted to form the sort expression.
            if (!asc) opt += "z";
            groupDescStatisticsTable.sort(new Expression(Escape.addEscAndQuote(colName, false)), null, opt, new Context());
        }

        int len = groupDescStatisticsTable.length();
        // Records are numbered from 1, while grid rows are numbered from 0, hence row i - 1.
        for (int i = 1; i <= len; ++i) {
            table.addRow(groupDescStatisticsTable.getRecord(i).getFieldValues());
            // A null class value would show as an empty cell, so it is replaced with the display
            // text for null.
            if (table.data.getValueAt(i - 1, 0) == null) {
                table.data.setValueAt(ControlConsts.DISP_NULL, i - 1, 0);
            }
        }
    }
}
