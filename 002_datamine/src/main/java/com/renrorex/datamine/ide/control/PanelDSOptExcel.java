/*
 * Edits Excel import options: the sheet, chosen by a 1-based index or by name, a title-row flag, a
 * start row and an optional end row. setDataSourceConfig copies a DSConfigExcel into the controls,
 * and getDataSourceConfig builds a new one from them. Every control's listener calls the abstract
 * optChanged(false), but only while the updating flag is clear. The flag is set during
 * construction and loading, so changes made by the code itself raise no notifications.
 */
package com.renrorex.datamine.ide.control;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.DSConfigExcel;
import com.renrorex.datamine.ide.control.base.RQCheckBox;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.control.base.RQRadioButton;
import com.renrorex.datamine.metadata.DSConfig;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class PanelDSOptExcel extends PanelDSOpt implements ActionListener {
    private static final long serialVersionUID = 1L;

    private RQCheckBox hasTitleBox = new RQCheckBox();

    private JSpinner startRowSpinner;
    private JSpinner endRowSpinner;

    private RQLabel startRowLabel = new RQLabel(IdeMessage.get().getMessage("panelimportexcel.startrow"));
    private RQCheckBox useEndBox = new RQCheckBox(IdeMessage.get().getMessage("panelimportexcel.endrow"));

    private RQRadioButton sheetNameRadio = new RQRadioButton(IdeMessage.get().getMessage("paneldsoptexcel.sheetname"));
    private RQRadioButton sheetIndexRadio = new RQRadioButton(IdeMessage.get().getMessage("paneldsoptexcel.sheetindex"));
    private JTextField sheetNameField = new JTextField();

    private JSpinner sheetIndexSpinner;

    public PanelDSOptExcel() {
        try {
            // The flag is raised before the controls exist, so default values set in
            // initComponents fire nothing. The finally block clears it even when setup fails, and
            // the failure is shown to the user rather than thrown.
            updating = true;
            initComponents();
        } catch (Exception ex) {
            IDEUtils.showException(ex);
        }
        finally {
            updating = false;
        }
    }

    // Suppresses change notifications while the controls are being set programmatically
    private boolean updating = false;

    public void setDataSourceConfig(DSConfig dsConfig) {
        // A null or non-Excel config is ignored, and the controls keep their current values.
        if (dsConfig == null || !(dsConfig instanceof DSConfigExcel)) return;
        updating = true;
        DSConfigExcel excelConfig = (DSConfigExcel) dsConfig;
        Object sheet = excelConfig.getSheet();
        // An Integer sheet selects index mode. Any other value, including null, selects name mode,
        // and a null sheet leaves the name field's text as it was.
        if (sheet != null && sheet instanceof Integer) {
            sheetIndexRadio.setSelected(true);
            sheetIndexSpinner.setValue(sheet);
            // refreshSheetState is called after the radio is set so that only the control for the
            // chosen mode is enabled.
            refreshSheetState();
        } else {
            sheetNameRadio.setSelected(true);
            refreshSheetState();
            if (sheet != null) {
                sheetNameField.setText(sheet.toString());
            }
        }
        hasTitleBox.setSelected(excelConfig.isHasTitle());
        startRowSpinner.setValue(new Integer(excelConfig.getStartRow()));
        endRowSpinner.setValue(new Integer(excelConfig.getEndRow()));
        useEndBox.setSelected(excelConfig.isUseEnd());
        // The end row spinner's enabled state is taken from the just-loaded use-end setting.
        updateEndRowState();
        // The flag is cleared only after every control is set, so the spinner change events fired
        // above do nothing.
        updating = false;
    }

    private void refreshSheetState() {
        if (sheetIndexRadio.isSelected()) {
            // Unlike toggleSheetFields, the active control is enabled only if the panel itself is
            // enabled.
            sheetIndexSpinner.setEnabled(isEnabled());
            sheetNameField.setEnabled(false);
        } else {
            sheetIndexSpinner.setEnabled(false);
            sheetNameField.setEnabled(isEnabled());
        }

    }

    private void updateEndRowState() {
        endRowSpinner.setEnabled(useEndBox.isSelected());
    }

    public DSConfig getDataSourceConfig() {
        // Each call returns a new config reflecting the controls at that moment. The end row is
        // stored even when use-end is off.
        DSConfigExcel excelConfig = new DSConfigExcel();
        excelConfig.setSheet(getSheet());
        excelConfig.setHasTitle(hasTitleBox.isSelected());

        excelConfig.setStartRow(((Number) startRowSpinner.getValue()).intValue());
        excelConfig.setEndRow(((Number) endRowSpinner.getValue()).intValue());
        excelConfig.setUseEnd(useEndBox.isSelected());

        return excelConfig;
    }

    /**
     * Returns the name text as a String, which may be empty, in name mode. In index mode it
     * returns the spinner's Integer.
     */
    public Object getSheet() {
        if (sheetNameRadio.isSelected()) {
            return sheetNameField.getText();
        } else {
            return sheetIndexSpinner.getValue();
        }
    }

    public int getStart() {
        return ((Number) startRowSpinner.getValue()).intValue();
    }

    public int getEnd() {
        return ((Number) endRowSpinner.getValue()).intValue();
    }

    /**
     * Returns "t" when the title box is checked, otherwise an empty string.
     */
    public String getOpt() {
        String opt = "";
        if (hasTitleBox.isSelected()) {
            opt += "t";
        }
        return opt;
    }

    private void initComponents() throws Exception {
        // The start row ranges from 0 upward with default 0, the end row may be any int with
        // default 10000, and the sheet index starts at 1 with default 1.
        startRowSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        endRowSpinner = new JSpinner(new SpinnerNumberModel(10000, Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
        // One listener serves both row spinners, since either change is reported the same way.
        ChangeListener rowListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (!updating) optChanged(false);
            }
        };
        startRowSpinner.addChangeListener(rowListener);
        endRowSpinner.addChangeListener(rowListener);

        hasTitleBox.setText(IdeMessage.get().getMessage("panelimporttxt.hastitle"));
        hasTitleBox.addActionListener(this);

        useEndBox.addActionListener(this);

        sheetNameRadio.addActionListener(this);
        sheetIndexRadio.addActionListener(this);
        sheetNameField.addActionListener(this);

        sheetIndexSpinner = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));

        sheetIndexSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (!updating) optChanged(false);
            }
        });

        sheetNameField.setPreferredSize(new Dimension(100, ControlConsts.getScaledHeight()));
        sheetIndexSpinner.setPreferredSize(new Dimension(80, ControlConsts.getScaledHeight()));

        // The sheet, title and row groups are added in that order, followed by a blank panel.
        JPanel panelOpt1 = new JPanel(new GridBagLayout());
        panelOpt1.add(sheetIndexRadio, IDEUtils.getGBC(0, 0));
        panelOpt1.add(sheetIndexSpinner, IDEUtils.getGBC(0, 1, true));
        panelOpt1.add(sheetNameRadio, IDEUtils.getGBC(1, 0));
        panelOpt1.add(sheetNameField, IDEUtils.getGBC(1, 1, true));
        add(panelOpt1, IDEUtils.getGBC(0, 0, true));

        JPanel panelOpt3 = new JPanel(new GridBagLayout());
        panelOpt3.add(hasTitleBox, IDEUtils.getGBC(0, 0));
        panelOpt3.add(new JPanel(), IDEUtils.getGBC(0, 1, true));
        add(panelOpt3, IDEUtils.getGBC(2, 0, true));

        JPanel panelOpt5 = new JPanel(new GridBagLayout());
        panelOpt5.add(startRowLabel, IDEUtils.getGBC(0, 0));
        panelOpt5.add(startRowSpinner, IDEUtils.getGBC(0, 1, true));
        panelOpt5.add(useEndBox, IDEUtils.getGBC(1, 0));
        panelOpt5.add(endRowSpinner, IDEUtils.getGBC(1, 1, true));

        panelOpt5.setBorder(BorderFactory.createTitledBorder(IdeMessage.get().getMessage("panelimporttxt.partialimport")));

        add(panelOpt5, IDEUtils.getGBC(4, 0, true));
        add(new JPanel(), IDEUtils.getGBC(5, 0, true, true));

        // 默认有标题
        hasTitleBox.setSelected(true);
        setMinimumSize(new Dimension(1, 1));

        // The button group makes the two sheet modes mutually exclusive. Index mode is preselected
        // while updating is still set, so no change is reported.
        ButtonGroup bg = new ButtonGroup();
        bg.add(sheetNameRadio);
        bg.add(sheetIndexRadio);
        sheetIndexRadio.setSelected(true);
    }

    /**
     * Ignored while updating. A sheet-mode switch re-enables the matching control, and a use-end
     * toggle enables or disables the end spinner before the change is reported. The name field
     * reports when Enter is pressed.
     */
    public void actionPerformed(ActionEvent e) {
        if (updating) return;
        Object c = e.getSource();
        if (sheetIndexRadio == c || sheetNameRadio == c) {
            toggleSheetFields();
            optChanged(false);
        } else if (useEndBox == c) {
            updateEndRowState();
            optChanged(false);
        } else if (startRowSpinner == c) {
            optChanged(false);
        } else if (endRowSpinner == c) {
            optChanged(false);
        } else if (sheetIndexSpinner == c) {
            optChanged(false);
        } else if (sheetNameField == c) {
            optChanged(false);
        } else if (hasTitleBox == c) {
            optChanged(false);
        }
    }

    /**
     * Enables the chosen mode's control regardless of whether the panel itself is enabled.
     */
    private void toggleSheetFields() {
        if (sheetIndexRadio.isSelected()) {
            sheetIndexSpinner.setEnabled(true);
            sheetNameField.setEnabled(false);
        } else {
            sheetIndexSpinner.setEnabled(false);
            sheetNameField.setEnabled(true);
        }
    }

    /**
     * Any combination of settings is accepted.
     */
    public boolean checkValid() {
        return true;
    }
}
