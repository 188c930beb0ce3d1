/*
 * Provides a dialog for opening a text or Excel data file (or, for a dataset time series, a stored
 * table file): the user sets parse options, picks columns with their types and date formats,
 * previews the first rows and may choose a time axis. The option panel and the field table feed
 * getDSConfig, which refreshPreview reads on a worker thread; results come back on the Swing
 * thread to rebuild the field list, the preview and the time-axis list. When a model field list is
 * given, checkFields compares the selected columns with the model's source fields and enables or
 * disables the finish button. okAction then validates the options, field match, dataset name and
 * time axis in that order.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.util.Variant;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.dictionary.Dict;
import com.renrorex.datamine.dictionary.DictField;
import com.renrorex.datamine.dictionary.DictUtil;
import com.renrorex.datamine.ide.IDEConsts;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.config.DSConfigExcel;
import com.renrorex.datamine.ide.config.DSConfigTxt;
import com.renrorex.datamine.ide.control.PanelDSOpt;
import com.renrorex.datamine.ide.control.PanelDSOptExcel;
import com.renrorex.datamine.ide.control.PanelDSOptTxt;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.control.base.VFlowLayout;
import com.renrorex.datamine.metadata.DMConsts;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.DSConfig;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * 数据文件预览对话框，负责选择、预览数据文件内容和设置字段类型、导入字段元信息等
 *
 */
public class DialogDSOpt extends RQDialog {
	/**
	 * The dialog has two modes: dataset time series (isMtx and isTimeSeries both true), where the
	 * file is read as a DMCTable and no option panel or card switching is used, and every other
	 * case, where the option panel and field table are shown as two cards.
	 */
	private static final long serialVersionUID = 1L;
	private File sourceFile; // 数据文件对象
	private PanelDSOpt optPanel; // 解析数据文件选项面板，会根据数据文件类型初始化
	private JTableEx fieldTable; // 字段表格控件
	private JTableEx previewTable = new JTableEx(""); // 预览表格控件
	private Dialog ownerDialog; // 源目标窗口
	private RQButton btnReload = new RQButton(IdeMessage.get().getMessage("public.reload"), IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/reload.gif")); // 预览按钮
	/**
	 * Starts at 100 rows, with a minimum of 1 and steps of 100; refreshPreview reads it as the row
	 * limit.
	 */
	private JSpinner spinDispNumber = new JSpinner(new SpinnerNumberModel(100, 1, Integer.MAX_VALUE, 100));// 预览数据条数
	private RQButton btnBack = new RQButton(IdeMessage.get().getMessage("dialogdsopt.back")); // 返回按钮
	private RQButton btnNext = new RQButton(IdeMessage.get().getMessage("dialogdsopt.next")); // 下一步按钮
	private RQButton btnImportConfig = new RQButton(IdeMessage.get().getMessage("dialogdsopt.importconfig"), IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/m_import.gif")); // 导入按钮
	private CardLayout cardLayout = new CardLayout(); // 卡片布局器
	private JPanel cardPanel = new JPanel(cardLayout); // 卡片面板
	private final String cardOptKey = "CARD_OPT"; // 选项面板卡片Key值
	private final String cardFieldKey = "CARD_FIELD"; // 字段选择卡片Key值
	private RQLabel lblMessage = new RQLabel();
	private static final int COL_INDEX = 0; // 序号列
	private static final int COL_VAR_NAME = 1; // 字段名
	private static final int COL_TYPE = 2; // 类型列
	private static final int COL_FORMAT = 3; // 格式列
	private static final int COL_SELECT = 4; // 选择列
	/**
	 * Type codes for the type drop-down; initUI puts code 0 first, paired with the default display
	 * text.
	 */
	private Vector<Object> typeCodes; // 类型码列表
	/**
	 * Field list passed in by the caller; when it is non-null, fillFields takes types and formats
	 * from it and checkFields matches columns against it.
	 */
	private List<DMField> modelFields; // 字段模型
	private RQLabel lblMissing = new RQLabel(IdeMessage.get().getMessage("dialogdsopt.labelmiss")); // 缺失值标签
	private JTextField txtMissingFormat = new JTextField(); // 缺失值文本框
	private JProgressBar progressBar; // 进度条
	private boolean isPredict = false; // 是否预测
	private boolean isMtx = false; // 是否数据集
	private boolean isTimeSeries = false; // 是否是时间序列
	private boolean isMtxTimeSeries = false; // 是否是数据集时间序列,这是个组合字段
	private RQLabel lblMtxName = new RQLabel(IdeMessage.get().getMessage("dialogdsopt.mtxname")); // 数据集名称标签
	private JTextField txtMtxName = new JTextField(); // 数据表名
	private boolean showMtx = false;
	private RQLabel lblTimeline = new RQLabel(IdeMessage.get().getMessage("paneltimeseries.timeline")); // 时间轴标签
	private JComboBoxEx cmbTimeline = new JComboBoxEx(); // 时间轴列表
	private Dict dict; // 字典对象
	/**
	 * Set by checkTimeline from the chosen time-axis column; returned by getTimelineStep only when
	 * a real column is selected.
	 */
	private long timelineStep; // 时间间隔
	/**
	 * Set by checkFields: true when at least one model source field is found among the selected
	 * columns, even if others are missing.
	 */
	private boolean fieldsValid = false;

	/**
	 * Sets the global missing-value format before building the UI, so the first preview already
	 * uses it. Calls initUI before choosing the time axis or loading the config, because both work
	 * on controls that initUI creates. The option panel is skipped in dataset time-series mode.
	 * The first load, with the field list rebuilt and checked, waits until the window opens.
	 */
	public DialogDSOpt(Dialog owner, File file, DSConfig dsConfig, List<DMField> fieldList, String missingFormat, boolean isPredict, boolean isMtx, boolean showMtx, boolean isTimeSeries, String timeline) {
		super(owner, IdeMessage.get().getMessage("dialogdsopt.title"), 800, 600);
		try {
			modelFields = fieldList;
			sourceFile = file;
			this.isPredict = isPredict;
			this.isMtx = isMtx;
			this.showMtx = showMtx;
			this.isTimeSeries = isTimeSeries;
			this.isMtxTimeSeries = isTimeSeries && isMtx;
			if(isMtx) {
				this.setTitle(IdeMessage.get().getMessage("dialogcreatemtx.title"));
			}
			txtMissingFormat.setText(missingFormat);
			DMUtils.setMissingFormat(missingFormat);
			initUI();
			if(isTimeSeries) {
				cmbTimeline.setSelectedItem(timeline);
			}
			if(!isMtxTimeSeries) {
				optPanel.setDataSourceConfig(dsConfig);
			}
			this.addWindowListener(new WindowAdapter() {
				public void windowOpened(WindowEvent e) {
					refreshPreview(true, true);
				}
			});
			this.resetScaledSize();
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	/**
	 * Merges the option panel's parse settings with the file path and the selected fields. Names,
	 * types and formats come from the same table walk, so index i of each array is the same
	 * column. Text configs also carry the formats and the missing-value text.
	 */
	public DSConfig getDSConfig() {
		DSConfig dsc = optPanel.getDataSourceConfig();
		dsc.setSrcFilePath(sourceFile.getAbsolutePath());
		dsc.setFieldNames(getFieldNames());
		dsc.setFieldTypes(getFieldTypes());
		if(dsc instanceof DSConfigTxt) {
			((DSConfigTxt) dsc).setFormats(getFormats());
			((DSConfigTxt) dsc).setMissingFormat(getMissingFormat());
		}
		return dsc;
	}
	
	/**
	 * Index 0 of the combo is the automatic time-axis entry that refreshPreview always puts first,
	 * so it maps to null here and to a step of 1 below.
	 */
	public String getTimeline() {
		if(cmbTimeline.getSelectedIndex() == 0) {
			return null;
		}
		return (String) cmbTimeline.getSelectedItem();
	}
	
	public long getTimelineStep() {
		if(cmbTimeline.getSelectedIndex() == 0) {
			return 1;
		}
		return timelineStep;
	}
	
	public void setMtxName(String mtxName) {
		txtMtxName.setText(mtxName);
	}
	
	public String getMtxName() {
		return txtMtxName.getText();
	}
	
	public String getMissingFormat() {
		return txtMissingFormat.getText();
	}
	
	public Dict getDictionay() {
		return dict;
	}

	/**
	 * Checks run in a fixed order and stop at the first failure: at least one selected field,
	 * valid parse options, model field match, non-empty dataset name, then the time axis.
	 * checkFields returns false even when only some model fields are missing, but it still sets
	 * fieldsValid to true then, so a partial match lets the user finish and only a total mismatch
	 * blocks it.
	 */
	public boolean okAction(ActionEvent e) {
		String[] fieldNames = getFieldNames();
		if (fieldNames == null || fieldNames.length == 0) {
			showFieldCard();
			IDEUtils.showMessageDialog(ownerDialog, IdeMessage.get().getMessage("dialogdsopt.selectvarname"));
			return false;
		}
		if(!isMtxTimeSeries) {
			boolean isOptValid = optPanel.checkValid();
			if (!isOptValid) {
				cardLayout.show(cardPanel, cardOptKey);
				return false;
			}
			if(!checkFields(true)) { 
				if(!fieldsValid) return false;
			}
		}
		if(showMtx) {
			String mtxName = txtMtxName.getText();
			if(!StringUtils.isValidString(mtxName)) {
				IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("dialogloaddata.emptymtxname"));
				return false;
			}
		}
		if(isTimeSeries) {
			if(!checkTimeline()) return false;
		}
		return true;
	}
	
	/**
	 * Works out the step of the chosen time-axis column. For file sources it copies the current
	 * config, keeps only that column and its type, and reads the whole table. In dataset
	 * time-series mode it reads the column straight from the table file.
	 */
	private boolean checkTimeline() {
		Object tmp = cmbTimeline.getSelectedItem();
		if (!StringUtils.isValidString(tmp)) {
			JOptionPane.showMessageDialog(this, IdeMessage.get().getMessage("dialogdsopt.emptyta"));
			return false;
		}
		if(cmbTimeline.getSelectedIndex() == 0) return true;
		String timeline = (String) tmp;
		DSConfig dsc = null;
		if(!isMtxTimeSeries) {
			dsc = getDSConfig();
			String[] fieldNames = dsc.getFieldNames();
			// Finds the time-axis column among the selected names; it stays -1 when the column is
			// shown in the list but unchecked.
			int index = -1;
			for (int i = 0; i < fieldNames.length; i++) {
				String name = fieldNames[i];
				if (name != null && name.equals(timeline)) {
					index = i;
					break;
				}
			}
			dsc.setFieldNames(new String[] { timeline });
			byte[] fieldTypes = dsc.getFieldTypes();
			if (fieldTypes != null) {
				// An unselected column, or a types array shorter than the names, gives no type for
				// this column, so the type is left unset.
				if (index >= 0 && fieldTypes.length > index) {
					fieldTypes = new byte[] { fieldTypes[index] };
				} else {
					fieldTypes = null;
				}
			}
			dsc.setFieldTypes(fieldTypes);
		}
		// The table file is closed in finally so it is released whether or not the step
		// calculation succeeds; any error while closing is ignored.
		DMCTable dmct = null;
		try {
			Sequence seq;
			if(isMtxTimeSeries) {
				dmct = new DMCTable();
				dmct.load(sourceFile.getAbsolutePath());
				seq = dmct.getCol(timeline);
			}else {
				Table table = dsc.calcTable();
				seq = table.fieldValues(timeline);
			}
			timelineStep = DMUtils.getTimelineStep(seq, timeline);
		} catch (Exception e) {
			IDEUtils.showException(e);
			return false;
		} finally {
			try {
				if(dmct != null) dmct.close();
			}catch(Exception ex) {}
		}
		return true;
	}

	/**
	 * Collects the names of checked rows in table order. A null check cell skips the row. Returns
	 * null, not an empty array, when the table is empty or nothing is checked, and okAction treats
	 * both cases alike.
	 */
	public String[] getFieldNames() {
		int rowCount = fieldTable.getRowCount();
		if (rowCount == 0) return null;
		List<String> fieldList = new ArrayList<String>();
		for (int i = 0; i < rowCount; i++) {
			Object tmp = fieldTable.data.getValueAt(i, COL_SELECT);
			if (tmp == null) continue;
			if ((Boolean) tmp) {
				fieldList.add((String) fieldTable.data.getValueAt(i, COL_VAR_NAME));
			}
		}
		if (fieldList.isEmpty()) return null;
		String[] fieldNames = new String[fieldList.size()];
		for (int i = 0; i < fieldList.size(); i++) {
			fieldNames[i] = fieldList.get(i);
		}
		return fieldNames;
	}

	/**
	 * Walks the rows the same way as getFieldNames, so the result lines up with it by index. Each
	 * type cell must hold a Byte, which fillFields and the drop-down supply.
	 */
	public byte[] getFieldTypes() {
		int rowCount = fieldTable.getRowCount();
		if (rowCount == 0) return null;
		List<Byte> typeList = new ArrayList<Byte>();
		for (int i = 0; i < rowCount; i++) {
			Object tmp = fieldTable.data.getValueAt(i, COL_SELECT);
			if (tmp == null) continue;
			if ((Boolean) tmp) {
				typeList.add((Byte) fieldTable.data.getValueAt(i, COL_TYPE));
			}
		}
		if (typeList.isEmpty()) return null;
		byte[] fieldTypes = new byte[typeList.size()];
		for (int i = 0; i < typeList.size(); i++) {
			fieldTypes[i] = typeList.get(i);
		}
		return fieldTypes;
	}

	/**
	 * Same row walk as the two methods above. A format may be null for a checked row, so the array
	 * can hold nulls next to real formats.
	 */
	public String[] getFormats() {
		int rowCount = fieldTable.getRowCount();
		if (rowCount == 0) return null;
		List<String> formatList = new ArrayList<String>();
		for (int i = 0; i < rowCount; i++) {
			Object tmp = fieldTable.data.getValueAt(i, COL_SELECT);
			if (tmp == null) continue;
			if ((Boolean) tmp) {
				formatList.add((String) fieldTable.data.getValueAt(i, COL_FORMAT));
			}
		}
		if (formatList.isEmpty()) return null;
		String[] formats = new String[formatList.size()];
		for (int i = 0; i < formatList.size(); i++) {
			formats[i] = formatList.get(i);
		}
		return formats;
	}

	/**
	 * 判断文件是否包含字段模型的所有字段
	 * 
	 * @return true：是；false，否
	 */
	private boolean checkFields(boolean showMessage) {
		fieldsValid = false;
		if (modelFields == null) return true;
		String[] fileFieldNames = getFieldNames(); // 文件字段组
		// Charset is only read for config type 0; Excel configs get no second comparison.
		DSConfig dsc = optPanel.getDataSourceConfig();
		String charsetName = null;
		if (dsc.getConfigType() == 0) { // 文本文件
			charsetName = ((DSConfigTxt) dsc).getCharset();
		}
		List<String> missingFields = new ArrayList<String>();
		for (DMField field : modelFields) {
			if (field.isComputeCol() || !field.isSource()) continue; // 跳过计算列和非源字段
			if(field.isTarget()) continue;
			String modelFieldName = field.getVarName(); // 模型字段名
			boolean existName = false; // 是否存在同名字段
			if (fileFieldNames != null) {
				for (String fileFieldName : fileFieldNames) {
					if (fileFieldName == null) continue;
					fileFieldName = DMUtils.validFieldName(fileFieldName);
					if (fileFieldName.equals(modelFieldName)) {
						existName = true;
					} else {
						if (charsetName == null) continue;
						try {
							fileFieldName = new String(fileFieldName.getBytes(charsetName), charsetName);
						} catch (Exception ex) {}
						if (fileFieldName.equals(modelFieldName)) existName = true;
						else continue;
					}
					break;
				}
			}
			if (existName) {
				fieldsValid = true;
			} else {
				missingFields.add(modelFieldName);
			}
		}
		if (!fieldsValid) {
			lblMessage.setText(IdeMessage.get().getMessage("dialogdsopt.missallmodelvars"));
			jBOK.setEnabled(false);
			return false;
		}
		// 缺失的字段名数量超过三个时只显示三个
		if (missingFields.size() > 0) {
			StringBuffer buf = new StringBuffer();
			int size = Math.min(missingFields.size(), 3);
			for (int i = 0; i < size; i++) {
				if (i > 0) buf.append(", ");
				buf.append(missingFields.get(i));
			}
			if (missingFields.size() > 3) buf.append(", ...");
			if (missingFields.size() == 1) {
				lblMessage.setText(IdeMessage.get().getMessage("dialogdsopt.missmodelvar", buf.toString()));
			} else {
				lblMessage.setText(IdeMessage.get().getMessage("dialogdsopt.missingmodelvars", buf.toString()));
			}
			jBOK.setEnabled(true);
			fieldsValid = true;
			return false;
		} else {
			jBOK.setEnabled(true);
			lblMessage.setText(null);
			fieldsValid = true;
			return true;
		}
	}

	/**
	 * Rebuilds the field table with every column checked. Type and format come from the model
	 * field of the same name when a model list exists, even if that field is absent (then type 0,
	 * no format). Otherwise type comes from colTypes by position, which only the dataset path
	 * fills. Type 0 is the default entry added in initUI.
	 */
	private void fillFields(String[] fieldNames, int[] colTypes) {
		fieldTable.clearSelection();
		fieldTable.removeAllRows();
		if (fieldNames == null || fieldNames.length == 0) return;
		for (int i = 0; i < fieldNames.length; i++) {
			int row = fieldTable.addRow(false);
			fieldTable.data.setValueAt(fieldNames[i], row, COL_VAR_NAME);
			String format = null;
			byte type = 0;
			if (modelFields != null) {
				DMField field = DMUtils.getDMField(modelFields, fieldNames[i]);
				if (field != null) {
					type = field.getDataType();
					format = field.getDataFormat();
				}
			} else {
				if (colTypes != null && colTypes.length > i) {
					type = (byte) colTypes[i];
				}
			}
			fieldTable.data.setValueAt(new Byte(type), row, COL_TYPE);
			fieldTable.data.setValueAt(Boolean.TRUE, row, COL_SELECT);
			fieldTable.data.setValueAt(format, row, COL_FORMAT);
		}
		fieldTable.resetIndex();
	}

	private void refreshPreview(final boolean resetTitle) {
		refreshPreview(resetTitle, false);
	}

	/**
	 * Overloads default to no field check and no data check; the window-open path and option
	 * changes pass true for resetTitle so the column list is rebuilt from the file.
	 */
	private void refreshPreview(final boolean resetTitle, final boolean checkField) {
		refreshPreview(resetTitle, checkField, false);
	}

	/**
	 * 刷新预览
	 * 
	 * @param resetTitle
	 *            是否重设标题
	 * @param checkField
	 *            是否检查字段匹配
	 * @param checkData
	 *            是否检查数据
	 */
	private void refreshPreview(final boolean resetTitle, final boolean checkField, final boolean checkData) {
		try {
			progressBar.setVisible(true);
			previewTable.clearSelection();
			previewTable.removeAllRows();
			final int dispNumber = ((Number) spinDispNumber.getValue()).intValue();
			DSConfig dsc = null;
			String[] fieldNames = getFieldNames();
			if(!isMtxTimeSeries) {
				dsc = getDSConfig();
				dsc.setDispNumber(dispNumber);
				dsc.setUseDisp(true);
				if (!resetTitle && (fieldNames == null || fieldNames.length == 0)) {
					previewTable.setData(null);
					checkFields(false);
					return; // 清除预览
				}
				if (resetTitle) {
					dsc.setFieldNames(null);
				}
			}else {
				if (!resetTitle && (fieldNames == null || fieldNames.length == 0)) {
					previewTable.setData(null);
					return; // 清除预览
				}
			}
			// A final copy is needed so the worker thread and the Swing callback can read the
			// config built above.
			final DSConfig previewConfig = dsc;
			new Thread() {
				public void run() {
					Table t = null;
					int[] colTypes = null;
					DMCTable dmct;
					try {
						if(isMtxTimeSeries) {
							dmct = new DMCTable();
							dmct.load(sourceFile.getAbsolutePath());
							// With no selection (the first load), all columns are fetched;
							// otherwise only the selected ones, in both cases from row 1 up to the
							// row limit.
							if(fieldNames == null || fieldNames.length == 0) {
								t = dmct.fetch(1, dispNumber);
							}else {
								t = dmct.fetch(fieldNames, 1, dispNumber);
							}
							// Types are read for every column of the table file, by 1-based column
							// index, and fillFields matches them to names by position.
							colTypes = new int[dmct.getColumnCount()];
							for(int i=0; i<colTypes.length; i++) {
								colTypes[i] = dmct.getColumn(i + 1).getType();
							}
							dmct.close();
						}else {
							// Old-format Excel files are read as a whole table; every other source
							// goes through a cursor that fetches just the row limit and is closed
							// in finally.
							if(previewConfig instanceof DSConfigExcel && !((DSConfigExcel)previewConfig).isXlsx()) {
								t = previewConfig.calcTable();
							}else {
								ICursor cursor = previewConfig.calcCursor();
								try {
									t = (Table) cursor.fetch(previewConfig.getDispNumber());
								} finally {
									cursor.close();
								}
							}
						}
					} catch (Exception ex) {
						previewTable.setData(null);
						progressBar.setVisible(false);
						IDEUtils.showException(ex);
						return;
					}
					final Table data = t;
					final int[] dts = colTypes;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try{
								if (resetTitle) {
									fillFields((data == null ? null : data.dataStruct().getFieldNames()), dts);
								}
								if(!isMtxTimeSeries) {
									if (checkField) {
										checkFields(false);
									}
									DMUtils.setMissingData(data);
									if(data != null && previewConfig != null && previewConfig instanceof DSConfigTxt) {
										DSConfigTxt dsct = (DSConfigTxt)previewConfig;
										String dateFormat = dsct.getDateFormat();
										String timeFormat = dsct.getTimeFormat();
										String dateTimeFormat = dsct.getDateTimeFormat();
										int cc = data.dataStruct().getFieldCount();
										int len = data.length();
										// Records are 1-based and fields 0-based. java.sql.Date
										// and Time are tested before java.util.Date because both
										// extend it; reversing the order would format every date
										// and time with the date-time pattern. Values are replaced
										// by strings, so the preview shows the text config's
										// patterns.
										for(int i=1; i<=len; i++) {
											BaseRecord r = data.getRecord(i);
											for(int c=0; c<cc; c++) {
												Object val = r.getFieldValue(c);
												if(val == null) continue;
												if(val instanceof Date) {
													r.set(c, Variant.format(val, dateFormat));
												}else if(val instanceof Time){
													r.set(c, Variant.format(val, timeFormat));
												}else if(val instanceof java.util.Date) {
													r.set(c, Variant.format(val, dateTimeFormat));
												}
											}
										}
									}
								}
								previewTable.setData(data);
								// Applies each checked row's date format to its preview column by
								// name, so formats survive a reload.
								for (int i = 0; i < fieldTable.getRowCount(); i++) {
									Object tmp = fieldTable.data.getValueAt(i, COL_SELECT);
									if (tmp == null || !(tmp instanceof Boolean) || !((Boolean) tmp).booleanValue()) continue;
									tmp = fieldTable.data.getValueAt(i, COL_FORMAT);
									if (!StringUtils.isValidString(tmp)) continue;
									String name = (String) fieldTable.data.getValueAt(i, COL_VAR_NAME);
									previewTable.setColumnFormat(name, (String) tmp);
								}
								previewTable.repaint();
								// Rebuilds the time-axis list with the automatic entry first and
								// then the loaded column names. It keeps the previous choice only
								// if that name still exists and otherwise selects the empty
								// string, so checkTimeline reports the missing choice.
								if(isTimeSeries) {
									Object oldName = cmbTimeline.getSelectedItem();
									String[] names = null;
									if(data != null) {
										names = data.dataStruct().getFieldNames();
									}
									List<String> timelines = new ArrayList<String>();
									timelines.add(DMConsts.AUTO_TIMELINE);
									if (names != null) {
										for(String name: names) {
											timelines.add(name);
										}
									}
									cmbTimeline.setListData(timelines);
									if(oldName != null) {
										if(timelines.contains(oldName)) {
											cmbTimeline.setSelectedItem(oldName);
										}else {
											cmbTimeline.setSelectedItem("");
										}
									}else {
										cmbTimeline.setSelectedItem("");
									}
								}
							}catch(ThreadDeath td) {
							
							}catch(Exception ex) {
								previewTable.setData(null);
								IDEUtils.showException(ex);
							}finally {
								progressBar.setVisible(false);
							}
						}
					});
				}
			}.start();
		} catch (Exception ex) {
			previewTable.setData(null);
			IDEUtils.showException(ex);
		} finally {
			progressBar.setVisible(false);
		}
	}

	/**
	 * Case-insensitive match against the field-name column; returns the first matching row or -1,
	 * including for a null name.
	 */
	private int findRow(Object name) {
		if (name == null) return -1;
		int rc = fieldTable.getRowCount();
		for (int i = 0; i < rc; i++) {
			Object tmp = fieldTable.data.getValueAt(i, COL_VAR_NAME);
			if (tmp != null && name.toString().equalsIgnoreCase(tmp.toString())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Shows the field-selection card and sets Back and Next for that card; okAction also uses it
	 * to send the user to the field list.
	 */
	private void showFieldCard() {
		btnBack.setEnabled(true);
		btnNext.setEnabled(false);
		cardLayout.show(cardPanel, cardFieldKey);
	}

	private void initUI() {
		progressBar = new JProgressBar(0, 0, 100);
		progressBar.setStringPainted(false);
		progressBar.setValue(0);
		progressBar.setIndeterminate(true);
		progressBar.setMinimumSize(new Dimension(1, 20));
		String[] colNames = { IdeMessage.get().getMessage("public.index"), IdeMessage.get().getMessage("public.varname"), IdeMessage.get().getMessage("public.type"), IdeMessage.get().getMessage("tabledmfield.dateformat"), IdeMessage.get().getMessage("public.select") };
		// Overrides editing so changes take effect at once. Unchanged values are ignored, which
		// avoids needless reloads. Toggling a check box reloads the preview and rechecks the model
		// match. Changing a type reloads the preview. Entering a non-empty format writes type 13
		// (the date type, per the comments) straight into the model and applies the format to the
		// preview column.
		fieldTable = new JTableEx(colNames) {
			private static final long serialVersionUID = 1L;
			public void setValueAt(Object aValue, int row, int column) {
				if(!isItemDataChanged(row, column, aValue)) {
					return;
				}
				super.setValueAt(aValue, row, column);
				if(column == COL_SELECT) {
					refreshPreview(false, true);
					getTableHeader().repaint();
					repaint();
				}else if(column == COL_TYPE) {
					refreshPreview(false);
				}else if(column == COL_FORMAT) {
					if (StringUtils.isValidString(aValue)) {// 日期格式必须设置日期类型
						data.setValueAt(new Byte((byte) 13), row, COL_TYPE);
					}
					String name = (String) fieldTable.data.getValueAt(row, COL_VAR_NAME);
					previewTable.setColumnFormat(name, aValue == null ? null : (String) aValue);
					previewTable.repaint();
				}
			}
			// Clicking the select-column header toggles all rows through selectAllRows and then
			// reloads with a field check.
			public void tableHeaderClicked(int col) {
				if(col == COL_SELECT) {
					selectAllRows(col);
					refreshPreview(false, true);
				}
			}
			// Double-click handling: when a type cell's value is not the date type, its format is
			// cleared, as is the preview column's format. A format cell opens the date-format
			// dialog seeded with the current value; on OK it stores the result, forces the date
			// type when the result is non-empty, and updates the preview column.
			public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
				super.doubleClicked(xpos, ypos, row, col, e);
				if(row > -1) {
					switch (col) {
					case COL_TYPE: {
						byte type = ((Byte)data.getValueAt(row, col)).byteValue();
						if(type != 13) { // 非日期类型
							data.setValueAt(null, row, COL_FORMAT);
							String name = (String) fieldTable.data.getValueAt(row, COL_VAR_NAME);
							previewTable.setColumnFormat(name, null);
							previewTable.repaint();
						}
						break;
					}
					case COL_FORMAT: { // 设置日期格式
						acceptText();
						DialogDateFormat df = new DialogDateFormat();
						if (StringUtils.isValidString(data.getValueAt(row, col))) {
							df.setFormat((String) data.getValueAt(row, col));
						}
						df.setVisible(true);
						if (df.getOption() == JOptionPane.OK_OPTION) {
							data.setValueAt(df.getFormat(), row, col);
							String format = df.getFormat();
							if (StringUtils.isValidString(format)) {// 日期格式必须设置日期类型
								data.setValueAt(new Byte((byte) 13), row, COL_TYPE);
							}
							String name = (String) fieldTable.data.getValueAt(row, COL_VAR_NAME);
							previewTable.setColumnFormat(name, format == null ? null : format);
							previewTable.repaint();
						}
						break;
					}
					}
				}
			}
		};
		// Code 0 and the default display text are inserted at index 0 of both lists so codes and
		// labels stay paired by position.
		typeCodes = IDEUtils.getTypeCodes();
		Vector<String> dispTypes = IDEUtils.getTypeDisps();
		typeCodes.add(0, new Byte((byte) 0));
		dispTypes.add(0, IDEConsts.F_DISP_DEFAULT);
		fieldTable.setColumnDropDown(COL_TYPE, typeCodes, dispTypes);
		// File type 0 gets the text option panel (CSV mode when the name ends in csv) and 1 the
		// Excel panel. Both panels call back into refreshPreview with the column list rebuilt and
		// checked whenever an option changes.
		byte type = IDEUtils.getDataFileType(sourceFile);
		switch (type) {
		case 0: // 文本文件
			optPanel = new PanelDSOptTxt(sourceFile.getName().toLowerCase().endsWith("csv"), isPredict) {
				private static final long serialVersionUID = 1L;

				public void optChanged(boolean checkData) {
					refreshPreview(true, true, checkData);
				}

				public void escapeFocus() {
					jBOK.requestFocusInWindow(); // 把光标移到OK键上
				}
			};
			break;
		case 1: // Excel文件
			optPanel = new PanelDSOptExcel() {
				private static final long serialVersionUID = 1L;

				public void optChanged(boolean checkData) {
					refreshPreview(true, true, checkData);
				}
			};
			break;
		}
		JSplitPane jSPMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		jSPMain.setDividerSize(8);
		jSPMain.setOneTouchExpandable(true);
		this.panelCenter.add(jSPMain, BorderLayout.CENTER);

		JPanel panelLeft = new JPanel(new BorderLayout());
		JPanel panelLeftTop = new JPanel(new BorderLayout());
		JPanel panelMtx = new JPanel(new GridBagLayout());
		panelMtx.add(lblMtxName, IDEUtils.getGBC(0, 0));
		panelMtx.add(txtMtxName, IDEUtils.getGBC(0, 1, true));
		if(showMtx) {
			panelLeftTop.add(panelMtx, BorderLayout.NORTH);
		}
		// In dataset time-series mode the option panel is left out of the layout, and the
		// dataset-name panel and field table are placed directly in the left column instead of on
		// cards.
		if(!isMtxTimeSeries) {
			panelLeftTop.add(optPanel, BorderLayout.CENTER);
		}
		panelLeft.add(panelLeftTop, BorderLayout.NORTH);
		JPanel panelLeftCenter = new JPanel(new VFlowLayout());
		JPanel panelMissing = new JPanel(new GridBagLayout());
		panelMissing.add(lblMissing, IDEUtils.getGBC(0, 0));
		panelMissing.add(txtMissingFormat, IDEUtils.getGBC(0, 1, true));
		panelLeftCenter.add(panelMissing);
		panelLeft.add(panelLeftCenter, BorderLayout.CENTER);

		JPanel panelField = new JPanel(new BorderLayout());
		RQLabel labelNote = new RQLabel(IdeMessage.get().getMessage("dialogdsopt.notimportunselect"));
		labelNote.setForeground(Color.BLUE);
		JToolBar panelNote = new JToolBar();
		panelNote.setLayout(new GridBagLayout());
		panelNote.setFloatable(false);
		panelNote.add(btnImportConfig, IDEUtils.getGBC(0, 0));
		panelNote.add(labelNote, IDEUtils.getGBC(0, 1, true));
		panelField.add(panelNote, BorderLayout.NORTH);
		panelField.add(new JScrollPane(fieldTable), BorderLayout.CENTER);
		if(!isMtxTimeSeries) {
			cardPanel.add(cardOptKey, panelLeft);
			cardPanel.add(cardFieldKey, panelField);
			cardPanel.setMinimumSize(new Dimension(1, 1));
		}
		JPanel panelLeftCom = new JPanel(new GridBagLayout());
		if(isTimeSeries) {
			JPanel panelTimeline = new JPanel(new GridBagLayout());
			panelTimeline.add(lblTimeline, IDEUtils.getGBC(0, 0));
			panelTimeline.add(cmbTimeline, IDEUtils.getGBC(0, 1, true));
			panelLeftCom.add(panelTimeline, IDEUtils.getGBC(0, 0, true));
		}
		if(isMtxTimeSeries) {
			panelLeftCom.add(panelMtx, IDEUtils.getGBC(1, 0, true));
			panelLeftCom.add(panelField, IDEUtils.getGBC(2, 0, true, true));
		}else {
			panelLeftCom.add(cardPanel, IDEUtils.getGBC(1, 0, true, true));
		}
		jSPMain.setLeftComponent(panelLeftCom);
		JPanel panelRight = new JPanel(new BorderLayout());
		JToolBar panelRightNorth = new JToolBar();
		panelRightNorth.setFloatable(false);
		panelRightNorth.setLayout(new GridBagLayout());

		panelRightNorth.add(new RQLabel(IdeMessage.get().getMessage("dialogdsopt.previewdata")), IDEUtils.getGBC(0, 0));
		panelRightNorth.add(new RQLabel(), IDEUtils.getGBC(0, 1, true, false, 20));

		panelRightNorth.add(new RQLabel(IdeMessage.get().getMessage("dialogdsopt.previewtop")), IDEUtils.getGBC(0, 2, false, false, 2));
		panelRightNorth.add(spinDispNumber, IDEUtils.getGBC(0, 3, false, false, 0));
		panelRightNorth.add(new RQLabel(IdeMessage.get().getMessage("dialogdsopt.row")), IDEUtils.getGBC(0, 4, false, false, 2));
		panelRightNorth.add(btnReload, IDEUtils.getGBC(0, 5, false, false, 2));
		panelRight.add(panelRightNorth, BorderLayout.NORTH);
		panelRight.add(new JScrollPane(previewTable), BorderLayout.CENTER);
		panelRight.add(progressBar, BorderLayout.SOUTH);
		jSPMain.setRightComponent(panelRight);
		panelRight.setMinimumSize(new Dimension(1, 1));
		jBOK.setMnemonic('F');
		jBOK.setText(IdeMessage.get().getMessage("dialogdsopt.finish"));
		// Base widths are wider when LANGUAGE is 1, and all widths are then scaled by
		// IDEUtils.getScaledSize.
		int colTypeWidth = 90; // 数据类型列宽
		int colFormatWidth = 80; // 格式列宽
		if (IDEConsts.LANGUAGE == 1) {
			colTypeWidth = 130;
			colFormatWidth = 120;
		}
		colTypeWidth = IDEUtils.getScaledSize(colTypeWidth);
		colFormatWidth = IDEUtils.getScaledSize(colFormatWidth);
		fieldTable.setIndexCol(COL_INDEX);
		fieldTable.setColumnCheckBox(COL_SELECT, true);
		fieldTable.setColumnFixedWidth(COL_TYPE, colTypeWidth);
		fieldTable.setColumnFixedWidth(COL_FORMAT, colFormatWidth);
		fieldTable.setColumnFixedWidth(COL_SELECT, IDEUtils.getScaledSize(70));
		fieldTable.setColumnEditable(COL_VAR_NAME, false);

		// The dialog takes 80% of the screen in each dimension, replacing the size given to the
		// super constructor.
		int width = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() * 0.8);
		int height = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() * 0.8);
		this.setSize(width, height);
		int dl;
		// The divider sits further right for datasets, 80 more again for LANGUAGE 1, and is then
		// scaled.
		if (isMtx) {
			dl = 530;
		} else {
			dl = 450;
		}
		if (IDEConsts.LANGUAGE == 1) dl += 80;
		dl = IDEUtils.getScaledSize(dl);
		jSPMain.setDividerLocation(dl);
		IDEUtils.centerWindow(this);

		// Reload keeps the current field list and selection and only re-reads rows with the
		// current row limit.
		btnReload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshPreview(false);
			}
		});
		btnBack.setMnemonic('B');
		btnNext.setMnemonic('N');
		btnBack.setEnabled(false);
		btnNext.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				showFieldCard();
			}
		});
		btnBack.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnBack.setEnabled(false);
				btnNext.setEnabled(true);
				cardLayout.show(cardPanel, cardOptKey);
			}
		});
		
		// Without cards there is nothing to switch, so Back and Next are hidden and disabled.
		if(isMtxTimeSeries) {
			btnBack.setVisible(false);
			btnBack.setEnabled(false);
			btnNext.setVisible(false);
			btnNext.setEnabled(false);
		}

		lblMessage.setForeground(Color.RED);
		panelSouth.add(lblMessage);
		panelSouth.add(jBCancel);
		panelSouth.add(btnBack);
		panelSouth.add(btnNext);
		panelSouth.add(jBOK);
		
		// 导入字段配置信息
		btnImportConfig.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				File f = IDEUtils.dialogSelectFile("csv,txt,xlsx,xls");
				if(f == null) {
					return;
				}
				try {
					Dict dict = DictUtil.read(f.getAbsolutePath());
					if(dict == null) {
						IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("dialogdsopt.emptyconfig"));
						return;
					}
					List<DictField> fieldList = dict.getFieldList();
					if(fieldList == null) {
						IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("dialogdsopt.emptyconfig"));
						return;
					}
					DialogDSOpt.this.dict = dict;
					int count = 0;
					for(int i=0; i<fieldList.size(); i++) {
						DictField field = fieldList.get(i);
						int row = findRow(field.getName());
						if(row == -1) continue;
						count ++;
						fieldTable.data.setValueAt(new Byte(field.getType()), row, COL_TYPE);
						fieldTable.data.setValueAt(field.isUsed(), row, COL_SELECT);
						Object fmt = field.getDateFormat();
						if(StringUtils.isValidString(fmt)) {
							fieldTable.data.setValueAt(fmt, row, COL_FORMAT);
							previewTable.setColumnFormat(field.getName(), (String)fmt);
							}
						}
					previewTable.repaint();
					fieldTable.acceptText();
					if(count == 0) {
						IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("dialogdsopt.importcount0"));
						return;
					}
					IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("dialogdsopt.importcount", Integer.valueOf(count)));
				} catch (Exception e1) {
					IDEUtils.showException(e1);
				}
			}
		});
		
		String tipMissing = IdeMessage.get().getMessage("dialogdsopt.misstip");
		lblMissing.setToolTipText(tipMissing);
		txtMissingFormat.setToolTipText(tipMissing);
		// A left double-click opens the missing-value dialog. On OK the text and the global
		// missing format are updated and the preview is reloaded with the current fields.
		txtMissingFormat.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					DialogMissingFormat df = new DialogMissingFormat();
					df.setMissingFormat(txtMissingFormat.getText());
					df.setVisible(true);
					if (df.getOption() == JOptionPane.OK_OPTION) {
						txtMissingFormat.setText(df.getMissingFormat());
						DMUtils.setMissingFormat(getMissingFormat());
						refreshPreview(false);
					}
				}
			}
		});
		// The global missing format follows every key release. Enter also moves focus to the
		// finish button and reloads the preview.
		txtMissingFormat.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				DMUtils.setMissingFormat(getMissingFormat());
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					try {
						e.consume();
						DialogDSOpt.this.jBOK.requestFocusInWindow(); // 把光标移到OK键上
						refreshPreview(false);
					} catch (Exception ex) {}
				}
			}
		});
		txtMissingFormat.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

			}
		});

	}

}
