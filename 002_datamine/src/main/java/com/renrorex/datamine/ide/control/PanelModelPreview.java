/*
 * Abstract Swing panel that shows a mining model's data in tabs. The statistics/graph tab is
 * created with the panel and has no closable header. The source-data tab and the two advice tabs
 * (support and lift) are added on demand with closable headers and are found again by title
 * string. Subclasses supply reload, re-statistics and target-change behaviour, and the embedded
 * panels call back into those methods. The shared modelConfig must be set through setModelConfig
 * before source data is previewed, because every data load reads the field list from it.
 */
package com.renrorex.datamine.ide.control;

import com.quatafen.dm.Table;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.control.base.RQTabbedPane;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * 模型数据预览面板
 * 
 */
public abstract class PanelModelPreview extends JPanel {

	private static final long serialVersionUID = 1L;

	/** 统计、图形预览 */
	private final String statisticTitle = IdeMessage.get().getMessage("public.statistic");
	/** 源数据 */
	private final String srcDataTitle = IdeMessage.get().getMessage("public.srcdata");
	/** 支持度建议 */
	private final String supportAdviseTitle = IdeMessage.get().getMessage("panelmodelpreview.supportadvise");

	/** 关联度建议 */
	private final String liftAdviseTitle = IdeMessage.get().getMessage("panelmodelpreview.liftadvise");

	/** 选项卡面板 */
	private RQTabbedPane tabbedPane = new RQTabbedPane();

	/** 数据可视化面板 */
	private PanelDataVisual dataVisualPanel;

	/** 源数据面板 */
	private PanelSrcData srcDataPanel = new PanelSrcData() {
		private static final long serialVersionUID = 1L;

		// Reload requests from the source-data panel are handed to the subclass's reloadSrcData.
		@Override
		public void reloadData() {
			PanelModelPreview.this.reloadSrcData();
		}
	};

	/** 支持度建议面板 */
	private PanelAdvise supportAdvisePanel = new PanelAdvise(true);

	/** 关联度建议面板 */
	private PanelAdvise liftAdvisePanel = new PanelAdvise(false);

	/** 挖掘模型配置 */
	private ModelConfig modelConfig;

	public PanelModelPreview() {
		super(new BorderLayout());
		// This builds dataVisualPanel, which showGraph, setModelConfig and getCurrentTargetName
		// dereference, so it has to run during construction.
		initLayout();
	}

	/**
	 * 切换成图形预览
	 * 
	 * @param dmField
	 */
	public void showGraph(DMField dmField) {
		dataVisualPanel.showGraph(modelConfig, dmField);
	}

	/**
	 * 重新加载数据
	 */
	public abstract void reloadSrcData();

	/**
	 * 数据或配置信息发生变化
	 */
	public abstract void setDataChanged();

	// 设置模型配置和目标变量
	public void setModelConfig(ModelConfig mc, DMField dmField) {
		this.modelConfig = mc;
		// The graph panel always receives the config, but an advice panel receives it only while
		// its tab is open. Closing the tab resets that panel's config to null, and advise passes
		// it the current config again when it reopens.
		dataVisualPanel.setTarget(mc);
		if (hasTab(supportAdviseTitle)) {
			supportAdvisePanel.setModelConfig(mc);
		}
		if (hasTab(liftAdviseTitle)) {
			liftAdvisePanel.setModelConfig(mc);
		}
	}

	/**
	 * Selects the matching tab if one is already open; otherwise it appends the tab and selects
	 * it. For example, if isSupport is true and only the statistics tab exists, count is 1 and the
	 * loop finds nothing, so the support tab is added at index 1 and selected.
	 */
	public void advise(boolean isSupport) {
		int count = tabbedPane.getTabCount();
		String title;
		PanelAdvise PanelAdvise;
		if(isSupport){
			title = supportAdviseTitle;
			PanelAdvise = supportAdvisePanel;
		}else{
			title = liftAdviseTitle;
			PanelAdvise = liftAdvisePanel;
		}
		for (int i = 0; i < count; i++) {
			if (tabbedPane.getTitleAt(i).equals(title)) {
				tabbedPane.setSelectedIndex(i);
				return;
			}
		}
		tabbedPane.addTab(title, IDEUtils
				.getImageIcon("/com/renrorex/datamine/ide/img/b_closesheet.gif"),
				PanelAdvise, null);
		int tabIndex = tabbedPane.getTabCount() - 1;
		tabbedPane.setSelectedIndex(tabIndex);
		// The header looks up its tab index by title at each click, because positions shift when
		// other tabs are removed.
		tabbedPane.setTabComponentAt(tabIndex, new PanelTabHeader(title) {
			private static final long serialVersionUID = 1L;

			public void closeTab(String title) {
				int tabIndex = getTabIndex();
				if (tabIndex > -1) {
					int option = IDEUtils.showOptionDialog(MINING.getInstance(),
							IdeMessage.get().getMessage("panelmodelpreview.queryclose"),
							IdeMessage.get().getMessage("public.close"), JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, null, null);
					if (option == JOptionPane.OK_OPTION) {
						tabbedPane.removeTabAt(tabIndex);
						// Any title other than the support title resets the lift panel.
						if (title.equals(supportAdviseTitle)) {
							supportAdvisePanel.setModelConfig(null);
						} else {
							liftAdvisePanel.setModelConfig(null);
						}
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
					if (title.equals(tabbedPane.getTitleAt(i))) {
						return i;
					}
				}
				return -1;
			}
		});
		// The current config may still be null if setModelConfig has not been called yet.
		PanelAdvise.setModelConfig(modelConfig);
	}

	/**
	 * 是否有源数据表
	 * 
	 * @return
	 */
	public boolean isSrcDataTabVisible() {
		return hasTab(srcDataTitle);
	}

	// 是否有标签
	private boolean hasTab(String title) {
		// Linear scan over tab titles; advise and previewSrcData only add a tab when this kind of
		// lookup finds none, so each title appears at most once.
		int count = tabbedPane.getTabCount();
		for (int i = 0; i < count; i++) {
			if (tabbedPane.getTitleAt(i).equals(title)) {
				return true;
			}
		}
		return false;
	}

	public int getEndRow() {
		// The end row is whatever row count the source-data panel currently displays.
		return srcDataPanel.getDispRows();
	}

	/**
	 * 预览源数据
	 * 
	 * @param data
	 *            需要预览的数据
	 * @param isRefresh
	 *            是否是刷新数据
	 */
	public void previewSrcData(Table data, boolean isRefresh)
			throws IOException {
		String title = srcDataTitle;
		// Handles four cases. With no tab and a refresh, nothing happens. With no tab and no
		// refresh, the tab is created, selected and loaded. With an existing tab and a refresh,
		// the data is reloaded without changing the selection. With an existing tab and no
		// refresh, the tab is selected and then reloaded.
		if (!hasTab(srcDataTitle)) {
			if (isRefresh) {
				return;
			}
			tabbedPane.addTab(title, IDEUtils
					.getImageIcon("/com/renrorex/datamine/ide/img/b_closesheet.gif"),
					srcDataPanel, null);
			int tabIndex = tabbedPane.getTabCount() - 1;
			tabbedPane.setSelectedIndex(tabIndex);
			tabbedPane.setTabComponentAt(tabIndex, new PanelTabHeader(title) {
				private static final long serialVersionUID = 1L;

				public void closeTab(String title) {
					int tabIndex = getTabIndex();
					if (tabIndex > -1) {
						int option = IDEUtils.showOptionDialog(MINING.getInstance(),
								IdeMessage.get().getMessage("panelmodelpreview.querycloseds"),
								IdeMessage.get().getMessage("public.close"), JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.QUESTION_MESSAGE, null, null, null);
						if (option == JOptionPane.OK_OPTION) {
							tabbedPane.removeTabAt(tabIndex);
							// Clears the panel's data once its tab is gone.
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
						if (title.equals(tabbedPane.getTitleAt(i))) {
							return i;
						}
					}
					return -1;
				}
			});
			// modelConfig must be non-null here, otherwise this call throws a
			// NullPointerException.
			srcDataPanel.setData(data, modelConfig.getModelMetaData()
					.getFieldList());

		} else {
			if (isRefresh) {
				srcDataPanel.setData(data, modelConfig.getModelMetaData()
						.getFieldList());
			} else {
				int count = tabbedPane.getTabCount();
				for (int i = 0; i < count; i++) {
					if (tabbedPane.getTitleAt(i).equals(title)) {
						tabbedPane.setSelectedIndex(i);
						srcDataPanel.setData(data, modelConfig.getModelMetaData()
								.getFieldList());
						return;
					}
				}
			}
		}
	}

	// 初始化程序的布局
	private void initLayout() {
		// Forwards the graph panel's restatistics2 and targetChanged events to the subclass's
		// restatistics and graphTargetChanged.
		dataVisualPanel = new PanelDataVisual() {
			private static final long serialVersionUID = 1L;

			public void restatistics2(boolean isEnum) {
				PanelModelPreview.this.restatistics(isEnum);
			}

			public void targetChanged() {
				PanelModelPreview.this.graphTargetChanged();
			};
		};
		add(tabbedPane, BorderLayout.CENTER);
		// Added first, at index 0, with no custom header, so this tab has no close action.
		tabbedPane.add(statisticTitle, dataVisualPanel);
	}

	/**
	 * 重新统计数据
	 * 
	 * @param isEnum
	 */
	public abstract void restatistics(boolean isEnum);

	/**
	 * 图形的目标变量发生变化
	 */
	public abstract void graphTargetChanged();

	public String getCurrentTargetName() {
		// Delegates to the graph panel, which tracks the selected target.
		return dataVisualPanel.getCurrentTargetName();
	}
}
