/*
 * Opens the model performance dialog for the latest build result, which is held in
 * DialogModeling.predictConfig. The dialog gets the prediction tables from that result and a
 * residual table for scatter plots. It also gets a hook that marks the owner changed when the
 * accuracy setting is edited. The owner's remote flag decides whether x values come from the
 * server or from local source data.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.util.Variant;
import com.renrorex.datamine.function.PrepRecord;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PerformanceAction implements ActionListener {
	final DialogModeling owner;
	private final ModelConfig mc;
	
	PerformanceAction(DialogModeling modeling, ModelConfig config) {
		owner = modeling;
		mc = config;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			// Every override reads the static predictConfig when it is called, not when the dialog
			// is built.
			DialogModelPerformance dmv = new DialogModelPerformance(owner, DialogModeling.predictConfig, mc.getModelMetaData()
							.getAccuracySetting(), false, owner.remote) {
				private static final long serialVersionUID = 1L;

				@Override
				public int getPCount() {
					return DialogModeling.predictConfig.getMPCount();
				}

				@Override
				public Table getPTable(int index, byte restoreType) throws Exception {
					return DialogModeling.predictConfig.getPTable(index, restoreType);
				}

				@Override
				public void accuracySettingChanged() {
					owner.setChanged();
				}

				@Override
				public Table getResidualTable(int targetIndex, String fieldName, byte restoreType) throws Exception {
					Table pTable = DialogModeling.predictConfig.getPTable(targetIndex, restoreType);
					// Large prediction tables are sampled down to iMaxScatterCount rows. The ID
					// list from the first field is cut to the same count, keeping its first
					// entries; Sequence positions start at 1.
					if (pTable.length() > ConfigOptions.iMaxScatterCount) {
						pTable = DMUtils.getSampleTable(pTable, ConfigOptions.iMaxScatterCount);
					}
					Sequence ids = pTable.fieldValues(0);
					if (ids.length() > ConfigOptions.iMaxScatterCount) {
						Sequence newIDs = new Sequence();
						for (int i = 1; i <= ConfigOptions.iMaxScatterCount; i++) {
							newIDs.add(ids.get(i));
						}
						ids = newIDs;
					}

					// 取x的值
					boolean xIsTarget;
					xIsTarget = DialogModeling.predictConfig.getModelMetaData().isTargetField(fieldName);
					
					Table colData = null;
					// For a non-target field, the x values are fetched by ID: from the server when
					// remote, or from the source data through its ID field locally. Restore type 1
					// then reverses the preparation on that column. For the target field, x is the
					// predicted value itself.
					if (!xIsTarget) {
						if (owner.remote) {
							colData = IDEClient.fetchColDataByID(IDEClient.getDefaultServer(), mc.getSrcFilePath(), fieldName,
									mc.getModelMetaData().getFieldList(), ids);
						} else {
							DMField idField = DMUtils.getIDField(mc.getModelMetaData().getFieldList(), mc.getSrcData());
							String idName = idField != null ? idField.getVarName() : null;
							colData = DMUtils.getColByIDs(mc.getSrcData(), fieldName, idName, ids);
						}
						if (restoreType == 1) {
							PrepRecord pr = DialogModeling.predictConfig.getRestorePrepRecord();
							DMUtils.unrestoreCol(colData, pr, 1);
						}
					}

					Table rTable = new Table(new String[] { fieldName, "Residual" });
					int len = pTable.length();
					// Rows are paired by position, so colData must list its values in the order of
					// the IDs. The residual is observed (field 2) minus predicted (field 1): a
					// prediction of 3.0 with an observed 3.5 gives 0.5.
					for (int i = 1; i <= len; i++) {
						BaseRecord r = pTable.getRecord(i);
						Object py = r.getFieldValue(1);
						Object oy = r.getFieldValue(2);
						Object xVal;
						if (xIsTarget) {
							xVal = py;
						} else {
							xVal = colData.getRecord(i).getFieldValue(1);
						}

						rTable.newLast(new Object[] { xVal, Variant.subtract(oy, py) });
					}
					return rTable;
				}
			};
			dmv.setVisible(true);
		} catch (Exception e1) {
			IDEUtils.showException(e1);
		}
	}
	
}
