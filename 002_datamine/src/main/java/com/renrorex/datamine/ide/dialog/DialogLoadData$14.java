/*
 * Extends PanelSQLEditor so that, while DialogLoadData.isAutoTimeline is true, each selection
 * change reloads the dialog's source list with DMConsts.AUTO_TIMELINE at the front. The previously
 * chosen item stays selected if the new list still contains it. Otherwise, or when nothing was
 * selected, the selection is set to an empty string. When isAutoTimeline is false, the source list
 * is left as it was.
 */
package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.ide.control.PanelSQLEditor;
import com.renrorex.datamine.ide.control.base.DataSourceListModel;
import com.renrorex.datamine.metadata.DMConsts;

import java.util.List;

import javax.swing.JDialog;

class DialogLoadData$14 extends PanelSQLEditor
{
    private static final long serialVersionUID = 1L;
    final DialogLoadData dialog;
    
    DialogLoadData$14(final DialogLoadData dialog, final JDialog owner, final DataSourceListModel listModel) {
        super(owner, listModel);
        this.dialog = dialog;
    }
    
    @Override
    protected void selectChanged(final List<Object> selects) {
        if (DialogLoadData.isAutoTimeline(dialog)) {
            // Read before setListData replaces the items, so the choice can be restored
            // afterwards.
            final Object oldName = DialogLoadData.getSourceList(dialog).getSelectedItem();
            // Inserts into the caller's own list, so the caller also sees the added entry.
            selects.add(0, DMConsts.AUTO_TIMELINE);
            DialogLoadData.getSourceList(dialog).setListData(selects);
            if (oldName != null) {
                if (selects.contains(oldName)) {
                    DialogLoadData.getSourceList(dialog).setSelectedItem(oldName);
                }
                else {
                    DialogLoadData.getSourceList(dialog).setSelectedItem("");
                }
            }
            else {
                DialogLoadData.getSourceList(dialog).setSelectedItem("");
            }
        }
    }
}
