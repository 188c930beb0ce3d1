/*
 * Builds a borderless popup, owned by the main MINING window, that lists the file name and icon of
 * each sheet that MINING reports. Typing a name prefix filters the list, and a left click on a row
 * opens that sheet. The constructor copies sheet paths and names into a full pair of parallel
 * vectors and a shown pair of parallel vectors. The list, the cell renderer and the click handler
 * all read the shown pair by row index, so its two vectors must keep the same length and order.
 * Subclasses decide through showSheet whether a click closes the popup, and through isClickButton
 * whether losing focus keeps it open. Callers place it with setPos, which sizes it from the sheet
 * count.
 */
package com.renrorex.datamine.ide.control.base;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.ISheet;
import com.renrorex.datamine.ide.MINING;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.ListCellRenderer;

/*只需要继承就可以完成JList的数据维护操作*/
public abstract class JWindowList extends JWindow {
    private static final long serialVersionUID = 1L;

    /**
     * Each key release in this field runs filterSheets.
     */
    private JTextField filterField = new JTextField();
    private JListEx list = new JListEx();
    /**
     * allPaths and allNames hold every sheet, with index i of one matching index i of the other.
     * The constructor fills them, and filterSheets only reads them.
     */
    private Vector<Object> allPaths = new Vector<Object>();
    private Vector<String> allNames = new Vector<String>();
    /**
     * shownPaths and shownNames hold the filtered subset. filterSheets may replace them with new
     * vectors, but the renderer and the click handler read these fields on every call, so they
     * follow the replacement.
     */
    private Vector<Object> shownPaths = new Vector<Object>();
    private Vector<String> shownNames = new Vector<String>();
    /**
     * Holds the paths of the first buttonSize sheets. Rows whose path is not in this set are drawn
     * in a bold font 2 points larger.
     */
    private HashSet<String> buttonPaths = new HashSet<String>();
    /**
     * Maps a file path to an image file name, which the renderer looks up under the IDE img
     * resource folder.
     */
    private Map<String, String> iconNames = new HashMap<String, String>();

    private final Color listBackground = new Color(255, 255, 214);
    /**
     * These colours come from a fresh default JButton and JTable, so the hover colours follow the
     * installed look and feel.
     */
    private final Color buttonBackground = (new JButton()).getBackground();
    private final Color selectionBackground = (new JTable()).getSelectionBackground();

    public JWindowList(int buttonSize) {
        super(MINING.getInstance());
        getContentPane().add(filterField, BorderLayout.NORTH);
        JScrollPane jSPWin = new JScrollPane(list);
        getContentPane().add(jSPWin, BorderLayout.CENTER);
        // When the window loses focus it is disposed, unless the subclass's isClickButton returns
        // true, in which case it stays open.
        addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent e) {
                if (isClickButton()) {
                    return;
                }
                dispose();
            }
        });
        setFocusable(true);

        // Fetch data.
        ISheet[] sheets = MINING.getInstance().getAllSheets();
        if (sheets != null) {
            for (int i = 0; i < sheets.length; ++i) {
                String filePath = sheets[i].getFilePath();
                String fileName = filePath;
                // If building the File throws, fileName stays the full path.
                try {
                    File f = new File(filePath);
                    fileName = f.getName();
                } catch (Exception e) {
                }

                allNames.add(fileName);
                allPaths.add(filePath);

                // For example, with buttonSize 3 and five sheets, sheets 0 to 2 go into
                // buttonPaths and sheets 3 and 4 render bold.
                if (i < buttonSize) {
                    buttonPaths.add(filePath);
                }

                shownNames.add(fileName);
                shownPaths.add(filePath);
                iconNames.put(filePath, ToolbarWindow.getSheetIconName(sheets[i]));
            }
        }
        list.x_setData(shownPaths, shownNames);

        //ListCellRenderer 接口的实现
        list.setCellRenderer(new ListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                final JPanel panel = new JPanel(new BorderLayout());
                // The path is read by index from shownPaths rather than from value, so the row
                // follows the current filtered list.
                final String filePath = (String) shownPaths.get(index);
                String iconName = (String) iconNames.get(filePath);
                final ImageIcon ii = IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/" + iconName);
                RQLabel label = new RQLabel(ii);
                panel.add(label, BorderLayout.WEST);

                final JTextField text = new JTextField((String) shownNames.get(index));
                text.setBackground(listBackground);
                if (buttonPaths.contains(filePath) == false) {
                    Font font = text.getFont();
                    text.setFont(new Font(font.getFontName(), Font.BOLD, font.getSize() + 2));
                }
                text.setBorder(null);
                panel.add(text, BorderLayout.CENTER);

                panel.setToolTipText(filePath);
                text.setToolTipText(filePath);
                label.setToolTipText(filePath);
                // A width of 0 lets the list stretch the row. The height of 20 matches the 20
                // pixels per row that setPos assumes.
                panel.setMinimumSize(new Dimension(0, 20));
                panel.setPreferredSize(new Dimension(0, 20));
                MouseAdapter listener = new MouseAdapter() {
                    public void mouseEntered(MouseEvent e) {
                        panel.setBackground(selectionBackground);
                        text.setBackground(selectionBackground);
                    }

                    public void mouseExited(MouseEvent e) {
                        panel.setBackground(buttonBackground);
                        text.setBackground(buttonBackground);
                    }
                };
                panel.addMouseListener(listener);

                return panel;
            }
        });

        // Only left-button presses with a selected row do anything. If showSheet returns true the
        // popup closes, and any exception is shown through IDEUtils instead of being thrown on.
        list.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                int index = list.getSelectedIndex();
                if (index < 0) {
                    return;
                }
                try {
                    if (showSheet((String) shownPaths.get(index))) {
                        JWindowList.this.dispose();
                    }
                } catch (Exception e1) {
                    IDEUtils.showException(e1);
                }
            }
        });

        filterField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                filterSheets();
            }
        });

        filterField.requestFocusInWindow();
        setBackground(listBackground);
        filterField.setBackground(listBackground);
        list.setBackground(listBackground);
        jSPWin.setBackground(listBackground);
    }

    /**
     * Receives the path of the clicked row; returning true makes the popup dispose itself.
     */
    public abstract boolean showSheet(String path);

    /**
     * Consulted when the window loses focus; returning true keeps the popup open.
     */
    public abstract boolean isClickButton();

    public void setPos(int x, int y) {
        // 和列表的个数有根本的关系
        int height = (allPaths.size() + 1) * 20 + 10;
        height = Math.min((int) (MINING.getInstance().getHeight() * 0.5), height);
        setBounds(x, y, 200, height);
    }

    // 按输入框中的前缀过滤列表中的文件
    private void filterSheets() {
        // Matching is a case-insensitive prefix test on the file name only, not the full path. For
        // example, "da" matches "data1" and "DAILY" but not "mydata".
        String filter = filterField.getText();
        if (filter == null) {
            // When there is no text, the full list is restored in place.
            shownPaths.clear();
            shownNames.clear();
            shownPaths.addAll(allPaths);
            shownNames.addAll(allNames);
        } else {
            filter = filter.toLowerCase();
            // New vectors are assigned here instead of clearing the old ones, so earlier vector
            // instances are left as they were.
            shownPaths = new Vector<Object>();
            shownNames = new Vector<String>();
            for (int i = 0; i < allNames.size(); i++) {
                String fileName = (String) allNames.get(i);
                if (fileName.toLowerCase().startsWith(filter)) {
                    shownPaths.add(allPaths.get(i));
                    shownNames.add((String) allNames.get(i));
                }
            }
        }
        // Hands the current shown pair to the list so it redraws.
        list.x_setData(shownPaths, shownNames);
    }
}
