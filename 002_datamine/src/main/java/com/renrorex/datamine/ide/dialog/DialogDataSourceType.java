/*
 * Lets the user pick the kind of data source to create, with two radio buttons in one group so
 * only one is selected, JDBC by default. After the dialog closes, the caller reads getOption and
 * getDataSourceType. _$2 and _$4 handle mouse events for the JDBC and ODBC buttons. Each selects
 * its button and, on a double click, runs the OK action without the OK button being pressed.
 */
package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.control.base.RQRadioButton;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * Asks which kind of data source to create: a JDBC connection or an ODBC data source. A double
 * click on a kind chooses it at once.
 */
public class DialogDataSourceType extends RQDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Values returned by getDataSourceType; DialogDataSource.newDataSource compares the result
	 * with TYPE_ODBC to choose the ODBC editor.
	 */
	public static final byte TYPE_JDBC = 0;
	public static final byte TYPE_ODBC = 1;

	private RQRadioButton jdbcRadio = new RQRadioButton(IdeMessage.get().getMessage("dialogdatasourcetype.jdbc"));
	private RQRadioButton odbcRadio = new RQRadioButton(IdeMessage.get().getMessage("dialogdatasourcetype.odbc"));

	public DialogDataSourceType(Frame owner) {
		super(owner, IdeMessage.get().getMessage("dialogdatasourcetype.title"), 360, 200);
		try {
			initComponents();
			resetScaledSize();
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	/**
	 * TYPE_JDBC or TYPE_ODBC.
	 */
	public byte getDataSourceType() {
		// Any state other than a selected ODBC button counts as JDBC.
		return odbcRadio.isSelected() ? TYPE_ODBC : TYPE_JDBC;
	}

	private void initComponents() {
		ButtonGroup bg = new ButtonGroup();
		bg.add(jdbcRadio);
		bg.add(odbcRadio);
		// Preselected, so pressing OK without clicking a kind yields TYPE_JDBC.
		jdbcRadio.setSelected(true);
		jdbcRadio.addMouseListener(new DialogDataSourceTypeMouseListener1(this));
		odbcRadio.addMouseListener(new DialogDataSourceTypeMouseListener2(this));

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(jdbcRadio, IDEUtils.getGBC(0, 0, true));
		panel.add(new RQLabel(IdeMessage.get().getMessage("dialogdatasourcetype.jdbctip")), IDEUtils.getGBC(1, 0, true));
		panel.add(odbcRadio, IDEUtils.getGBC(2, 0, true));
		panel.add(new RQLabel(IdeMessage.get().getMessage("dialogdatasourcetype.odbctip")), IDEUtils.getGBC(3, 0, true));
		panel.add(new JPanel(), IDEUtils.getGBC(4, 0, true, true));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		panelCenter.add(panel);
	}

	void _$2(MouseEvent e) {
		jdbcRadio.setSelected(true);
		// The button is selected before the click count is checked, so a double click accepts the
		// kind just clicked.
		if (e.getClickCount() == 2) {
			jBOK_actionPerformed(null);
		}
	}

	void _$4(MouseEvent e) {
		odbcRadio.setSelected(true);
		// As in _$2, the ODBC button is selected first, so getDataSourceType returns TYPE_ODBC
		// once OK runs.
		if (e.getClickCount() == 2) {
			jBOK_actionPerformed(null);
		}
	}
}
