/*
 * An abstract panel for choosing a date, time or datetime format string, with a text field, a list
 * of the three types and a list of sample formats. Choosing a type fills the sample list from the
 * matching IDEConsts array, and choosing a sample copies it into the text field. A double-click on
 * a sample calls the subclass's formatSelected. The three adapter classes in this package carry
 * the list and mouse events into the package-private handler methods here.
 */
package com.renrorex.datamine.ide.control;

import com.renrorex.datamine.ide.IDEConsts;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.control.base.JListEx;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

public abstract class PanelDateFormat extends JPanel {
    private static final long serialVersionUID = 1L;
    private JTextField formatField = new JTextField();
    private static final String DATE_LABEL = IdeMessage.get().getMessage("public.date");
    private static final String TIME_LABEL = IdeMessage.get().getMessage("public.time");
    private static final String DATETIME_LABEL = IdeMessage.get().getMessage("public.datetime");
    /**
     * These indexes match the label order in typeList, so a list index can be passed straight to
     * getFormats.
     */
    private static final int TYPE_DATE = 0;
    private static final int TYPE_TIME = 1;
    private static final int TYPE_DATETIME = 2;
    private JListEx typeList = new JListEx(new String[]{
            DATE_LABEL, TIME_LABEL, DATETIME_LABEL});

    private JScrollPane typeScroll = new JScrollPane();
    private JScrollPane sampleScroll = new JScrollPane();
    private JList sampleList = new JList();

    public abstract void formatSelected();

    /**
     * Constructor
     */
    public PanelDateFormat() {
        super(new GridBagLayout());
        // Errors while building the layout are shown to the user and not thrown, so the panel can
        // be created partly built.
        try {
            initLayout();
        } catch (Exception e) {
            IDEUtils.showException(e);
        }
    }

    public void setFormat(String format) {
        // The text is set first, so a format that matches no sample still shows in the field, with
        // the lists left as they were.
        formatField.setText(format);

        // 设置类型列表和格式列表
        for (int i = TYPE_DATE; i <= TYPE_DATETIME; i++) {
            String[] formats = getFormats(i);
            if (formats != null) {
                for (int c = 0; c < formats.length; c++) {
                    String f = formats[c];
                    if (f != null && f.equals(format)) {
                        typeList.setSelectedIndex(i);
                        // Called directly because setSelectedIndex fires no event when the type
                        // index is already selected, and the sample list must hold this type's
                        // formats before index c is picked.
                        jListType_valueChanged(null);

                        // Replacing the sample data can clear the sample selection and blank the
                        // field; selecting c writes the matched format back through
                        // jListSample_valueChanged.
                        sampleList.setSelectedIndex(c);
                        break;
                    }
                }
            }
        }
    }

    public String getFormat() {
        return formatField.getText();
    }

    private void initLayout() throws Exception {
        RQLabel jLabel1 = new RQLabel(IdeMessage.get().getMessage("public.format"));
        RQLabel jLabel2 = new RQLabel(IdeMessage.get().getMessage("public.class"));

        //Add events
        typeList.addListSelectionListener(new PanelDateFormat_jListType_listSelectionAdapter(this));
        sampleList.addListSelectionListener(new PanelDateFormat_jListSample_listSelectionAdapter(this));
        sampleList.addMouseListener(new PanelDateFormat_jListSample_mouseAdapter(this));

        //Layout panel
        add(jLabel1, IDEUtils.getGBC(1, 1));
        add(formatField, IDEUtils.getGBC(1, 2, true));
        JPanel panel1 = new JPanel();
        panel1.setLayout(new BorderLayout());
        panel1.add(jLabel2, BorderLayout.NORTH);
        add(panel1, IDEUtils.getGBC(2, 1, false, true));
        JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayout(1, 2, 10, 0));
        panel2.add(typeScroll);
        panel2.add(sampleScroll);
        add(panel2, IDEUtils.getGBC(2, 2, true, true));
        typeScroll.getViewport().add(typeList, null);
        sampleScroll.getViewport().add(sampleList, null);
        typeList.setSelectedIndex(0);
    }

    void jListType_valueChanged(ListSelectionEvent e) {
        // getFormats gives null for any index other than 0, 1 or 2.
        sampleList.setListData(getFormats(typeList.getSelectedIndex()));
    }

    private String[] getFormats(int type) {
        switch (type) {
            case TYPE_DATE:
                return IDEConsts.dateFormats;
            case TYPE_TIME:
                return IDEConsts.timeFormats;
            case TYPE_DATETIME:
                return IDEConsts.dateTimeFormats;
        }

        return null;
    }

    void jListSample_valueChanged(ListSelectionEvent e) {
        // An empty selection, for example after the sample list is replaced, clears the field.
        formatField.setText(sampleList.getSelectedValue() == null ? "" :
                sampleList.getSelectedValue().toString());
    }

    void jListSample_mouseClicked(MouseEvent e) {
        // Single clicks only change the selection, which is handled by the selection listener;
        // only a double-click confirms the format.
        if (e.getClickCount() == 2) {
            formatSelected();
        }
    }
}
