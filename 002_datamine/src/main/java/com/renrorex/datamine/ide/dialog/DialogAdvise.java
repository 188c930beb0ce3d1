/*
 * Runs an advise computation on a background thread once the dialog opens, and writes progress
 * text into a read-only output area. The window-opened listener builds a RunThread from the model
 * config, target value and support flag. The thread picks the fields, optionally prepares the
 * data, calls Advisor.advisor, then passes the result and the conversion table to the subclass's
 * adviseFinished. While the thread is still in its run state, closing by button or by window asks
 * for confirmation and then terminates it. The runThread field is shared by the dialog and the
 * thread, and the thread clears it when it ends.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.function.Advisor;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.control.base.Console;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public abstract class DialogAdvise extends RQDialog {
    private static final long serialVersionUID = 1L;

    private JProgressBar progressBar;
    private RQButton closeButton = new RQButton();
    /**
     * Set in windowOpened and cleared both in terminate and in the thread's finally block;
     * closeAdvise copies it into a local first, so a clear between the null check and getStatus
     * cannot cause a null dereference.
     */
    private RunThread runThread; // 线程对象
    private JTextArea outputArea = new JTextArea(); // 输出区
    private JScrollPane outputScroll = new JScrollPane(outputArea);

    public DialogAdvise(final ModelConfig mc, final Object targetValue, final boolean isSupport) {
        super(IdeMessage.get().getMessage("public.advise"), 600, 450);
        initComponents();
        this.setResizable(true);
        this.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                // Creating the thread here rather than in the constructor means the work starts
                // only after the dialog is showing.
                runThread = new RunThread(mc, targetValue, isSupport);
                runThread.start(); // 启动评估线程
            }
        });
        this.resetScaledSize();
    }

    /**
     * 评估完成后的处理
     * 
     */
    public abstract boolean adviseFinished(Table rt, Table transTable);

    private void initComponents() {
        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        progressBar.setStringPainted(false); // 不显示文字百分比
        progressBar.setValue(0);
        progressBar.setMinimumSize(new Dimension(1, 20));
        // Stays indeterminate until the worker's finally block turns it off, whether the run
        // succeeded, failed or was stopped.
        progressBar.setIndeterminate(true);
        panelCenter.add(outputScroll, BorderLayout.CENTER);
        panelCenter.add(progressBar, BorderLayout.SOUTH);

        outputArea.setLineWrap(true);
        outputArea.setEditable(false);
        new Console(outputArea);

        JToolBar panelButton = new JToolBar(JToolBar.HORIZONTAL);
        panelButton.setLayout(new FlowLayout(FlowLayout.RIGHT));
        panelButton.setFloatable(false);
        panelButton.add(closeButton);
        this.getContentPane().remove(panelSouth);
        this.getContentPane().add(panelButton, BorderLayout.SOUTH);

        closeButton.setText(IdeMessage.get().getMessage("public.close")); // 关闭
        closeButton.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/stop.gif"));
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeAdvise();
            }
        });
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeAdvise();
            }
        });
        IDEUtils.setDialogDefaultButton(this, new RQButton(), closeButton); // 回车和按钮一致
    }

    /**
     * Only a thread still in STATUS_RUN triggers the yes/no prompt; No, or dismissing the prompt,
     * returns and leaves everything running. After Yes the dialog is not disposed, but runThread
     * is then null, so a second close disposes it directly.
     */
    private synchronized void closeAdvise() {
        RunThread current = runThread;
        if (current != null && current.getStatus() == RunThread.STATUS_RUN) {
            int option = IDEUtils.showOptionDialog(MINING.getInstance(),
                    IdeMessage.get().getMessage("dialogadvise.querybreakthread"), IdeMessage.get().getMessage("public.break"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
            switch (option) {
            case JOptionPane.YES_OPTION:
                closeButton.setEnabled(false);
                showMessage(IdeMessage.get().getMessage("dialogadvise.breakingthread"));
                try {
                    // A 100 ms pause runs before terminate is called; an interrupt during the
                    // sleep is swallowed.
                    Thread.sleep(100);
                } catch (Throwable t) {
                }
                terminate();
                break;
            case JOptionPane.NO_OPTION:
            default:
                return;
            }
        } else {
            this.dispose();
        }
        // Reached after disposing and after a confirmed break, but not after answering No.
        new Console(MINING.consoleTextArea);
    }

    /**
     * 停止评估线程
     */
    public void terminate() {
        DMUtils.terminateThread(runThread);
        runThread = null;
    }

    /**
     * 显示异常信息
     * 
     * @param t
     *            Throwable 异常对象
     */
    public void showMessage(Throwable t) {
        DMUtils.error(t);
        scrollToBottom();
    }

    /**
     * 显示消息文本
     * 
     * @param message
     *            消息字符串
     */
    public void showMessage(String message) {
        DMUtils.info(message);
        scrollToBottom();
    }

    private void scrollToBottom() {
        // The Thread object is only used as a Runnable queued on the event thread; it is never
        // started.
        SwingUtilities.invokeLater(new Thread() {
            public void run() {
                try {
                    JScrollBar vbar = outputScroll.getVerticalScrollBar();
                    vbar.setValue(vbar.getMaximum());
                } catch (Throwable t) {
                }
            }
        });
    }

    class RunThread extends Thread {
        final static byte STATUS_RUN = 0;
        final static byte STATUS_FINISHED = 1;
        static final byte STATUS_EXCEPTION = 2;
        private ModelConfig mc;
        private Object targetValue;
        private boolean isSupport;

        /**
         * Moves from RUN only to FINISHED or EXCEPTION; a forced stop leaves it at RUN.
         */
        private byte status = STATUS_RUN;

        public RunThread(ModelConfig mc, Object targetValue, boolean isSupport) {
            super();
            this.mc = mc;
            this.targetValue = targetValue;
            this.isSupport = isSupport;
        }

        public void run() {
            advise();
        }

        private void advise() {
            try {
                ModelMetaData mmd = mc.getModelMetaData();

                mmd.getSelectedFieldList(false);
                DMCTable t = mc.getSrcData();

                List<DMField> fieldList = new ArrayList<DMField>();
                for (DMField field : mmd.getFieldList()) {
                    // Because && binds tighter than ||, a field is kept if it is a source whose
                    // data type is not 20, or if it is a target of any type. For example, a field
                    // that is both source and target with type 20 is still kept.
                    if (field.isSource() && field.getDataType() != 20 || field.isTarget()) {
                        fieldList.add(field);
                    }
                }
                int size = fieldList.size();
                String[] names = new String[size];
                for (int i = 0; i < size; i++) {
                    // The names array keeps fieldList order, and it selects the columns copied
                    // into srcData.
                    names[i] = fieldList.get(i).getVarName();
                }
                Table srcData = DMUtils.getTableFromDMCTable(t, names);

                Table preData, transTable;
                // Only in this branch do the field values get set and the data run through preA;
                // otherwise the raw column table goes straight to the advisor.
                if (mmd.isNeedPrepare()) {
                    showMessage(IdeMessage.get().getMessage("public.enumtrans")); // 枚举值转换
                    // The fields get their values; the sheet's own data is not turned into codes
                    // (pretreatFieldList would), or a later run would list codes.
                    DMUtils.setFieldValues(mc.getSrcData(), fieldList);

                    showMessage(IdeMessage.get().getMessage("public.startprepare"));
                    long startTime = System.currentTimeMillis();
                    Sequence prepareResult = DMUtils.preA(srcData, fieldList, true);
                    showMessage(IdeMessage.get().getMessage("public.prepareend"));

                    srcData = null;
                    // The casts assume element 1 of the prepare result is the prepared table and
                    // element 2 is the conversion table.
                    preData = (Table) prepareResult.get(1); // 预处理后的数据
                    transTable = (Table) prepareResult.get(2); // 转换表
                    showMessage("Prepare takes " + (System.currentTimeMillis() - startTime) + "ms");
                } else {
                    preData = srcData;
                    transTable = null;
                }

                // The option string stays empty when isSupport is true and becomes "@l" when it is
                // false.
                String opt = "";
                if (!isSupport) {
                    opt += "@l";
                }
                showMessage(IdeMessage.get().getMessage("dialogadvise.startadvise"));
                Table rt = Advisor.advisor(preData, targetValue, transTable, opt);
                // Status is set before adviseFinished runs, so the button still reads Finish even
                // if the subclass returns false. If adviseFinished throws, the catch overwrites
                // status with EXCEPTION.
                status = STATUS_FINISHED;
                progressBar.setValue(100);

                if (!adviseFinished(rt, transTable)) {
                    String msg = IdeMessage.get().getMessage("dialogadvise.advisefailed");
                    showMessage(msg);
                    return;
                }
                showMessage(IdeMessage.get().getMessage("dialogadvise.advisefinished"));
            } catch (ThreadDeath td) { // 停止线程
                return;
            } catch (Throwable e) {
                status = STATUS_EXCEPTION;
                showMessage(e);
                showMessage(IdeMessage.get().getMessage("dialogadvise.advisebreak"));
            } finally {
                progressBar.setIndeterminate(false);
                // Clearing this lets a later close skip the prompt and dispose at once.
                runThread = null;
                if(status == STATUS_FINISHED){
                    closeButton.setText(IdeMessage.get().getMessage("public.finish"));
                }
            }
        }

        public byte getStatus() {
            return status;
        }
    }
}
