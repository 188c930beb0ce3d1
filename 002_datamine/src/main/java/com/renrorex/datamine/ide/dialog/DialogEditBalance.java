/*
 * Shows a two-column table of a model's target fields, each with a resampling balance picked from
 * a per-row combo box, and turns the choices back into integers. initTable fills one row per
 * target field from the supplied balances array, or from ConfigOptions.iBalanceParam when that
 * array is null. Each balance is stored as display text: the NO_BALANCE message for 0, otherwise
 * "1:n". EachRowEditor_2 rebuilds its combo items each time editing starts, from the model's data
 * balance for that row. getBalanceParams commits any open edit and parses the text back into
 * numbers.
 */
package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class DialogEditBalance extends RQDialog {
	private static final long serialVersionUID = 1L;
	private ModelMetaData modelMetaData;
	/**
	 * Balance for each target field in row order; when null, every row starts from the configured
	 * default instead.
	 */
	private int[] balances;
	private static final String NO_BALANCE = IdeMessage.get().getMessage("dialogoptions.nobalance");

	/**
	 * Integer that stands for the NO_BALANCE text; getBalanceParams writes it for that text, and
	 * formatBalance tests the same value 0.
	 */
	private static final int BALANCE_NONE = 0;
	private static final int BALANCE_ONE = 1;
	private static final String TARGET_VAR = IdeMessage.get().getMessage("public.targetvar");
	private static final String RESAMPLE_BALANCE = IdeMessage.get().getMessage("dialogmodelparam.resamplebalance");

	/**
	 * Column 0 holds target variable names and is made read-only in initTable; column 1 holds the
	 * balance display strings.
	 */
	private JTableEx tableBalance = new JTableEx(new String[] { TARGET_VAR, RESAMPLE_BALANCE });

	/**
	 * The fields are set before initTable because it reads both; any exception is shown to the
	 * user instead of being thrown.
	 */
	public DialogEditBalance(ModelMetaData mmd, int[] balances) {
		try {
			this.modelMetaData = mmd;
			this.balances = balances;

			initTable();

			setTitle(IdeMessage.get().getMessage("dialogeditbalance.title"));
			resetScaledSize();
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	/**
	 * Returns one int per table row, in target-field order, or null after showing the error when a
	 * cell cannot be parsed.
	 */
	public int[] getBalanceParams() {
		// Commits an edit still open in the table so the loop reads the value the user chose last.
		tableBalance.acceptText();

		int count = tableBalance.getRowCount();
		int[] dataBalances = new int[count];
		try {
			for (int i = 0; i < count; i++) {
				Object db = tableBalance.data.getValueAt(i, 1);
				// A cell that is neither the NO_BALANCE text nor a String keeps the array's
				// default of 0.
				if (NO_BALANCE.equals(db))
					dataBalances[i] = BALANCE_NONE;
				else if ((db instanceof String)) {
					// Example: "1:3" loses its two-character prefix and becomes 3.
					String disp = (String) db;
					// strip the "1:" prefix
					disp = disp.substring(2);

					dataBalances[i] = Integer.parseInt(disp);
				}
			}
		} catch (Exception e) {
			IDEUtils.showException(e);
			return null;
		}
		return dataBalances;
	}

	private void initTable() {
		this.panelCenter.add(new JScrollPane(this.tableBalance), "Center");

		List<DMField> targetFields = modelMetaData.getTargetFields();

		// Column 1 uses the combo editor, which offers only the ratios that row's data balance
		// allows.
		this.tableBalance.getColumn(1).setCellEditor(new EachRowEditor_2());
		tableBalance.getColumn(1).setCellRenderer(new BalanceRenderer_2());

		for (DMField targetField : targetFields) {
			int row = this.tableBalance.addRow();
			this.tableBalance.data.setValueAt(targetField.getVarName(), row, 0);
			// The row index returned by addRow also indexes balances, so the array is read in
			// target-field order.
			int balanceParam = balances == null ? ConfigOptions.iBalanceParam.intValue() : balances[row];
			this.tableBalance.data.setValueAt(formatBalance(balanceParam), row, 1);
		}

		this.tableBalance.setColumnEditable(0, false);
	}

	/**
	 * Example: 0 gives the NO_BALANCE text and 4 gives "1:4"; getBalanceParams reverses this
	 * mapping.
	 */
	private String formatBalance(int balance) {
		if (balance == 0) {
			return NO_BALANCE;
		}
		return new StringBuilder().append("1:").append(balance).toString();
	}

	/**
	 * Shows an Integer value as the same text formatBalance would produce and centres it; String
	 * values are shown as given. It always uses the table's own colours, so selected cells are not
	 * highlighted.
	 */
	class BalanceRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		public BalanceRenderer() {
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			c.setBackground(table.getBackground());
			c.setForeground(table.getForeground());

			if (((c instanceof JLabel)) && ((value instanceof Integer))) {
				int balance = ((Integer) value).intValue();

				String text = balance == BALANCE_NONE ? NO_BALANCE : new StringBuilder().append("1:").append(balance).toString();
				((JLabel) c).setText(text);

				((JLabel) c).setHorizontalAlignment(0);
			}

			return c;
		}
	}

	/**
	 * Renders the same way as BalanceRenderer and is the renderer initTable installs on column 1;
	 * because initTable stores Strings, its Integer branch only runs for cells that hold an
	 * Integer.
	 */
	class BalanceRenderer_2 extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			c.setBackground(table.getBackground());
			c.setForeground(table.getForeground());

			if (((c instanceof JLabel)) && ((value instanceof Integer))) {
				int balance = ((Integer) value).intValue();

				String text = balance == 0 ? NO_BALANCE : "1:" + balance;
				((JLabel) c).setText(text);

				((JLabel) c).setHorizontalAlignment(0);
			}

			return c;
		}
	}

	/**
	 * Combo-box editor that refills its items for whichever row is being edited; a single click
	 * starts editing.
	 */
	class EachRowEditor extends DefaultCellEditor {
		private static final long serialVersionUID = 1L;

		public EachRowEditor() {
			super(new JComboBox(new DefaultComboBoxModel()));
			setClickCountToStart(1);
		}

		/**
		 * Takes the row from the mouse position, or from the selected row for other events. It
		 * then lists NO_BALANCE plus "1:i" for each i from 1 to 9 that does not exceed that row's
		 * data balance, preselects the cell's current text, and always returns true.
		 */
		public boolean isCellEditable(EventObject anEvent) {
			JComboBox combo = (JComboBox) this.editorComponent;

			int row = -1;
			if ((anEvent instanceof MouseEvent)) {
				MouseEvent e = (MouseEvent) anEvent;
				Point p = e.getPoint();
				row = DialogEditBalance.this.tableBalance.rowAtPoint(p);
			} else {
				row = DialogEditBalance.this.tableBalance.getSelectedRow();
			}
			String balanceDisp = (String) DialogEditBalance.this.tableBalance.data.getValueAt(row, 1);

			Vector<Object> listData = new Vector<Object>();
			if (row > -1) {
				// The data balances are read by table row index, which works because initTable
				// adds one row per target field in list order.
				float[] dataBalances = DialogEditBalance.this.modelMetaData.getDataBalances();
				listData.add(DialogEditBalance.NO_BALANCE);
				float dataBalance = dataBalances[row];
				for (int i = 1; i <= 9; i++)
					if (dataBalance >= i) {
						listData.add(new StringBuilder().append("1:").append(i).toString());
					}
			}
			setData(combo, listData);

			combo.setSelectedItem(balanceDisp);
			return true;
		}

		/**
		 * Clears the model first so items from the previously edited row never remain; a null
		 * vector leaves the combo empty.
		 */
		private void setData(JComboBox combo, Vector<Object> datas) {
			DefaultComboBoxModel model = (DefaultComboBoxModel) combo.getModel();
			model.removeAllElements();

			if (datas == null)
				return;
			for (int i = 0; i < datas.size(); i++)
				model.addElement(datas.get(i));
		}

		/**
		 * The selected text becomes the cell value that getBalanceParams later parses.
		 */
		public Object getCellEditorValue() {
			JComboBox combo = (JComboBox) this.editorComponent;
			Object value = combo.getSelectedItem();
			return value;
		}
	}

	/**
	 * Behaves the same as EachRowEditor; this is the editor initTable attaches to column 1.
	 */
	class EachRowEditor_2 extends DefaultCellEditor {
		private static final long serialVersionUID = 1L;

		public EachRowEditor_2() {
			super(new JComboBox(new DefaultComboBoxModel()));
			setClickCountToStart(1);
		}

		public boolean isCellEditable(EventObject anEvent) {
			JComboBox combo = (JComboBox) this.editorComponent;

			int row = -1;
			if ((anEvent instanceof MouseEvent)) {
				MouseEvent e = (MouseEvent) anEvent;
				Point p = e.getPoint();
				row = DialogEditBalance.this.tableBalance.rowAtPoint(p);
			} else {
				row = DialogEditBalance.this.tableBalance.getSelectedRow();
			}
			String balanceDisp = (String) DialogEditBalance.this.tableBalance.data.getValueAt(row, 1);

			Vector<Object> listData = new Vector<Object>();
			if (row > -1) {
				float[] dataBalances = DialogEditBalance.this.modelMetaData.getDataBalances();
				listData.add(DialogEditBalance.NO_BALANCE);
				float dataBalance = dataBalances[row];
				// Example: a data balance of 3.5 gives NO_BALANCE, 1:1, 1:2 and 1:3; a balance
				// below 1 leaves only NO_BALANCE.
				for (int i = 1; i <= 9; i++)
					if (dataBalance >= i) {
						listData.add("1:" + i);
					}
			}
			setData(combo, listData);

			combo.setSelectedItem(balanceDisp);
			return true;
		}

		/**
		 * Clearing first ensures that only the current row's choices appear in the combo.
		 */
		private void setData(JComboBox combo, Vector<Object> datas) {
			DefaultComboBoxModel model = (DefaultComboBoxModel) combo.getModel();
			model.removeAllElements();

			if (datas == null)
				return;
			for (int i = 0; i < datas.size(); i++)
				model.addElement(datas.get(i));
		}

		public Object getCellEditorValue() {
			JComboBox combo = (JComboBox) this.editorComponent;
			Object value = combo.getSelectedItem();
			return value;
		}
	}
}
