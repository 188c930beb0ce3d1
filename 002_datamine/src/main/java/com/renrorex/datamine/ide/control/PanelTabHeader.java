/*
 * Builds a custom tab header made of a title label and a 22x22 close icon. A left-button release
 * on the title calls selectTab and one on the icon calls closeTab, each with the title given to
 * the constructor rather than a tab index. Subclasses must therefore find the matching tab by
 * title themselves. Hovering the icon swaps it for a delete image and leaving restores the close
 * image.
 */
package com.renrorex.datamine.ide.control;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public abstract class PanelTabHeader extends JPanel {
    private static final long serialVersionUID = 1L;
    private RQLabel closeLabel = new RQLabel();

    public abstract void selectTab(String path);

    public abstract void closeTab(String path);

    public PanelTabHeader(final String title) {
        super(new BorderLayout());
        RQLabel labelText = new RQLabel(title);
        add(labelText, BorderLayout.CENTER);
        add(closeLabel, BorderLayout.EAST);
        closeLabel.setToolTipText(IdeMessage.get().getMessage("public.close"));
        closeLabel.setIcon(IDEUtils
                .getImageIcon("/com/renrorex/datamine/ide/img/b_closesheet.gif"));
        // Minimum, maximum and preferred sizes are all set so the label stays 22x22 in the east
        // slot.
        Dimension d = new Dimension(22, 22);
        closeLabel.setMaximumSize(d);
        closeLabel.setMinimumSize(d);
        closeLabel.setPreferredSize(d);

        labelText.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                // Only the primary button selects; releases of any other button are ignored.
                if (e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                selectTab(title);
            }
        });

        // Hover handling and click handling are two separate listeners on the same label.
        closeLabel.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                closeLabel.setIcon(IDEUtils
                        .getImageIcon("/com/renrorex/datamine/ide/img/m_delete.gif"));
            }

            public void mouseExited(MouseEvent e) {
                closeLabel.setIcon(IDEUtils
                        .getImageIcon("/com/renrorex/datamine/ide/img/b_closesheet.gif"));
            }
        });
        closeLabel.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                // As on the title, only a primary-button release closes.
                if (e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                closeTab(title);
            }
        });
        // Non-opaque parts let the tab's own background show through the header.
        labelText.setOpaque(false);
        closeLabel.setOpaque(false);

        this.setOpaque(false);
    }
}
