/*
 * An abstract panel that shows a frequency chart for one field, picking the chart from the field's
 * data type and, for models with several targets, from a target chosen in a combo box. setTarget
 * fills the combo and keeps the earlier choice when it is still a target name. showGraph then
 * resolves the target and refreshes either the class panel or the number panel. Subclasses supply
 * restatistics2, which the number panel calls, and targetChanged, which runs only when the combo
 * changes outside setTarget.
 */
package com.renrorex.datamine.ide.control;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * 显示每个字段的统计图表，或频率分布图表
 */
public abstract class PanelDataVisual extends JPanel {
    private static final long serialVersionUID = 1L;
    /**
     * The card names below are used both when cards are added in initLayout and when they are
     * shown, so they must stay the same in both places.
     */
    private CardLayout cardLayout = new CardLayout();
    private static final String EMPTY_CARD = "CARD_EMPTY";
    private static final String ENUM_CARD = "CARD_ENUM";
    private static final String NUMBER_CARD = "CARD_NUMBER";
    private TabDVNumber numberPanel;
    private TabDVClass enumPanel;
    // 频率分布图表面板
    private JPanel cardPanel = new JPanel(cardLayout);
    // 目标变量选择区域面板
    private JPanel targetPanel = new JPanel(new GridBagLayout());
    /**
     * Set only while setTarget refills the combo, so that the combo's action listener does not
     * call targetChanged for changes the program makes itself.
     */
    private boolean updatingTarget = false;
    private RQLabel targetLabel = new RQLabel(IdeMessage.get().getMessage("public.targetvar"));
    private JComboBoxEx targetCombo = new JComboBoxEx();

    /**
     * The number panel calls this with false through restatistics1; what the flag means is left to
     * the subclass.
     */
    public abstract void restatistics2(boolean isAll);

    public abstract void targetChanged();

    public PanelDataVisual() {
        super(new BorderLayout());
        initLayout();
    }

    public void setTarget(ModelConfig mc) {
        // The selector shows only for multi-target models; single-target models always use the
        // first target field.
        targetPanel.setVisible(mc.getModelMetaData().isMultiTarget());

        try {
            // Raised before the list is replaced, because refilling and reselecting can fire
            // action events on the combo.
            updatingTarget = true;
            // Read before setListData, since replacing the list data changes the current
            // selection.
            Object oldTarget = targetCombo.getSelectedItem();

            List<String> targetNames = new ArrayList<>();
            ModelMetaData mmd = mc.getModelMetaData();
            List<DMField> targetFields = mmd.getTargetFields();
            for (DMField targetField : targetFields) {
                targetNames.add(targetField.getVarName());
            }
            targetCombo.setListData(targetNames);

            // 设置新的目标变量
            if (oldTarget != null && targetNames.contains(oldTarget)) {
                targetCombo.setSelectedItem(oldTarget);
            } else {
                // Falls back to the first target when there was no earlier choice or it is no
                // longer a target name; for example, old "y2" with new names [y1, y3] selects y1.
                targetCombo.setSelectedIndex(0);
            }
        } finally {
            // Cleared in finally so an exception cannot leave later user changes silenced.
            updatingTarget = false;
        }
    }

    public String getCurrentTargetName() {
        return (String) targetCombo.getSelectedItem();
    }

    /**
     * 根据数据类型生成不同的频率分布图表
     */
    public void showGraph(ModelConfig mc, DMField field) {
        if (field == null) {
            showCard(EMPTY_CARD);
        } else {
            // Resolved once, so whichever chart is chosen gets the same target field.
            DMField targetField = getTargetField(mc);

            // 数据类型 1-3 显示分类图表，20、21 不显示，其余显示数值图表
            switch (field.getDataType()) {
                // For example, data type 2 refreshes the class panel and shows it, types 20 and 21
                // show the empty card, and a type such as 5 goes to the number panel.
                case 1:
                case 2:
                case 3:
                    enumPanel.refresh(mc, field, targetField);
                    showCard(ENUM_CARD);
                    break;
                case 20:
                case 21:
                    showCard(EMPTY_CARD);
                    break;
                default:
                    numberPanel.refresh(mc, field, targetField);
                    showCard(NUMBER_CARD);
                    break;
            }
        }
    }

    private void showCard(String card) {
        cardLayout.show(cardPanel, card);
    }

    /**
     * 获取目标变量
     */
    private DMField getTargetField(ModelConfig mc) {
        ModelMetaData mmd = mc.getModelMetaData();
        if (mmd.isMultiTarget()) {
            // Looks the field up by the name shown in the combo, so setTarget must have filled the
            // combo first.
            String targetName = (String) targetCombo.getSelectedItem();
            return mmd.getDMField(targetName);
        } else {
            return mmd.getTargetFields().get(0);
        }
    }

    private void initLayout() {
        targetPanel.add(targetLabel, IDEUtils.getGBC(0, 0));
        targetPanel.add(targetCombo, IDEUtils.getGBC(0, 1));
        targetPanel.add(new JPanel(), IDEUtils.getGBC(0, 2, true));
        // Stays hidden until setTarget finds a multi-target model.
        targetPanel.setVisible(false);

        add(targetPanel, BorderLayout.NORTH);
        add(cardPanel, BorderLayout.CENTER);
        // Anonymous subclass that passes the number panel's restatistics1 to this panel's
        // restatistics2 with false.
        numberPanel = new TabDVNumber() {
            private static final long serialVersionUID = 1L;

            @Override
            public void restatistics1() {
                PanelDataVisual.this.restatistics2(false);
            }
        };
        enumPanel = new TabDVClass();

        JPanel emptyPanel = new JPanel();
        emptyPanel.setBackground(Color.WHITE);
        // The empty card is added first, so CardLayout shows it until showGraph picks another
        // card.
        cardPanel.add(EMPTY_CARD, emptyPanel);
        cardPanel.add(NUMBER_CARD, numberPanel);
        cardPanel.add(ENUM_CARD, enumPanel);
        targetCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Skips combo events raised while setTarget is refilling the list.
                if (updatingTarget) {
                    return;
                }
                targetChanged();
            }
        });
    }

}
