package com.renrorex.datamine.ide.control;

import com.renrorex.datamine.ide.IDEConsts;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.control.base.JListEx;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

/**
 * Display format editor for numbers and dates. Choosing a type fills the sample list, choosing a
 * sample copies its pattern into the text field, and a double click calls formatSelected. Each
 * sample is shown with an example value formatted by it.
 */
public abstract class PanelFormat extends JPanel {
	private static final long serialVersionUID = 1L;
	private JTextField formatField = new JTextField();
	/**
	 * These values equal the row indexes of typeList, so the selected index can be passed straight
	 * to getFormats.
	 */
	private static final int TYPE_NUMBER = 0;
	private static final int TYPE_PERCENT = 1;
	private static final int TYPE_SCIENTIFIC = 2;
	private static final int TYPE_DATE = 3;
	private static final int TYPE_TIME = 4;
	private static final int TYPE_DATETIME = 5;

	private static final String[] numberFormats = new String[] { "#0", "#0.0", "#0.00", "#0.0000",
			"#,##0", "#,##0.00", "#,##0.00;-#,##0.00", "0.00;(0.00)" };
	private static final String[] percentFormats = new String[] { "0%", "0.0%", "0.00%", "#,##0.00%" };
	private static final String[] scientificFormats = new String[] { "0.00E0", "0.###E0", "##0.###E0",
			"0.0000E00" };

	/** Example values formatted in the sample list */
	private static final double SAMPLE_NUMBER = -1234.5678;
	private static final double SAMPLE_PERCENT = 0.1234;

	private JListEx typeList = new JListEx(new String[] { IdeMessage.get().getMessage("panelformat.number"),
			IdeMessage.get().getMessage("panelformat.percent"), IdeMessage.get().getMessage("panelformat.scientific"),
			IdeMessage.get().getMessage("public.date"), IdeMessage.get().getMessage("public.time"),
			IdeMessage.get().getMessage("public.datetime") });

	private JScrollPane typeScroll = new JScrollPane();
	private JScrollPane sampleScroll = new JScrollPane();
	private JList<String> sampleList = new JList<String>();

	public abstract void formatSelected();

	public PanelFormat() {
		super(new GridBagLayout());
		try {
			initLayout();
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	/**
	 * Shows the format in the text field and, when it is one of the samples, selects its type and
	 * sample.
	 */
	public void setFormat(String format) {
		formatField.setText(format);
		for (int i = TYPE_NUMBER; i <= TYPE_DATETIME; i++) {
			String[] formats = getFormats(i);
			for (int c = 0; c < formats.length; c++) {
				if (formats[c].equals(format)) {
					typeList.setSelectedIndex(i);
					// Selecting the row that is already selected raises no event, so the sample
					// list is filled here before index c is selected.
					jListType_valueChanged(null);
					sampleList.setSelectedIndex(c);
					return;
				}
			}
		}
	}

	public String getFormat() {
		return formatField.getText();
	}

	private void initLayout() throws Exception {
		RQLabel labelFormat = new RQLabel(IdeMessage.get().getMessage("public.format"));
		RQLabel labelType = new RQLabel(IdeMessage.get().getMessage("public.class"));

		typeList.addListSelectionListener(new PanelFormat_jListType_listSelectionAdapter(this));
		sampleList.addListSelectionListener(new PanelFormat_jListSample_listSelectionAdapter(this));
		sampleList.addMouseListener(new PanelFormat_jListSample_mouseAdapter(this));
		sampleList.setCellRenderer(new SampleRenderer());

		add(labelFormat, IDEUtils.getGBC(1, 1));
		add(formatField, IDEUtils.getGBC(1, 2, true));
		JPanel panelType = new JPanel(new BorderLayout());
		panelType.add(labelType, BorderLayout.NORTH);
		add(panelType, IDEUtils.getGBC(2, 1, false, true));
		JPanel panelLists = new JPanel(new GridLayout(1, 2, 10, 0));
		panelLists.add(typeScroll);
		panelLists.add(sampleScroll);
		add(panelLists, IDEUtils.getGBC(2, 2, true, true));
		typeScroll.getViewport().add(typeList, null);
		sampleScroll.getViewport().add(sampleList, null);
		// Follows adding the type listener: this selection fills the sample list at startup.
		typeList.setSelectedIndex(0);
	}

	void jListType_valueChanged(ListSelectionEvent e) {
		int type = typeList.getSelectedIndex();
		sampleList.setListData(type < 0 ? new String[0] : getFormats(type));
	}

	void jListSample_valueChanged(ListSelectionEvent e) {
		// Replacing the list data clears the selection; the text field then keeps its text.
		String value = sampleList.getSelectedValue();
		if (value != null) {
			formatField.setText(value);
		}
	}

	void jListSample_mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2 && sampleList.getSelectedValue() != null) {
			formatSelected();
		}
	}

	private static String[] getFormats(int type) {
		switch (type) {
		case TYPE_NUMBER:
			return numberFormats;
		case TYPE_PERCENT:
			return percentFormats;
		case TYPE_SCIENTIFIC:
			return scientificFormats;
		case TYPE_DATE:
			return IDEConsts.dateFormats;
		case TYPE_TIME:
			return IDEConsts.timeFormats;
		default:
			return IDEConsts.dateTimeFormats;
		}
	}

	/**
	 * The example value that the pattern gives, or null when it is not a valid pattern.
	 */
	static String formatSample(String pattern, int type) {
		try {
			switch (type) {
			case TYPE_NUMBER:
			case TYPE_SCIENTIFIC:
				return new DecimalFormat(pattern).format(SAMPLE_NUMBER);
			case TYPE_PERCENT:
				return new DecimalFormat(pattern).format(SAMPLE_PERCENT);
			default:
				return new SimpleDateFormat(pattern).format(new Date());
			}
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Shows each pattern followed by an example of its output.
	 */
	private class SampleRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			String text = value == null ? "" : value.toString();
			String sample = value == null ? null : formatSample(text, typeList.getSelectedIndex());
			if (sample != null && !sample.equals(text)) {
				text = text + "    " + sample;
			}
			return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		}
	}
}
