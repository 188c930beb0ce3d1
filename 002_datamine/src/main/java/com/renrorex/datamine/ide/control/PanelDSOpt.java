/*
 * Abstract base for the option panels of a data source. Subclasses load and build a DSConfig,
 * validate the input and report edits through optChanged.
 */
package com.renrorex.datamine.ide.control;

import com.renrorex.datamine.metadata.DSConfig;

import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public abstract class PanelDSOpt extends JPanel implements ActionListener {
    private static final long serialVersionUID = 1L;

    public abstract void setDataSourceConfig(DSConfig dsConfig);

    public abstract DSConfig getDataSourceConfig();

    public abstract boolean checkValid();

    public abstract void optChanged(boolean isCloseBefore);

    public PanelDSOpt() {
        super(new GridBagLayout());
    }
}
