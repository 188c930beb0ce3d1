/*
 * Standalone header-click table that performs the same re-sort as PanelClassCTFrequency's own
 * table. It reads the panel's current field and table through package access and refills them. The
 * chosen column and direction are kept in static ConfigOptions fields.
 */
package com.renrorex.datamine.ide.control;

import com.quatafen.dm.Table;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.JTableEx;

class PanelClassCTFrequency$1 extends JTableEx {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;
    final PanelClassCTFrequency panel;

    PanelClassCTFrequency$1(PanelClassCTFrequency frequency, String[] names) {
        super(names);
        this.panel = frequency;
    }

    /**
     * 表头点击事件
     *
     * @param col 列
     */
    @Override
    public void tableHeaderClicked(int col) {
        // Nothing to sort until a field with a frequency table has been shown.
        if (this.panel.currentField == null) {
            return;
        }
        Table groupTargetFrequencyTable = this.panel.currentField.getGroupTargetFrequencyTable();
        if (groupTargetFrequencyTable == null) {
            return;
        }
        boolean asc = true; // 排序方向，默认是升序
        // Clicking the previously sorted column flips the direction, and any other column starts
        // ascending. Example: column 2 then column 2 gives descending, and then column 3 gives
        // ascending.
        if (ConfigOptions.iGTFTCol != null) {
            if (col == ConfigOptions.iGTFTCol.intValue()) {
                asc = !ConfigOptions.bGTFTAsc; // 取反
            }
        }
        ConfigOptions.iGTFTCol = col;
        ConfigOptions.bGTFTAsc = asc;
        // The pending edit is committed and the rows cleared before fillTable re-sorts and appends
        // the rows again.
        this.panel.table.acceptText();
        this.panel.table.removeAllRows();
        this.panel.table.clearSelection();
        this.panel.fillTable(groupTargetFrequencyTable, this.panel.currentField.getGroupTargetFrequencyAllRecord());
        this.panel.redraw();
    }
}
