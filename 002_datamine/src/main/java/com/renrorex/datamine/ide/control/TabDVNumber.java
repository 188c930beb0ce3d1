/*
 * Shows the analysis of one numeric field in a tabbed pane: tab 0 holds statistics and tab 1 the
 * frequency chart with its slider, both built once in init and never removed. refresh sets tabs 2
 * and 3 from the target field's type, each backed by a fixed card panel whose card layout switches
 * between group statistics/group frequency and coefficient/scatter views. refresh and the pane's
 * property change listener synchronize on the same lock object. Subclasses supply restatistics1,
 * which both frequency panels call through their restatistics overrides.
 */
package com.renrorex.datamine.ide.control;

import com.quatafen.dm.Sequence;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.RQTabbedPane;
import com.renrorex.datamine.ide.graph.PanelGraphScatter;
import com.renrorex.datamine.ide.graph.PanelNumberFrequency;
import com.renrorex.datamine.ide.graph.PanelNumberGroupFrequency;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.JPanel;

/**
 * Create field data analysis area.
 * 
 *
 */
public abstract class TabDVNumber extends RQTabbedPane {
	private static final long serialVersionUID = 1L;

	/**
	 * Zero-length array used only as the monitor shared by refresh and the property change
	 * listener.
	 */
	private byte[] lock = new byte[0];

	private static final String TITLE_CARD1 = IdeMessage.get().getMessage(
			"tabdvnumber.card1");

	private static final String TITLE_CARD2 = IdeMessage.get().getMessage(
			"tabdvnumber.card2");

	/**
	 * Count of the fixed tabs 0 and 1, and the index of the first optional tab.
	 */
	private static final int TAB_COUNT_TWO = 2;

	private static final int TAB_COUNT_THREE = 3;

	private static final String TITLE_CARD3_CT = IdeMessage.get().getMessage(
			"tabdvnumber.card3ct");

	private static final String TITLE_CARD4_CT = IdeMessage.get().getMessage(
			"tabdvnumber.card4ct");

	private static final String TITLE_CARD3_NT = IdeMessage.get().getMessage(
			"tabdvnumber.card3nt");

	private static final String TITLE_CARD4_NT = IdeMessage.get().getMessage(
			"tabdvnumber.card4nt");

	/**
	 * Layouts for cardPanel1 (tab 2) and cardPanel2 (tab 3); card names equal tab titles, so
	 * show(panel, title) selects the matching view.
	 */
	private CardLayout cardLayout1 = new CardLayout();

	private CardLayout cardLayout2 = new CardLayout();

	private JPanel cardPanel1 = new JPanel(cardLayout1);

	private JPanel cardPanel2 = new JPanel(cardLayout2);

	private PanelNumberCTGroupStatistics panelCTGroupStatistics = new PanelNumberCTGroupStatistics();

	/**
	 * Assigned in init as anonymous subclasses, so it is null until the constructor has run init.
	 */
	private PanelNumberGroupFrequency panelGroupFrequency;

	private PanelNumberNTCoefficient panelNTCoefficient = new PanelNumberNTCoefficient();

	private PanelGraphScatter panelScatterGraph = new PanelGraphScatter();

	private PanelNumberStatistics panelStatistics = new PanelNumberStatistics();

	private PanelNumberFrequency panelFrequency;

	/**
	 * Constructor. 
	 */
	public TabDVNumber() {
		init();
	}

	/**
	 * Display data in panels. 
	 * 
	 * @param mc
	 *            ModelConfig
	 * @param field
	 *            DMField
	 * @param targetField
	 *            TargetField
	 */
	public void refresh(ModelConfig mc, DMField field, DMField targetField) {
		// Combo boxes are primed outside the lock and before any branch, even when a later branch
		// removes their tabs.
		panelScatterGraph.initComboBox(mc, field, targetField);
		panelFrequency.initComboBox(mc, field, targetField);
		panelGroupFrequency.initComboBox(mc, field, targetField);

		synchronized (lock) {
			try {
				// A target field keeps only tabs 0 and 1; extra tabs are removed from the end.
				if (field != null && field.isTarget()) {
					while (this.getTabCount() > TAB_COUNT_TWO) {
						this.removeTabAt(this.getTabCount() - 1);
					}
				} else if (DMUtils.isEnumType(targetField.getDataType())) {
					// Enum targets want three tabs, or four when the data type code is 1. Example:
					// from two tabs with code 1, maxTab is 4 and the count differs, so both CT
					// tabs are appended; from four tabs with another enum code, maxTab is 3, tab 3
					// is removed, the count becomes 3 and tab 2 is only retitled.
					boolean isBinaryTarget = targetField.getDataType() == 1;

					int maxTab = TAB_COUNT_THREE;
					if (isBinaryTarget) {
						maxTab++;
					} else {
						if (this.getTabCount() > maxTab) {
							this.removeTabAt(3);
						}
					}

					// When the count already matches, tabs are only retitled so their card panels
					// are reused.
					if (this.getTabCount() == maxTab) {
						this.setTitleAt(TAB_COUNT_TWO, TITLE_CARD3_CT);
						if (isBinaryTarget) {
							this.setTitleAt(3, TITLE_CARD4_CT);
						}
					} else {
						this.addTab(TITLE_CARD3_CT, cardPanel1);
						if (isBinaryTarget) {
							this.addTab(TITLE_CARD4_CT, cardPanel2);
						}
					}

					cardLayout1.show(cardPanel1, TITLE_CARD3_CT);
					if (isBinaryTarget) {
						cardLayout2.show(cardPanel2, TITLE_CARD4_CT);
					}

					panelCTGroupStatistics.refresh(mc, field, targetField);
					// Group frequency gets the field's outer statistic values, with dates turned
					// into milliseconds, only when statistics and graph statistics are both
					// enabled; otherwise it gets null.
					if (field.isStatistics() && field.isGraphStatistics()) {
						if (mc.getModelType() == 0) {
							Sequence vals = field.getFieldStatistics().getOuterValues();
							vals = convertDatesToMillis(field, vals);
							panelGroupFrequency.refresh(field, vals);
						} else {
							Sequence vals = field.getFieldStatistics().getOuterValues();
							vals = convertDatesToMillis(field, vals);
							panelGroupFrequency.refresh(field, vals);
						}
					} else {
						panelGroupFrequency.refresh(field, null);
					}
				} else if (DMUtils.isNumberType(targetField.getDataType())) {
					// Numeric targets use four tabs: with exactly four both optional tabs are
					// retitled, otherwise two tabs are appended.
					if (this.getTabCount() == TAB_COUNT_THREE + 1) {
						this.setTitleAt(TAB_COUNT_TWO, TITLE_CARD3_NT);
						this.setTitleAt(3, TITLE_CARD4_NT);
					} else {
						this.addTab(TITLE_CARD3_NT, cardPanel1);
						this.addTab(TITLE_CARD4_NT, cardPanel2);
					}

					cardLayout1.show(cardPanel1, TITLE_CARD3_NT);
					cardLayout2.show(cardPanel2, TITLE_CARD4_NT);

					panelNTCoefficient.refresh(mc, field);
					panelScatterGraph.redrawScatter();
				} else {
					// Other target types drop back to the two fixed tabs.
					while (this.getTabCount() > TAB_COUNT_TWO) {
						this.removeTabAt(this.getTabCount() - 1);
					}
				}

				// Tabs 0 and 1 are refreshed in every branch.
				panelStatistics.refresh(field);
				panelFrequency.refresh(field);
			} catch (Throwable t) {
				IDEUtils.showException(t);
			}
		}
	}

	/**
	 * Convert date to millisecond. 
	 * 
	 * @param vals
	 *            values
	 * @return vals
	 */
	private Sequence convertDatesToMillis(DMField field, Sequence vals) {
		// Only data type code 13 is converted; other fields return vals untouched. Positions run
		// from 1 to length(). Example: a Date whose getTime is 1000, null and "x" become 1000,
		// null and "x", each written back with set.
		if (field.getDataType() == 13) {
			int len = vals.length();
			for (int i = 1; i <= len; i++) {
				Object val = vals.get(i);
				if (val != null && val instanceof Date) {
					vals.set(i, ((Date) val).getTime());
				}
			}
		}
		return vals;
	}

	/**
	 * Create panel UI. 
	 */
	private void init() {
		// Both frequency panels route restatistics to the abstract restatistics1, so the subclass
		// decides how statistics are rebuilt.
		panelFrequency = new PanelNumberFrequency() {
			private static final long serialVersionUID = 1L;

			public void restatistics() {
				TabDVNumber.this.restatistics1();
			}
		};

		panelGroupFrequency = new PanelNumberGroupFrequency() {
			private static final long serialVersionUID = 1L;

			public void restatistics() {
				TabDVNumber.this.restatistics1();
			}
		};

		this.addTab(TITLE_CARD1, panelStatistics);

		// Tab 1 layout: frequency chart in the center, its panelPSX under it, and its slider along
		// the bottom of the tab.
		JPanel panelNumberFrequencyTab = new JPanel(new BorderLayout());
		JPanel panelNFCenter = new JPanel(new BorderLayout());
		panelNFCenter.add(panelFrequency, BorderLayout.CENTER);
		panelNFCenter.add(panelFrequency.panelPSX, BorderLayout.SOUTH);
		panelNumberFrequencyTab.add(panelNFCenter, BorderLayout.CENTER);
		panelNumberFrequencyTab.add(panelFrequency.panelSlider, BorderLayout.SOUTH);
		this.addTab(TITLE_CARD2, panelNumberFrequencyTab);

		// Cards are keyed by the title strings that refresh later passes to show.
		cardPanel1.add(TITLE_CARD3_CT, panelCTGroupStatistics);
		cardPanel1.add(TITLE_CARD3_NT, panelNTCoefficient);

		// The group frequency card mirrors tab 1's layout and sits in cardPanel2 beside the
		// scatter card.
		JPanel panelNumberGroupFrequencyTab = new JPanel(new BorderLayout());
		JPanel panelNGFCenter = new JPanel(new BorderLayout());
		panelNGFCenter.add(panelGroupFrequency, BorderLayout.CENTER);
		panelNGFCenter.add(panelGroupFrequency.panelPSX, BorderLayout.SOUTH);
		panelNumberGroupFrequencyTab.add(panelNGFCenter, BorderLayout.CENTER);
		panelNumberGroupFrequencyTab.add(panelGroupFrequency.panelSlider, BorderLayout.SOUTH);
		cardPanel2.add(TITLE_CARD4_CT, panelNumberGroupFrequencyTab);

		JPanel panelPS = new JPanel(new BorderLayout());
		panelPS.add(panelScatterGraph, BorderLayout.CENTER);
		panelPS.add(panelScatterGraph.panelPSX, BorderLayout.SOUTH);
		cardPanel2.add(TITLE_CARD4_NT, panelPS);

		// Registered without a property name, so any bound property change on the pane runs this
		// check.
		this.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Read before taking the lock; the title tests below make sure the index still
				// holds the expected tab.
				int tabIndex = getSelectedIndex(); 
				synchronized (lock) {
					// Any exception from the title checks or slider updates is swallowed, so the
					// listener never propagates it.
					try {
						// On tab 1 titled TITLE_CARD2, or tab 3 titled TITLE_CARD4_CT, the
						// matching slider is reset to ConfigOptions.iNumberCategoryCount.
						if (tabIndex == 1) {
							if (getTitleAt(tabIndex).equals(TITLE_CARD2)) {
								panelFrequency.slider.setValue(ConfigOptions.iNumberCategoryCount);
							}
						} else if (tabIndex == 3) {
							if (getTitleAt(tabIndex).equals(TITLE_CARD4_CT)) {
								panelGroupFrequency.slider.setValue(ConfigOptions.iNumberCategoryCount);
							}
						}
					} catch (Exception e) {}
				}
			}
		});
	}

	/**
	 * Refresh statistics. 
	 */
	public abstract void restatistics1();
}
