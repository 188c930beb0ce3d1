/*
 * Shows a preview of source table rows under a small toolbar that has a row-count spinner and a
 * reload button. setData loads a table limited to the spinner's current value, then applies the
 * data format of each field to the column named by that field's variable name. A click on the
 * reload button goes through actionPerformed to the abstract reloadData, so each subclass decides
 * how the data is fetched again.
 */
package com.renrorex.datamine.ide.control;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.Table;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public abstract class PanelSrcData extends JPanel implements ActionListener {
    private static final long serialVersionUID = 1l;
    private JTableEx table = new JTableEx();
    private JScrollPane dataScroll = new JScrollPane(table);
    private RQButton reloadButton = new RQButton();
    private RQLabel dispTopLabel = new RQLabel(IdeMessage.get()
            .getMessage("panelimporttxt.disptop"));
    private RQLabel rowsLabel = new RQLabel(IdeMessage.get()
            .getMessage("panelimporttxt.rows"));
    /**
     * Created in init rather than at declaration, so it is null until the constructor has run
     * init.
     */
    private JSpinner rowsSpinner;

    /**
     * 构造原始数据预览面板
     */
    public PanelSrcData() {
        super(new BorderLayout());
        init();
    }

    public int getDispRows() {
        // The spinner model defined in init ranges from -1 to Integer.MAX_VALUE - 1 and starts at
        // 100.
        return ((Number) rowsSpinner.getValue()).intValue();
    }

    public void clear() {
        // Hands null to the table as its data to empty the preview.
        table.setData(null);
    }

    public void setData(Table table, List<DMField> fieldList) {
        // The spinner is read at call time, so a new value only takes effect on the next setData.
        int endRow = getDispRows();
        this.table.setData(table, endRow);
        
        // fieldList itself must not be null; null entries are skipped, and a field whose format
        // fails StringUtils.isValidString leaves its column format unchanged.
        for (DMField field :fieldList) {
        	if (field == null)
        		continue;
        	String format = field.getDataFormat();
        	if (StringUtils.isValidString(format)){
        		// Runs after the data is set, with columns matched by variable name.
        		this.table.setColumnFormat(field.getVarName(), format);
        	}
        }
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Only the reload button registers this listener, in init, so an identity check is enough.
        if (reloadButton == source) {
        	reloadData();
        }
    }
    
    public abstract void reloadData();

    private void init() {
        rowsSpinner = new JSpinner(new SpinnerNumberModel(100, -1,
                Integer.MAX_VALUE - 1, 1));
        reloadButton.setText(IdeMessage.get().getMessage(
                "panelimporttxt.reload"));
        rowsSpinner
                .setPreferredSize(new Dimension(100, ControlConsts
                        .getScaledHeight()));

        // The controls sit in row 0, columns 1 to 4, followed by an empty panel in column 5 built
        // with the extra true argument.
        JPanel panelPreview = new JPanel(new GridBagLayout());
        panelPreview.add(dispTopLabel, IDEUtils.getGBC(0, 1));
        panelPreview.add(rowsSpinner, IDEUtils.getGBC(0, 2, false, false, 0));
        panelPreview.add(rowsLabel, IDEUtils.getGBC(0, 3));
        panelPreview.add(reloadButton, IDEUtils.getGBC(0, 4));
        panelPreview.add(new JPanel(), IDEUtils.getGBC(0, 5, true));

        add(panelPreview, BorderLayout.NORTH);
        add(dataScroll, BorderLayout.CENTER);

        reloadButton.addActionListener(this);
    }

    /**
     * Switches every control in the panel at once, including the table and its scroll pane.
     */
    public void setComponentEnabled(boolean isEnabled) {
        table.setEnabled(isEnabled);
        this.dataScroll.setEnabled(isEnabled);
        this.reloadButton.setEnabled(isEnabled);
        this.dispTopLabel.setEnabled(isEnabled);
        this.rowsLabel.setEnabled(isEnabled);
        this.rowsSpinner.setEnabled(isEnabled);
    }

}
