/*
 * Shows a borderless 350x60 busy window over its owner, with an animated indeterminate progress
 * bar above a message line. The constructor does not make the window visible, so the caller shows
 * it. disposeWindow stops the animation, fills the bar to 100 and then disposes the window.
 */
package com.renrorex.datamine.ide.control;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.control.base.RQLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

public class ProcessWindow extends JWindow {
    private static final long serialVersionUID = 1L;
    private JProgressBar progressBar;

    /**
     * 构造函数
     * 
     * @param owner 所属窗口
     * @param message 显示的提示信息
     */
    public ProcessWindow(Window owner, String message) {
        super(owner);
        setSize(350, 60);
        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        // No percentage text is drawn on the bar.
        progressBar.setStringPainted(false);
        progressBar.setValue(0);
        progressBar.setMinimumSize(new Dimension(1, 20));
        JPanel panelMain = new JPanel(new BorderLayout());
        panelMain.setBorder(BorderFactory.createLineBorder(Color.black));
        JPanel panelCenter = new JPanel(new GridBagLayout());
        panelCenter.add(new RQLabel(message), IDEUtils.getGBC(0, 0, true));
        panelMain.add(panelCenter, BorderLayout.CENTER);
        panelMain.add(progressBar, BorderLayout.NORTH);
        getContentPane().add(panelMain);
        // Set last, so the 0 value is never shown as real progress while the bar animates.
        progressBar.setIndeterminate(true);
    }

    /**
     * 关闭窗口
     */
    public void disposeWindow() {
        // Stops the animation before the window is released.
        progressBar.setIndeterminate(false);
        progressBar.setValue(100);
        super.dispose();
    }
}
