/*
 * Shows a PanelClusterServer as the only content of a dialog and routes every close request
 * through the panel. Both the panel's closeWindow override and the window-closing event call
 * closeDialog. Opening the window turns on resizing and forwards the event to the panel.
 */
package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.control.PanelClusterServer;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class DialogClusterServer extends RQDialog {
    private static final long serialVersionUID = 1L;
    private PanelClusterServer clusterPanel;

    public DialogClusterServer() {
        // This literal title is replaced by the localized one only if initPanel completes; on an
        // exception it stays.
        super(MINING.getInstance(), "生成集群文件", 700, 550);
        try {
            initPanel();
            this.setTitle(IdeMessage.get().getMessage("dialogclusterserver.title"));
            IDEUtils.initDialog(this, clusterPanel.jBNext, clusterPanel.jBCancel); // 回车和退出分别绑定在按钮上
        } catch (Exception e) {
            IDEUtils.showException(e);
        }
        this.resetScaledSize();
    }

    private void initPanel() {
        clusterPanel = new PanelClusterServer() {
            private static final long serialVersionUID = 1L;

            public void closeWindow() {
                DialogClusterServer.this.closeDialog();
            }
        };
        Image i = IDEUtils.getLogoImage();
        if (i != null) {
            this.setIconImage(i);
        }
        // The content pane is cleared so the panel alone fills it, in the center.
        this.getContentPane().removeAll();
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(clusterPanel, BorderLayout.CENTER);

        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeDialog();
            }

            public void windowOpened(WindowEvent e) {
                setResizable(true);
                clusterPanel.windowOpened();
            }
        });
    }

    /**
     * If stopThread returns false the dialog stays open, and the user has to close it again.
     */
    public void closeDialog() {
        if (clusterPanel.stopThread()) {
            this.dispose();
        }
    }

}
