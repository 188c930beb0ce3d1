/*
 * Switches between a blank white card and a time-series chart card in a CardLayout. showGraph
 * shows the empty card for a null field or one whose data type DMUtils rejects as a time-series
 * target; otherwise it refreshes the chart with the field and shows it. The layout fields are
 * declared at the end, but field initializers run before the constructor body, so they exist when
 * init runs.
 */
package com.renrorex.datamine.ide.control;

import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.TimeSeriesConfig;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * 
 * 时间序列的数据可视面板
 * 
 */
public abstract class PanelTimeSeriesDataVisual extends JPanel {
    private static final long serialVersionUID = 1l;
    private PanelDVTimeSeries dvPanel;
    
    private static final String CARD_EMPTY = "CARD_EMPTY";
    private static final String CARD_NUMBER = "CARD_NUMBER";


    public PanelTimeSeriesDataVisual() {
        super(new BorderLayout());
        init();
    }

    /**
     * Declared for subclasses; nothing in this class calls it.
     */
    public abstract void restatistics2(boolean isEnum);

    public void setTimeSeriesConfig(TimeSeriesConfig mc) {
        dvPanel.setTimeSeriesConfig(mc);
    }

    /**
     * 根据分析字段，画图
     * @param field
     */
    public void showGraph(DMField field) {
        if(field == null){
        	showCard(CARD_EMPTY);
        }else if (DMUtils.isSupporttedTimeSeriesTargetType(field
                .getDataType())) {
			// The chart is refreshed before its card is shown, so it appears with the new field's
			// data.
			dvPanel.refresh(field);
        	showCard(CARD_NUMBER);
        }else{
        	showCard(CARD_EMPTY);
        }
    }
    private void showCard(String card) {
		cardLayout.show(cards, card);
	}
    
    private void init() {
    	
        add(topPanel, BorderLayout.NORTH);
        add(cards, BorderLayout.CENTER);
        
        // Created in init, so setTimeSeriesConfig works only after construction.
        dvPanel = new PanelDVTimeSeries();
        
        JPanel emptyPanel = new JPanel();
        emptyPanel.setBackground(Color.WHITE);
        cards.add(CARD_EMPTY, emptyPanel);
        cards.add(CARD_NUMBER, dvPanel);
    }

	private CardLayout cardLayout = new CardLayout();
	private JPanel cards = new JPanel(cardLayout);
    /**
     * Added to the north slot but left empty here.
     */
    private JPanel topPanel = new JPanel(new GridBagLayout());
    
}
