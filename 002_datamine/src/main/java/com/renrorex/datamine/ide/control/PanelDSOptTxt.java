/*
 * Edits the options of a delimited text source and converts between the Swing controls and a
 * DSConfigTxt. setDataSourceConfig fills the controls from a config while the updating flag is
 * set, getDataSourceConfig builds a new config from the controls, and checkValid reports the first
 * bad charset, separator, format or block range. User edits reach optChanged(false) through
 * actionPerformed or the spinner listener. Charset, separator and format text are compared with
 * the values last remembered, so re-entering the same value raises no notice. Subclasses supply
 * escapeFocus, which runs after Enter in a text field or combo editor.
 */
package com.renrorex.datamine.ide.control;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.Env;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.DSConfigTxt;
import com.renrorex.datamine.ide.control.base.RQCheckBox;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.dialog.DialogDateFormat;
import com.renrorex.datamine.metadata.DSConfig;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Text file (txt, csv) source options: charset, separator, locale, title row, quoting, data checks,
 * the date and time formats of the file and the block to read. A csv file is always comma
 * separated, so its separator cannot be changed. Prediction scores the whole file, so the block
 * options are not offered then.
 */
public abstract class PanelDSOptTxt extends PanelDSOpt {
	private static final long serialVersionUID = 1L;

	/**
	 * Names offered in the charset combo. The combo is editable, so other names can be typed.
	 * initComponents puts Env's default charset first and skips its duplicate here, compared
	 * without case.
	 */
	private static final String[] CHARSETS = { "UTF-8", "GBK", "GB18030", "GB2312", "Big5", "ISO-8859-1",
			"windows-1252", "UTF-16", "UTF-16LE", "UTF-16BE", "US-ASCII", "Shift_JIS", "EUC-KR" };

	/** Separator values and the keys of their display names, by position */
	private static final String[] SEPARATORS = { "\t", ",", ";", " ", "|" };
	/**
	 * Must keep the same length and order as SEPARATORS, because getSeparator and getSeparatorDisp
	 * map between them by index. For example, index 1 pairs "," with the key
	 * paneldsopttxt.sepcomma.
	 */
	private static final String[] SEPARATOR_KEYS = { "paneldsopttxt.septab", "paneldsopttxt.sepcomma",
			"paneldsopttxt.sepsemicolon", "paneldsopttxt.sepspace", "paneldsopttxt.sepbar" };

	/**
	 * Locales offered after the JVM default. setDataSourceConfig appends any config locale missing
	 * from the combo.
	 */
	private static final Locale[] LOCALES = { Locale.US, Locale.UK, Locale.CHINA, Locale.TAIWAN, Locale.GERMANY,
			Locale.FRANCE, Locale.ITALY, Locale.JAPAN, Locale.KOREA };

	/**
	 * Fixed at construction. When true, "," is forced both when reading and when writing a config,
	 * and the separator combo is disabled.
	 */
	private boolean isCsv;
	/**
	 * When true, the block panel is never added and useBlock is forced to false in both
	 * directions.
	 */
	private boolean isPredict;

	private JComboBox<String> charsetCombo = new JComboBox<String>();
	private JComboBox<String> separatorCombo = new JComboBox<String>();
	private JComboBox<Locale> localeCombo = new JComboBox<Locale>();

	private RQCheckBox hasTitleBox = new RQCheckBox(IdeMessage.get().getMessage("panelimporttxt.hastitle"));
	private RQCheckBox escapeBox = new RQCheckBox(IdeMessage.get().getMessage("paneldsopttxt.escape"));
	private RQCheckBox transQuotaBox = new RQCheckBox(IdeMessage.get().getMessage("paneldsopttxt.transquota"));
	private RQCheckBox checkValidBox = new RQCheckBox(IdeMessage.get().getMessage("paneldsopttxt.checkvalid"));
	private RQCheckBox skipErrorBox = new RQCheckBox(IdeMessage.get().getMessage("paneldsopttxt.skiperrorrow"));

	private JTextField dateFormatField = new JTextField();
	private JTextField timeFormatField = new JTextField();
	private JTextField dateTimeFormatField = new JTextField();

	private RQCheckBox useBlockBox = new RQCheckBox(IdeMessage.get().getMessage("paneldsopttxt.useblock"));
	/**
	 * Both spinners start at 1 with a minimum of 1. setDataSourceConfig raises config values below
	 * 1 to 1 before setting them.
	 */
	private JSpinner blockIndexSpinner = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
	private JSpinner blockCountSpinner = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));

	/** Options the panel does not edit, kept from the config that was set */
	private boolean useTop = false;
	/**
	 * Replaced by the config's value in setDataSourceConfig and written back unchanged by
	 * getDataSourceConfig, together with useTop.
	 */
	private int topNumber = 10000;

	/** Values last reported through optChanged, so that unchanged edits cause no reload */
	private String lastCharset;
	private String lastSeparator;
	private String lastDateFormat;
	private String lastTimeFormat;
	private String lastDateTimeFormat;

	// Suppresses change notifications while the controls are being set programmatically
	private boolean updating = false;

	/**
	 * Moves the focus out of the text fields, after Enter was pressed in one of them.
	 */
	public abstract void escapeFocus();

	/**
	 * @param isCsv     the file is comma separated
	 * @param isPredict the data is read for a prediction
	 */
	public PanelDSOptTxt(boolean isCsv, boolean isPredict) {
		// Both flags are set before initComponents, which reads isPredict to decide whether to add
		// the block panel, and before newDefaultConfig and setDataSourceConfig, which read isCsv.
		this.isCsv = isCsv;
		this.isPredict = isPredict;
		try {
			// Filling the controls fires their listeners. With the flag set, those events are
			// dropped instead of calling optChanged during construction.
			updating = true;
			initComponents();
			setDataSourceConfig(newDefaultConfig());
		} catch (Exception ex) {
			// The exception is shown rather than thrown, so the panel is still created, possibly
			// only partly filled.
			IDEUtils.showException(ex);
		} finally {
			updating = false;
		}
	}

	private DSConfigTxt newDefaultConfig() {
		DSConfigTxt dsc = new DSConfigTxt();
		if (isCsv) {
			// Other files keep the separator that DSConfigTxt starts with.
			dsc.setSep(",");
		}
		return dsc;
	}

	public void setDataSourceConfig(DSConfig dsConfig) {
		// Configs of any other type are ignored and the controls keep their current values.
		if (dsConfig == null || !(dsConfig instanceof DSConfigTxt)) return;
		// The previous value is saved so that a call made while the flag is already set, as from
		// the constructor, does not clear it early in finally.
		boolean oldUpdating = updating;
		updating = true;
		try {
			DSConfigTxt dsc = (DSConfigTxt) dsConfig;
			setComboText(charsetCombo, dsc.getCharset());
			// For a csv file the config's separator is ignored. getSeparatorDisp gives the display
			// name of a known separator, or the raw text with tabs shown as backslash-t.
			setComboText(separatorCombo, isCsv ? getSeparatorDisp(",") : getSeparatorDisp(dsc.getSep()));
			Locale locale = dsc.getLocale();
			if (locale == null) {
				// The JVM default is the first item of the locale combo, so a config without a
				// locale selects that first row.
				locale = Locale.getDefault();
			}
			// A non-editable JComboBox ignores setSelectedItem for an object that is not in its
			// list, so an unknown locale is appended first to make it selectable.
			if (indexOf(locale) < 0) {
				localeCombo.addItem(locale);
			}
			localeCombo.setSelectedItem(locale);

			hasTitleBox.setSelected(dsc.isHasTitle());
			escapeBox.setSelected(dsc.isEscape());
			transQuotaBox.setSelected(dsc.isTransQuota());
			checkValidBox.setSelected(dsc.isCheckValid());
			skipErrorBox.setSelected(dsc.isSkipErrorRow());

			dateFormatField.setText(dsc.getDateFormat());
			timeFormatField.setText(dsc.getTimeFormat());
			dateTimeFormatField.setText(dsc.getDateTimeFormat());

			// A prediction never reads a block, whatever the config holds.
			useBlockBox.setSelected(dsc.isUseBlock() && !isPredict);
			// For example, a config block count of 0 is shown as 1.
			blockCountSpinner.setValue(Integer.valueOf(Math.max(1, dsc.getBlockCount())));
			blockIndexSpinner.setValue(Integer.valueOf(Math.max(1, dsc.getBlockIndex())));
			useTop = dsc.isUseTop();
			topNumber = dsc.getTopNumber();
			// The enabled states depend on the check boxes just set, so they are refreshed
			// afterwards.
			refreshEnabled();
			// Sets the baseline for isTextChanged, so that an edit which leaves a loaded value
			// unchanged fires nothing.
			rememberValues();
		} finally {
			updating = oldUpdating;
		}
	}

	public DSConfig getDataSourceConfig() {
		// Builds a new config on each call. Options this panel does not hold keep DSConfigTxt's
		// defaults, except useTop and topNumber, which are copied from the last config that was
		// set.
		DSConfigTxt dsc = new DSConfigTxt();
		dsc.setCharset(getCharset());
		dsc.setSep(isCsv ? "," : getSeparator());
		Object locale = localeCombo.getSelectedItem();
		// If the selected item is not a Locale, the JVM default is written instead.
		dsc.setLocale(locale instanceof Locale ? (Locale) locale : Locale.getDefault());
		dsc.setHasTitle(hasTitleBox.isSelected());
		dsc.setEscape(escapeBox.isSelected());
		dsc.setTransQuota(transQuotaBox.isSelected());
		dsc.setCheckValid(checkValidBox.isSelected());
		// skipErrorBox can stay selected while it is disabled by an unchecked checkValidBox, so it
		// is masked here.
		dsc.setSkipErrorRow(checkValidBox.isSelected() && skipErrorBox.isSelected());
		dsc.setDateFormat(dateFormatField.getText().trim());
		dsc.setTimeFormat(timeFormatField.getText().trim());
		dsc.setDateTimeFormat(dateTimeFormatField.getText().trim());
		dsc.setUseBlock(useBlockBox.isSelected() && !isPredict);
		// The block index and count are written even when block use is off.
		dsc.setBlockIndex(((Number) blockIndexSpinner.getValue()).intValue());
		dsc.setBlockCount(((Number) blockCountSpinner.getValue()).intValue());
		dsc.setUseTop(useTop);
		dsc.setTopNumber(topNumber);
		return dsc;
	}

	/**
	 * Checks the charset, separator, the three formats and the block range, in that order. It
	 * stops at the first failure, shows a message, focuses the offending control and returns
	 * false.
	 */
	public boolean checkValid() {
		String charset = getCharset();
		boolean supported;
		try {
			// Charset.isSupported throws IllegalCharsetNameException, a subclass of
			// IllegalArgumentException, for an illegal name. The isValidString test runs first, so
			// blank text is rejected without the call.
			supported = StringUtils.isValidString(charset) && Charset.isSupported(charset);
		} catch (IllegalArgumentException e) {
			supported = false;
		}
		if (!supported) {
			showError(charsetCombo, IdeMessage.get().getMessage("paneldsopttxt.invalidcharset", charset));
			return false;
		}
		// Skipped for csv, whose separator is fixed. Blank editor text yields "" from
		// getSeparator.
		if (!isCsv && getSeparator().length() == 0) {
			showError(separatorCombo, IdeMessage.get().getMessage("paneldsopttxt.emptysep"));
			return false;
		}
		// Each format must be non-empty after trimming and accepted by SimpleDateFormat.
		// "yyyy-MM-dd" passes. "q" throws IllegalArgumentException, and its message is placed into
		// the error text.
		JTextField[] fields = { dateFormatField, timeFormatField, dateTimeFormatField };
		for (JTextField field : fields) {
			String format = field.getText().trim();
			String error = null;
			if (format.length() == 0) {
				error = IdeMessage.get().getMessage("paneldsopttxt.emptyformat");
			} else {
				try {
					new SimpleDateFormat(format);
				} catch (IllegalArgumentException e) {
					error = e.getMessage();
				}
			}
			if (error != null) {
				showError(field, IdeMessage.get().getMessage("paneldsopttxt.invalidformat", format, error));
				return false;
			}
		}
		if (useBlockBox.isSelected() && !isPredict) {
			int index = ((Number) blockIndexSpinner.getValue()).intValue();
			int count = ((Number) blockCountSpinner.getValue()).intValue();
			// The index counts from 1 within count: index 3 of 2 fails, and 2 of 2 passes.
			if (index > count) {
				showError(blockIndexSpinner, IdeMessage.get().getMessage("paneldsopttxt.invalidblock"));
				return false;
			}
		}
		return true;
	}

	private void showError(Component c, String message) {
		IDEUtils.showMessageDialog(this, message);
		// Focus is requested after the dialog has been shown, so the control is focused once the
		// message closes.
		c.requestFocusInWindow();
	}

	/**
	 * The charset typed or chosen, trimmed.
	 */
	private String getCharset() {
		// In an editable combo, the editor holds typed text that may not yet be committed as the
		// selected item, so the editor is read first.
		Object item = charsetCombo.isEditable() ? charsetCombo.getEditor().getItem() : charsetCombo.getSelectedItem();
		return item == null ? "" : item.toString().trim();
	}

	/**
	 * The separator of the chosen display name, or the typed text with \t standing for a tab.
	 */
	private String getSeparator() {
		// The editor is read so that typed text counts as well as a chosen display name.
		Object item = separatorCombo.getEditor().getItem();
		String text = item == null ? "" : item.toString();
		for (int i = 0; i < SEPARATORS.length; i++) {
			// Display names are looked up through IdeMessage each time, so the comparison uses the
			// same message text that filled the combo.
			if (text.equals(IdeMessage.get().getMessage(SEPARATOR_KEYS[i]))) {
				return SEPARATORS[i];
			}
		}
		// A typed two-character backslash-t becomes a tab. Any other text, such as "::", is
		// returned as it is.
		return text.replace("\\t", "\t");
	}

	/**
	 * The inverse of getSeparator: null is treated as a tab, a known separator gives its display
	 * name, and any other text has its tab characters shown as backslash-t.
	 */
	private static String getSeparatorDisp(String sep) {
		if (sep == null) {
			sep = "\t";
		}
		for (int i = 0; i < SEPARATORS.length; i++) {
			if (SEPARATORS[i].equals(sep)) {
				return IdeMessage.get().getMessage(SEPARATOR_KEYS[i]);
			}
		}
		return sep.replace("\t", "\\t");
	}

	private static void setComboText(JComboBox<String> combo, String text) {
		combo.setSelectedItem(text);
		// The editor text is also set, so the combo shows the value even when it is not in the
		// list, such as a charset missing from CHARSETS.
		combo.getEditor().setItem(text);
	}

	/**
	 * A linear search by equals that returns -1 when the locale is absent. setDataSourceConfig
	 * uses the result to decide whether to append the locale.
	 */
	private int indexOf(Locale locale) {
		for (int i = 0; i < localeCombo.getItemCount(); i++) {
			if (locale.equals(localeCombo.getItemAt(i))) {
				return i;
			}
		}
		return -1;
	}

	private void refreshEnabled() {
		separatorCombo.setEnabled(!isCsv);
		// Skipping error rows only matters while checking is on, and the block spinners only
		// matter while a block is used.
		skipErrorBox.setEnabled(checkValidBox.isSelected());
		blockIndexSpinner.setEnabled(useBlockBox.isSelected());
		blockCountSpinner.setEnabled(useBlockBox.isSelected());
	}

	private void rememberValues() {
		lastCharset = getCharset();
		lastSeparator = getSeparator();
		lastDateFormat = dateFormatField.getText().trim();
		lastTimeFormat = timeFormatField.getText().trim();
		lastDateTimeFormat = dateTimeFormatField.getText().trim();
	}

	/**
	 * True when a text value differs from the one last reported.
	 */
	private boolean isTextChanged() {
		// Values are compared after trimming, so adding only a trailing space to a format counts
		// as no change.
		return !getCharset().equals(lastCharset) || !getSeparator().equals(lastSeparator)
				|| !dateFormatField.getText().trim().equals(lastDateFormat)
				|| !timeFormatField.getText().trim().equals(lastTimeFormat)
				|| !dateTimeFormatField.getText().trim().equals(lastDateTimeFormat);
	}

	private void fireChanged() {
		// The new values are recorded before notifying, so a listener that reads the panel meets a
		// matching baseline.
		rememberValues();
		optChanged(false);
	}

	private void initComponents() throws Exception {
		String defCharset = Env.getDefaultCharsetName();
		charsetCombo.addItem(defCharset);
		for (String cs : CHARSETS) {
			if (!cs.equalsIgnoreCase(defCharset)) {
				charsetCombo.addItem(cs);
			}
		}
		charsetCombo.setEditable(true);
		for (String key : SEPARATOR_KEYS) {
			separatorCombo.addItem(IdeMessage.get().getMessage(key));
		}
		separatorCombo.setEditable(true);
		// The JVM default goes first so that it is the fallback chosen by setDataSourceConfig and
		// getDataSourceConfig, and its duplicate in LOCALES is skipped.
		localeCombo.addItem(Locale.getDefault());
		for (Locale locale : LOCALES) {
			if (!locale.equals(Locale.getDefault())) {
				localeCombo.addItem(locale);
			}
		}
		// Items stay Locale objects for getSelectedItem and indexOf. Only the rendered text is
		// replaced with the display name.
		localeCombo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				Object disp = value instanceof Locale ? ((Locale) value).getDisplayName() : value;
				return super.getListCellRendererComponent(list, disp, index, isSelected, cellHasFocus);
			}
		});

		// This panel is the one ActionListener for all these controls, and actionPerformed tells
		// them apart by source. The spinners send no ActionEvents, so they get the ChangeListener
		// below.
		charsetCombo.addActionListener(this);
		separatorCombo.addActionListener(this);
		localeCombo.addActionListener(this);
		hasTitleBox.addActionListener(this);
		escapeBox.addActionListener(this);
		transQuotaBox.addActionListener(this);
		checkValidBox.addActionListener(this);
		skipErrorBox.addActionListener(this);
		useBlockBox.addActionListener(this);
		dateFormatField.addActionListener(this);
		timeFormatField.addActionListener(this);
		dateTimeFormatField.addActionListener(this);

		ChangeListener blockListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Spinner changes are reported only while block use is on and the controls are not
				// being filled. They are not compared with remembered values.
				if (!updating && useBlockBox.isSelected()) {
					optChanged(false);
				}
			}
		};
		blockIndexSpinner.addChangeListener(blockListener);
		blockCountSpinner.addChangeListener(blockListener);

		// A double click on a format field opens the format chooser of its kind.
		MouseAdapter formatMouse = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only a left-button double click opens the chooser. A single click just places
				// the caret.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					editFormat((JTextField) e.getSource());
				}
			}
		};
		String tip = IdeMessage.get().getMessage("paneldsopttxt.formattip");
		JTextField[] formatFields = { dateFormatField, timeFormatField, dateTimeFormatField };
		for (JTextField field : formatFields) {
			field.addMouseListener(formatMouse);
			field.setToolTipText(tip);
		}

		int h = ControlConsts.getScaledHeight();
		charsetCombo.setPreferredSize(new Dimension(IDEUtils.getScaledSize(120), h));
		separatorCombo.setPreferredSize(new Dimension(IDEUtils.getScaledSize(120), h));
		blockIndexSpinner.setPreferredSize(new Dimension(IDEUtils.getScaledSize(70), h));
		blockCountSpinner.setPreferredSize(new Dimension(IDEUtils.getScaledSize(70), h));

		JPanel panelFile = new JPanel(new GridBagLayout());
		panelFile.add(new RQLabel(IdeMessage.get().getMessage("paneldsopttxt.charset")), IDEUtils.getGBC(0, 0));
		panelFile.add(charsetCombo, IDEUtils.getGBC(0, 1, true));
		panelFile.add(new RQLabel(IdeMessage.get().getMessage("paneldsopttxt.separator")), IDEUtils.getGBC(1, 0));
		panelFile.add(separatorCombo, IDEUtils.getGBC(1, 1, true));
		panelFile.add(new RQLabel(IdeMessage.get().getMessage("paneldsopttxt.locale")), IDEUtils.getGBC(2, 0));
		panelFile.add(localeCombo, IDEUtils.getGBC(2, 1, true));
		add(panelFile, IDEUtils.getGBC(0, 0, true));

		JPanel panelOpt = new JPanel(new GridBagLayout());
		panelOpt.add(hasTitleBox, IDEUtils.getGBC(0, 0, true));
		panelOpt.add(escapeBox, IDEUtils.getGBC(1, 0, true));
		panelOpt.add(transQuotaBox, IDEUtils.getGBC(2, 0, true));
		panelOpt.add(checkValidBox, IDEUtils.getGBC(3, 0, true));
		panelOpt.add(skipErrorBox, IDEUtils.getGBC(4, 0, true));
		add(panelOpt, IDEUtils.getGBC(1, 0, true));

		JPanel panelFormat = new JPanel(new GridBagLayout());
		panelFormat.add(new RQLabel(IdeMessage.get().getMessage("paneldsopttxt.dateformat")), IDEUtils.getGBC(0, 0));
		panelFormat.add(dateFormatField, IDEUtils.getGBC(0, 1, true));
		panelFormat.add(new RQLabel(IdeMessage.get().getMessage("paneldsopttxt.timeformat")), IDEUtils.getGBC(1, 0));
		panelFormat.add(timeFormatField, IDEUtils.getGBC(1, 1, true));
		panelFormat.add(new RQLabel(IdeMessage.get().getMessage("paneldsopttxt.datetimeformat")), IDEUtils.getGBC(2, 0));
		panelFormat.add(dateTimeFormatField, IDEUtils.getGBC(2, 1, true));
		panelFormat.setBorder(BorderFactory.createTitledBorder(IdeMessage.get().getMessage("paneldsopttxt.formats")));
		add(panelFormat, IDEUtils.getGBC(2, 0, true));

		// The block panel is only added outside prediction. The spinners still exist, and
		// getDataSourceConfig reads them.
		if (!isPredict) {
			JPanel panelBlock = new JPanel(new GridBagLayout());
			panelBlock.add(useBlockBox, IDEUtils.getGBC(0, 0));
			panelBlock.add(blockIndexSpinner, IDEUtils.getGBC(0, 1));
			panelBlock.add(new RQLabel(IdeMessage.get().getMessage("paneldsopttxt.blockof")), IDEUtils.getGBC(0, 2));
			panelBlock.add(blockCountSpinner, IDEUtils.getGBC(0, 3));
			panelBlock.add(new JPanel(), IDEUtils.getGBC(0, 4, true));
			panelBlock.setBorder(BorderFactory.createTitledBorder(IdeMessage.get().getMessage("panelimporttxt.partialimport")));
			add(panelBlock, IDEUtils.getGBC(3, 0, true));
		}
		add(new JPanel(), IDEUtils.getGBC(4, 0, true, true));
		setMinimumSize(new Dimension(1, 1));
	}

	/**
	 * Opens the format chooser on the field's format; an accepted format replaces it and reloads.
	 */
	private void editFormat(JTextField field) {
		// The chosen option and format are read only after setVisible returns.
		DialogDateFormat df = new DialogDateFormat();
		df.setFormat(field.getText().trim());
		df.setVisible(true);
		// Cancelling, or accepting an empty format, leaves the field unchanged.
		if (df.getOption() == JOptionPane.OK_OPTION && StringUtils.isValidString(df.getFormat())) {
			field.setText(df.getFormat());
			// Choosing the format the field already held raises no notice.
			if (isTextChanged()) {
				fireChanged();
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		// Skips events caused while the controls are being filled in code.
		if (updating) return;
		Object c = e.getSource();
		// These two boxes change which controls are enabled, so refreshEnabled runs before the
		// notice. They notify without a value comparison.
		if (c == checkValidBox || c == useBlockBox) {
			refreshEnabled();
			fireChanged();
		} else if (c == charsetCombo || c == separatorCombo || c instanceof JTextField) {
			// An editable combo reports both the choice of an item and Enter in its editor, so a
			// value is reloaded only when it changed.
			if ("comboBoxEdited".equals(e.getActionCommand()) || c instanceof JTextField) {
				// Focus is moved out only after Enter in a text field or in a combo's editor, not
				// after choosing a combo item from its list.
				escapeFocus();
			}
			if (isTextChanged()) {
				fireChanged();
			}
		} else {
			// The locale combo and the remaining check boxes, skipErrorBox among them, notify on
			// every event without comparison.
			fireChanged();
		}
	}
}
