/*
 * Shows a prediction configuration in an internal sheet window, wrapping a PanelPredict that edits
 * the PredictConfig and reports edits through dataChanged, which marks the sheet dirty and
 * refreshes the save item. save writes the config to a .pcf file inside a progress dialog; for any
 * other extension it goes through saveAs, which renames the sheet and then calls save again. close
 * asks whether to save unsaved changes, then deletes the config's temporary data file and model
 * directory and closes the panel. executeCmd routes menu command ids to saving or to panel dialogs
 * and exports, and opening the sheet starts a prediction on the event thread.
 */
package com.renrorex.datamine.ide;

import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.PanelPredict;
import com.renrorex.datamine.ide.dialog.DialogProgress;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SheetPredict extends ISheet {

    private static final long serialVersionUID = 1L;
    private PredictConfig predictConfig;
    private PanelPredict panel;

    public SheetPredict(String filePath, PredictConfig pc) {
        super(filePath);
        this.predictConfig = pc;
        initPanel();
    }

    @Override
    public void refresh() {
        // Id 20 is the same id executeCmd maps to save, so saving is enabled only while there are
        // unsaved edits.
        setItemEnabled((short) 20, isDataChanged);
    }

    private void initPanel() {
        panel = new PanelPredict(predictConfig) {
            private static final long serialVersionUID = 1L;

            @Override
            public void dataChanged() {
                SheetPredict.this.isDataChanged = true;
                SheetPredict.this.refresh();
            }

            public String getFilePath() {
                return SheetPredict.this.filePath;
            }
        };
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
    }

    public boolean close() {
        if (isDataChanged) {
            int option = IDEUtils.showConfirmDialog(MINING.getInstance(),
                    IdeMessage.get().getMessage("file.querysave", filePath),
                    IdeMessage.get().getMessage("public.save"), JOptionPane.YES_NO_CANCEL_OPTION);

            // YES saves and stops the close if the save fails; NO drops the edits; any other
            // answer, such as cancel, returns false and keeps the sheet open.
            switch (option) {
                case JOptionPane.YES_OPTION:
                    if (!save()) return false;
                    break;
                case JOptionPane.NO_OPTION:
                    break;
                default:
                    return false;
            }
        }

        // Each cleanup step has its own try, so a failed temp-file delete still lets the model
        // directory be deleted, and neither failure blocks the close.
        if (predictConfig != null) {
            try {
                predictConfig.deleteTempDataFile();
            } catch (Exception ex) {
            }
            try {
                predictConfig.deleteModelDir();
            } catch (Exception ex) {
            }
        }
        predictConfig = null;
        try {
            panel.close();
        } catch (Exception e) {
            IDEUtils.showException(e);
        }
        return true;
    }

    public boolean save() {
        // The panel pushes its edits into predictConfig first, so both the direct write and the
        // saveAs path save the current state.
        panel.savePredictConfig();
        // The check ignores case; any other path goes through saveAs, which appends the extension
        // and comes back here.
        if (!filePath.toLowerCase().endsWith("pcf")) {
            return saveAs();
        }
        File f = new File(filePath);
        // An existing read-only file stops the save with a message; a file that doesn't exist yet
        // is allowed.
        if (f.exists() && !f.canWrite()) {
            IDEUtils.showMessageDialog(MINING.getInstance(),
                    IdeMessage.get().getMessage("public.readonly", filePath));
            return false;
        }

        try {
            // With auto-backup on, the current file is moved to the path plus ".bak", replacing
            // any older backup, before the new content is written.
            if (ConfigOptions.bAutoBackup) {
                // 备份
                String saveFile = filePath + ".bak";
                File fb = new File(saveFile);
                fb.delete();
                f.renameTo(fb);
            }

            // The write, the menu refresh and clearing the dirty flag all run in the dialog's
            // execute. save returns true once the dialog has been shown; an exception thrown while
            // building or showing the dialog is reported and returns false.
            DialogProgress dp = new DialogProgress(true, IdeMessage.get().getMessage("publci.save"), false) {
                private static final long serialVersionUID = 1L;

                public void execute() throws Exception {
                    DMUtils.info(IdeMessage.get().getMessage("sheetmodel.saving"));
                    DMUtils.writePredictConfig(SheetPredict.this.filePath, SheetPredict.this.predictConfig);
                    MINING.getInstance().getActiveMenu().refreshLiveMenus();
                    MINING.getInstance().getActiveMenu().refreshRecentFile(SheetPredict.this.filePath);
                    SheetPredict.this.setDataChanged(false);
                }
            };
            dp.setVisible(true);

        } catch (Throwable e) {
            IDEUtils.showException(e);
            return false;
        }

        return true;
    }

    public boolean saveAs() {
        String fileExt = "pcf";
        // The chooser starts at the last used directory and suggests the current path.
        File saveFile = IDEUtils.dialogSelectFile(fileExt,
                ConfigOptions.sLastDirectory,
                IdeMessage.get().getMessage("public.saveas"),
                filePath);
        if (saveFile == null) return false;

        String sfile = saveFile.getAbsolutePath();
        // For example, choosing "model" becomes "model.pcf" in the same folder, while a name
        // already ending in pcf is kept as it is.
        if (!sfile.toLowerCase().endsWith(fileExt)) {
            saveFile = new File(saveFile.getParent(), saveFile.getName() + '.' + fileExt);
            sfile = saveFile.getAbsolutePath();
        }

        if (!IDEUtils.canSaveAsFile(sfile)) {
            return false;
        }

        // The sheet takes the new name before the write, so it keeps that name even if the
        // following save fails.
        changeFileName(sfile);
        return save();
    }

    public void changeFileName(String newName) {
        filePath = newName;
        setTitle(newName);
        MINING.getInstance().getActiveMenu().refreshLiveMenus();
        MINING.getInstance().getToolbarWindow().changeFileName(this, newName);
    }

    /**
     * Ids 20 and 25 match the save and save-as items; unlisted ids do nothing, and exceptions from
     * any action are shown in a dialog instead of being thrown.
     */
    public void executeCmd(short cmdId) {
        try {
            switch (cmdId) {
                case 20:
                    save();
                    return;
                case 25:
                    saveAs();
                    return;
                case 163:
                    panel.dialogModelPerformance();
                    return;
                case 164:
                    panel.dialogModelPerformancePredict();
                    return;
                case 165:
                    panel.dialogModelPresent();
                    return;
                case 173:
                    panel.exportModelPdf();
                    return;
                case 175:
                    panel.exportModelHtml();
                    return;
            }
        } catch (Exception ex) {
            IDEUtils.showException(ex);
        }
    }

    public void sheetActivated() {
        // Activation switches the main window's menu and then refreshes the save item's enabled
        // state.
        MINING.getInstance().switchMenu((byte) 2);
        refresh();
    }

    public void sheetOpened() {
        // The prediction is deferred with invokeLater so that it runs after the open event has
        // been handled.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                panel.predict(false);
            }
        });
    }
}
