/*
 * Maps the byte look-and-feel codes stored in ConfigOptions.iLookAndFeel to Swing look-and-feel
 * class names and installs them. listLNFCode and listLNFDisp return parallel lists: Nimbus first
 * when its class can be loaded, then the system style. A chooser can therefore pair each code with
 * its label by index. getValidLookAndFeel normalises a stored code, and setLNF installs the
 * configured look and feel and then overrides one selection colour for it.
 */
package com.renrorex.datamine.ide.control.base;

import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.Color;
import java.util.Vector;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * 操作系统类型列表管理类，负责罗列所有受支持的操作系统风格并控制用户所选风格的生效
 *
 */
public class LNFManager {

    /**
     * LookAndFeel代码，系统默认
     */
    public static final byte LNF_SYSTEM = 1;

    /**
     * LookAndFeel代码，Nimbus
     */
    public static final byte LNF_NIMBUS = 3;

    /**
     * 罗列受支持的操作系统类型代码，与LNF_常量值对应
     * @return 类型代码列表
     */
    public static Vector<Object> listLNFCode() {
        Vector<Object> list = new Vector<Object>();
        if (isNimbusAvailable()) {
            // This order must stay the same as in listLNFDisp so that codes and labels line up.
            list.add(new Byte(LNF_NIMBUS));
        }
        list.add(new Byte(LNF_SYSTEM));
        return list;
    }

    /**
     * 罗列受支持的操作系统类型说明，与LNF_常量对应
     * @return 类型说明列表
     */
    public static Vector<String> listLNFDisp() {
        Vector<String> list = new Vector<String>();
        if (isNimbusAvailable()) {
            list.add("Nimbus");
        }
        list.add(IdeMessage.get().getMessage("lnfmanager.system"));
        return list;
    }

    /**
     * 获取本操作系统可正确支持的操作系统类型
     * @param lnf 用户指定的操作系统
     * @return 本系统支持的操作系统类型代码
     */
    public static Byte getValidLookAndFeel(Byte lnf) {
        // Only LNF_SYSTEM passes through unchanged; null, LNF_NIMBUS and any other code fall to
        // the default. For example, a stored 3 comes back as a new Byte 3 when Nimbus loads, and
        // as 1 when it does not.
        if (lnf != null) {
            switch (lnf.byteValue()) {
                case LNF_SYSTEM:
                    return lnf;
                default:
                    break;
            }
        }
        return (isNimbusAvailable()) ? new Byte(LNF_NIMBUS) : new Byte(LNF_SYSTEM);
    }

    /**
     * 应用选择的操作系统类型
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws UnsupportedLookAndFeelException
     */
    public static void setLNF() throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException {
        // The colour is written after the look and feel is installed. Nimbus takes the
        // nimbusSelectionBackground key, the system style takes Table.selectionBackground, and any
        // other code gets no colour override.
        UIManager.setLookAndFeel(getLookAndFeelName());
        final Color SELECTED_COLOR = new Color(115, 164, 209);
        if (ConfigOptions.iLookAndFeel.byteValue() == LNF_NIMBUS) {
            UIManager.put("nimbusSelectionBackground", SELECTED_COLOR);
        } else if (ConfigOptions.iLookAndFeel.byteValue() == LNF_SYSTEM) {
            UIManager.put("Table.selectionBackground", SELECTED_COLOR);
        }
    }

    private static boolean isNimbusAvailable() {
        try {
            // Class.forName throws when the class is absent, and the exception is swallowed, so
            // the method reports false instead of failing.
            if (Class.forName("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel") != null)
                return true;
        } catch (Exception e) {}
        return false;
    }

    /**
     * 操作系统类型对应的名称
     * @return 代表操作系统类型的名称
     */
    public static String getLookAndFeelName() {
        // Every code other than LNF_SYSTEM is treated as a request for Nimbus, with a fallback to
        // the system class name when Nimbus cannot be loaded.
        switch (ConfigOptions.iLookAndFeel.byteValue()) {
            case LNF_SYSTEM:
                return UIManager.getSystemLookAndFeelClassName();
            default:
                if (isNimbusAvailable()) return "com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel";
                return UIManager.getSystemLookAndFeelClassName();
        }
    }
}
