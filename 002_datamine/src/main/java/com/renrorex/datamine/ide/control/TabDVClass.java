/*
 * Shows the analysis of one field in tabs whose number and content follow the target field's type.
 * Tab 0, built once in init, holds the statistics table above the pie chart and is never removed.
 * refresh keeps, adds or retitles tabs 1 and 2, each backed by one fixed card panel whose card
 * layout flips between the frequency/odds views and the statistics views. refresh also stores the
 * model, field and target so the anonymous panels' redraw overrides can redraw with the latest
 * values.
 */
package com.renrorex.datamine.ide.control;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.control.base.RQTabbedPane;
import com.renrorex.datamine.ide.graph.PanelClassPie;
import com.renrorex.datamine.ide.graph.PanelGraphClassStatistics;
import com.renrorex.datamine.ide.graph.PanelGraphOdds;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * 字段分析区域
 * 
 *
 */
public class TabDVClass extends RQTabbedPane {
	private static final long serialVersionUID = 1L;

	/**
	 * Last values passed to refresh, read by the redraw overrides below; they stay null until
	 * refresh first runs.
	 */
	private ModelConfig modelConfig;

	private DMField field;

	private DMField targetField;

	private static final String TITLE_PIE = IdeMessage.get().getMessage(
			"tabdvclass.pie");

	/**
	 * Used both as the index of the first optional tab and as the count of the lone pie tab.
	 */
	private static final int TAB_COUNT_ONE = 1;

	private static final int TAB_COUNT_TWO = 2;

	private static final String TITLE_GROUP_FREQ = IdeMessage.get().getMessage(
			"tabdvclass.groupfreq");

	private static final String TITLE_PIE_STAT = IdeMessage.get().getMessage(
			"tabdvclass.piestat");

	private static final String TITLE_ODDS_GRAPH = IdeMessage.get()
			.getMessage("tabdvclass.oddsgraph");

	private static final String TITLE_PIE_STAT_GRAPH = IdeMessage.get()
			.getMessage("tabdvclass.piestatgraph");

	/**
	 * Card container for tab 1; its cards are keyed by the same strings used as tab titles, so
	 * show(cardPanel1, title) picks the matching view.
	 */
	private CardLayout cardLayout1 = new CardLayout();

	private JPanel cardPanel1 = new JPanel(cardLayout1);

	/**
	 * Card container for tab 2, keyed the same way by tab titles.
	 */
	private CardLayout cardLayout2 = new CardLayout();

	private JPanel cardPanel2 = new JPanel(cardLayout2);

	private PanelClassCTFrequency panelCTFrequency = new PanelClassCTFrequency() {

		private static final long serialVersionUID = 1L;

		// Redraws from the model and field last given to refresh rather than from the panel's own
		// state.
		public void redraw() {
			panelCTFrequency.refresh(TabDVClass.this.modelConfig, TabDVClass.this.field);
		}
	};

	private PanelGraphOdds panelOddsGraph = new PanelGraphOdds();

	private PanelClassNTStatistics panelNTStatistics = new PanelClassNTStatistics() {

		private static final long serialVersionUID = 1L;

		// Redraw refreshes the class statistics graph, not this panel, using the last field and
		// target.
		public void redraw() {
			panelClassStatisticsGraph.refresh(TabDVClass.this.field, TabDVClass.this.targetField);
		}
	};

	private PanelClassStatistics panelStatistics = new PanelClassStatistics();

	private PanelClassPie panelPie = new PanelClassPie();

	private PanelGraphClassStatistics panelClassStatisticsGraph = new PanelGraphClassStatistics();

	/**
	 * constructor. 
	 */
	public TabDVClass() {
		init();
	}

	/**
	 * refresh data. 
	 */
	public void refresh(ModelConfig mc, DMField field, DMField targetField) {
		modelConfig = mc;
		this.field = field;
		this.targetField = targetField;
		// Done before any branch is chosen, so the graph's combo box matches the new pair even
		// when its tab is removed.
		panelClassStatisticsGraph.initComboBox(field, targetField);

		int tabCount = this.getTabCount();
		// A target field gets only the pie tab; tabs are removed from the end down to index 1.
		if (field != null && field.isTarget()) {
			int totalCount = TAB_COUNT_ONE;
			if (tabCount > TAB_COUNT_ONE) {
				for (int i = tabCount - 1; i >= TAB_COUNT_ONE; i--) {
					this.removeTabAt(i);
				}
			}
		} else if (targetField.getDataType() == 1) {
			int totalCount = TAB_COUNT_TWO + TAB_COUNT_ONE;
			if (tabCount > totalCount) {
				for (int i = tabCount - 1; i >= totalCount; i--) {
					this.removeTabAt(i);
				}
			}

			if (tabCount < TAB_COUNT_TWO) {
				this.addTab(TITLE_GROUP_FREQ, cardPanel1);
			} else {
				this.setTitleAt(TAB_COUNT_ONE, TITLE_GROUP_FREQ);
			}

			// Reads the live count, since the step above may have just added a tab.
			if (this.getTabCount() < totalCount) {
				this.addTab(TITLE_ODDS_GRAPH, cardPanel2);
			} else {
				this.setTitleAt(TAB_COUNT_TWO, TITLE_ODDS_GRAPH);
			}

			// Card names equal the titles, so these calls flip the reused card panels to the views
			// that match the new titles.
			cardLayout1.show(cardPanel1, TITLE_GROUP_FREQ);
			cardLayout2.show(cardPanel2, TITLE_ODDS_GRAPH);

			panelCTFrequency.refresh(mc, field);
			panelOddsGraph.refresh(field);
		} else if (DMUtils.isNumberType(targetField.getDataType())) {
			if (tabCount < TAB_COUNT_TWO) {
				this.addTab(TITLE_PIE_STAT, cardPanel1);
			} else {
				this.setTitleAt(TAB_COUNT_ONE, TITLE_PIE_STAT);
			}

			if (this.getTabCount() < TAB_COUNT_TWO + TAB_COUNT_ONE) {
				this.addTab(TITLE_PIE_STAT_GRAPH, cardPanel2);
			} else {
				this.setTitleAt(TAB_COUNT_TWO, TITLE_PIE_STAT_GRAPH);
			}

			cardLayout1.show(cardPanel1, TITLE_PIE_STAT);
			cardLayout2.show(cardPanel2, TITLE_PIE_STAT_GRAPH);
			panelNTStatistics.refresh(mc, field);
			panelClassStatisticsGraph.refresh(field, targetField);
		} else {
			int totalCount = TAB_COUNT_ONE;
			if (tabCount > totalCount) {
				for (int i = tabCount - 1; i >= totalCount; i--) {
					this.removeTabAt(i);
				}
			}
		}
		// The pie tab is refreshed in every branch.
		panelStatistics.refresh(field);
		panelPie.refresh(field);
	}

	/**
	 * init UI. 
	 */
	private void init() {
		JPanel panelCard1 = new JPanel();
		panelCard1.setLayout(new BorderLayout());
		panelCard1.add(panelStatistics, BorderLayout.NORTH);
		panelCard1.add(panelPie, BorderLayout.CENTER);
		// Pins the statistics table height to 55 pixels times the display scale, e.g. scale 1.5
		// gives 82 after truncation; the 9999 width leaves width to the layout.
		Dimension d = new Dimension(9999, (int) (55f * IDEUtils
				.getDispScale()));
		panelStatistics.setMaximumSize(d);
		panelStatistics.setPreferredSize(d);
		this.addTab(TITLE_PIE, panelCard1);

		JPanel panelGCS = new JPanel(new BorderLayout());
		panelGCS.add(panelClassStatisticsGraph, BorderLayout.CENTER);
		// The graph's panelPSX sits below the graph in the same card.
		panelGCS.add(panelClassStatisticsGraph.panelPSX, BorderLayout.SOUTH);

		// Cards are added under the tab-title strings that refresh later passes to show.
		cardPanel1.add(TITLE_GROUP_FREQ, panelCTFrequency);
		cardPanel1.add(TITLE_PIE_STAT, panelNTStatistics);

		cardPanel2.add(TITLE_ODDS_GRAPH, panelOddsGraph);
		cardPanel2.add(TITLE_PIE_STAT_GRAPH, panelGCS);
	}
}
