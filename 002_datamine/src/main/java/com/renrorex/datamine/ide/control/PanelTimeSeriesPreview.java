/*
 * Holds a tabbed preview whose first tab is the statistics chart and whose optional second tab
 * shows source data under a closable header. previewSrcData adds, refreshes or selects the source
 * tab depending on whether it exists and whether the call is a refresh. The reload button of the
 * source panel and the statistics callback of the chart panel are forwarded to the abstract
 * reloadSrcData and restatistics. setTimeSeriesConfig must be called before previewSrcData, since
 * the field formats come from that config.
 */
package com.renrorex.datamine.ide.control;

import com.quatafen.dm.Table;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.control.base.RQTabbedPane;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.TimeSeriesConfig;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class PanelTimeSeriesPreview extends JPanel {
    private static final long serialVersionUID = 1l;

    private final String statisticTitle = IdeMessage.get().getMessage(
            "public.statistic");
    private final String srcDataTitle = IdeMessage.get().getMessage(
            "public.srcdata");

    /**
     * Index 0 is the statistics tab, which init adds first.
     */
    private final int defaultTabIndex = 0;
    private PanelTimeSeriesDataVisual dataVisualPanel;
    private RQTabbedPane tabbedPane = new RQTabbedPane();
    private TimeSeriesConfig timeSeriesConfig;

    // 原始数据面板
    private PanelSrcData srcDataPanel = new PanelSrcData() {
        private static final long serialVersionUID = 1L;

        @Override
        public void reloadData() {
        	// The reload button of the embedded panel ends up in this class's abstract reload.
        	reloadSrcData();
        }
    };

    public abstract void reloadSrcData();

    public abstract void restatistics(boolean isGroupField);

    public PanelTimeSeriesPreview() {
        super(new BorderLayout());
        init();
    }

    public void showGraph(DMField field) {
        dataVisualPanel.showGraph(field);
        // Showing a graph always switches back to the statistics tab.
        tabbedPane.setSelectedIndex(defaultTabIndex);
    }

    public void setTimeSeriesConfig(TimeSeriesConfig tsc) {
        this.timeSeriesConfig = tsc;
        dataVisualPanel.setTimeSeriesConfig(tsc);
    }

    public boolean isSrcDataTabVisible() {
        // The tab is found by its localized title, so any tab with an equal title counts.
        return hasTab(srcDataTitle);
    }

    private boolean hasTab(String title) {
        int count = tabbedPane.getTabCount();
        for (int i = 0; i < count; i++) {
            if (tabbedPane.getTitleAt(i).equals(title)) {
                return true;
            }
        }
        return false;
    }

    public int getEndRow() {
        // The number of rows the source panel will show, read from its spinner.
        return srcDataPanel.getDispRows();
    }

    /**
     * 预览原始数据
     * @param data 数据表
     * @param isRefresh 是否是刷新
     * @throws IOException
     */
    public void previewSrcData(Table data, boolean isRefresh)
            throws IOException {
        String title = srcDataTitle;

        // Four cases: tab absent and refresh does nothing, so a closed tab is not reopened; absent
        // and not refresh adds, selects and fills the tab; present and refresh reloads without
        // changing the selection; present and not refresh selects it and reloads.
        if (!hasTab(srcDataTitle)) {
            if (isRefresh) {
                return;
            }
            // The header component set below is drawn in place of this default title and icon.
            tabbedPane.addTab(title, IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/b_closesheet.gif"),
                    srcDataPanel, null);
            // addTab appends, so the new tab is the last one.
            int tabIndex = tabbedPane.getTabCount() - 1;
            tabbedPane.setSelectedIndex(tabIndex);
            tabbedPane.setTabComponentAt(tabIndex, new PanelTabHeader(title) {
                private static final long serialVersionUID = 1L;

                public void closeTab(String title) {
                    // Looked up by title at click time, since the tab's position can change after
                    // it is added.
                    int tabIndex = getTabIndex();
                    if (tabIndex > -1) {
                        int code = IDEUtils
                                .showOptionDialog(MINING
                                        .getInstance(), IdeMessage.get()
                                        .getMessage(
                                                "panelmodelpreview.querycloseds"),
                                        IdeMessage.get().getMessage(
                                                "public.close"),
                                        JOptionPane.OK_CANCEL_OPTION,
                                        JOptionPane.QUESTION_MESSAGE,
                                        null, null, null);

                        // Only a result of 0 removes the tab and empties the source panel; any
                        // other result keeps both.
                        if (code == 0) {
                            tabbedPane.removeTabAt(tabIndex);
                            srcDataPanel.clear();
                        }
                    }
                }

                public void selectTab(String title) {
                    int tabIndex = getTabIndex();
                    if (tabIndex > -1) {
                        tabbedPane.setSelectedIndex(tabIndex);
                    }
                }

                private int getTabIndex() {
                    int count = tabbedPane.getTabCount();
                    for (int i = 0; i < count; i++) {
                        // Compares with the title local from previewSrcData, captured by this
                        // anonymous class.
                        if (title.equals(tabbedPane.getTitleAt(i))) {
                            return i;
                        }
                    }
                    return -1;
                }
            });
            // Needs timeSeriesConfig already set, or this line throws.
            srcDataPanel.setData(data, timeSeriesConfig.getModelMetaData().getFieldList());
        } else if (isRefresh) {
            srcDataPanel.setData(data, timeSeriesConfig.getModelMetaData().getFieldList());
        } else {
            // hasTab has already confirmed the tab exists, so this loop finds and selects it
            // before returning.
            int count = tabbedPane.getTabCount();
            for (int i = 0; i < count; i++) {
                if (tabbedPane.getTitleAt(i).equals(title)) {
                    tabbedPane.setSelectedIndex(i);
                    srcDataPanel.setData(data, timeSeriesConfig.getModelMetaData().getFieldList());
                    return;
                }
            }
        }
    }

    private void init() {
        dataVisualPanel = new PanelTimeSeriesDataVisual() {
            private static final long serialVersionUID = 1L;

            @Override
            public void restatistics2(boolean isGroupField) {
                // Forwards the chart panel's callback to this class's abstract restatistics.
                restatistics(isGroupField);
            }
        };
        add(tabbedPane, BorderLayout.CENTER);
        // Added with the plain add, so this tab has no close header.
        tabbedPane.add(statisticTitle, dataVisualPanel);
    }
}
