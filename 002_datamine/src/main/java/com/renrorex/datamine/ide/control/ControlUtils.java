/*
 * Builds shared Swing controls and turns values into display text for the IDE's panels.
 * getCommonIconButton maps a B_ byte code to a tooltip and image, then getIconButton makes a
 * square button of 24 pixels times the display scale. format chooses the text for a cell value in
 * order: null and NaN markers, the field's own format, date handling for data type 13,
 * trailing-zero values kept as they are, then the configured number format. The combo helpers fill
 * boxes with locales or recent servers from ConfigOptions, and read a box back as text or as a
 * double, preferring the editor's typed text over the selected item. The static settings read here
 * are ConfigOptions.sNumberFormat, sPercentFormat, sDateFormat and recentServers.
 */
package com.renrorex.datamine.ide.control;

import com.quatafen.common.StringUtils;
import com.quatafen.util.Variant;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.ServerConfig;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.Dimension;
import java.awt.Insets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.text.JTextComponent;

/**
 * Utils for all controls
 *
 */
public class ControlUtils {

	/**
	 * Maps a B_ code to a tooltip and image name; the arrow and clean codes (7 to 11) set no
	 * tooltip, so tip stays null for them. An unknown code returns null without building a button,
	 * so callers must check the result.
	 */
	public static RQButton getCommonIconButton(byte type){
    	String tip = null;
    	String sIcon;
    	switch(type){
    	case B_OPEN:
    		tip = IdeMessage.get().getMessage("public.openfile");
    		sIcon = "m_open.gif";
    		break;
    	case B_ADD:
    		tip = IdeMessage.get().getMessage("public.addrow");
    		sIcon = "m_addrow.gif";
    		break;
    	case B_DEL:
    		tip = IdeMessage.get().getMessage("public.removeselectrow");
    		sIcon = "m_removerow.gif";
    		break;
    	case B_UP:
    		tip = IdeMessage.get().getMessage("public.moveup");
    		sIcon = "m_rowup.gif";
    		break;
    	case B_DOWN:
    		tip = IdeMessage.get().getMessage("public.movedown");
    		sIcon = "m_rowdown.gif";
    		break;
    	case B_COPY:
    		tip = IdeMessage.get().getMessage("public.copyclip");
    		sIcon = "m_copy.gif";
    		break;
    	case B_PASTE:
    		tip = IdeMessage.get().getMessage("public.paste");
    		sIcon = "m_paste.gif";
    		break;
    	case B_LEFT:
    		sIcon = "b_left.gif";
    		break;
    	case B_RIGHT:
    		sIcon = "b_right.gif";
    		break;
    	case B_ALLLEFT:
    		sIcon = "b_allleft.gif";
    		break;
    	case B_ALLRIGHT:
    		sIcon = "b_allright.gif";
    		break;
    	case B_CLEAN:
    		sIcon = "b_clean.gif";
    		break;
		default:
			return null;
    	}
    	
    	return getIconButton(tip, sIcon);
	}
	/**
	 * Codes accepted by getCommonIconButton; the switch needs them distinct, so a new code takes
	 * the next free value (12) and a matching case.
	 */
	public static final byte B_OPEN = 0;
	public static final byte B_ADD = 1;
	public static final byte B_DEL = 2;
	public static final byte B_UP = 3;
	public static final byte B_DOWN = 4;
	public static final byte B_COPY = 5;
	public static final byte B_PASTE = 6;
	public static final byte B_LEFT = 7;
	public static final byte B_RIGHT = 8;
	public static final byte B_ALLLEFT = 9;
	public static final byte B_ALLRIGHT = 10;
	public static final byte B_CLEAN = 11;
    /**
     * Loads the image from the ide/img resource folder and sets minimum, maximum and preferred
     * size to the same square so layouts cannot stretch it; at a scale of 1.5 the square is 36 by
     * 36. Zero margins let the icon use the whole square.
     */
    public static RQButton getIconButton(String tip, String iconName) {
        RQButton b = new RQButton(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/" + iconName));
        b.setToolTipText(tip);
        float scale = IDEUtils.getDispScale(); 
        Dimension d = new Dimension((int)(24 * scale), (int)(24 * scale));
        b.setMinimumSize(d);
        b.setMaximumSize(d);
        b.setPreferredSize(d);
        b.setOpaque(false);
        b.setMargin(new Insets(0, 0, 0, 0));
        return b;
    }
	
	/**
	 * Format a value according to the setting of number format
	 * @param val : value to format
	 * @return String result
	 */
	public static String format(Object val){
		// A null field skips the field format and date branches, so only the null and NaN checks,
		// the trailing-zero rule and the configured number format apply.
		return format(null, val);
	}
	
	/**
	 * Format a value according to the format of its field
	 * @param field : Field to judge its format
	 * @param val : Value to format
	 * @return
	 */
	public static String format(DMField field, Object val) {
		// The null check runs first, so a null value never reaches toString below; a NaN Double
		// shows as "-" rather than as the null text.
		if(DMUtils.isNull(val)) return ControlConsts.DISP_NULL;
		else if (val instanceof Double && Double.isNaN((Double)val))
			return ControlConsts.DISP_STATISTICS_NULL;
		
		
		String format = null;
		if(field != null) format = field.getDataFormat();
		
		// A field format, when set, wins over every later rule, including the date handling.
		if (StringUtils.isValidString(format)) {
			//field format first
			return Variant.format(val, format);
		}
		else if(field != null && field.getDataType() == 13){
			// 13 is the date data type
			Date date = null;
            // Long values and numeric Strings are taken as epoch milliseconds; a String that does
            // not parse as a long, such as "abc", is returned unchanged.
            if (val instanceof Long) {
                date = new Date(((Long) val).longValue());
            } else if (val instanceof Date) {
            	date = (Date) val;
            } else if (val instanceof String) {
            	try {
            		date = new Date(Long.parseLong((String) val));
				} catch (Exception e) {
					return val.toString();
				}
            } 
            
            // A value of any other type, such as an Integer, leaves date null and is shown through
            // Variant.toString, falling back to the null text when that gives an empty string.
            if(date == null){
            	String disp = Variant.toString(val);
    			if(StringUtils.isValidString(disp)) return disp;
    			else return ControlConsts.DISP_NULL;
            }
            else {
            	if (StringUtils.isValidString(format))
            		return Variant.format(date, format);
            	else return Variant.toString(date);
            }
		}
		else {
			// A value whose text has only zeros after the last dot keeps its own text: "12.0" has
			// the dot at index 2 and tail "0", so "12.0" is returned unformatted, while "3.25"
			// goes on to the configured format. index > 0 leaves out a leading dot as in ".5", and
			// index < length - 1 leaves out a trailing dot as in "7.".
			String sval = val.toString();
			int index = sval.lastIndexOf(".");
			
			if(index > 0 && index < sval.length() - 1){
				sval = sval.substring(index + 1);
				if(sval.length() > 0){
					boolean allZero = true;
					for (int i = 0; i < sval.length(); i++) {
						if(sval.charAt(i) != '0'){
							allZero = false;
							break;
						}
					}
					if(allZero){
						//If values are "12.0", "5.00", "6.0000", etc, get the original value to show
						return val.toString();
					}
				}
				
			}
			
			//Then number format in config
			if(StringUtils.isValidString(ConfigOptions.sNumberFormat))
				return Variant.format(val, ConfigOptions.sNumberFormat);
			else return Variant.toString(val);
		}
	}
	
	/**
	 * Format importance value, up to three decimal places
	 * @param val : value
	 * @return
	 */
	public static String formatImp(Object val){
		// Null shows as "0" rather than the null text; numbers use the pattern "#.###", so 0.12345
		// would show as 0.123, and other types use their own toString.
		if(DMUtils.isNull(val)) return "0";
		
		if(val instanceof Number){
			return Variant.format(val, "#.###");
		}
		else return val.toString();
	}
	
	/**
	 * Null shows as "0"; any other value goes through the configured percent pattern in
	 * ConfigOptions.sPercentFormat.
	 */
	public static String formatPercent(Object val) {
		if(DMUtils.isNull(val)) return "0";
		return Variant.format(val, ConfigOptions.sPercentFormat);
	}

	/**
	 * Lists every JVM locale that has a non-empty display name, keeping the Locale objects as
	 * codes and their names as display text. selectIndex is shifted by the number skipped so it
	 * points into the filtered list: with entries 0 and 1 skipped and the default locale at entry
	 * 5, index 3 is selected. If no locale equals the default, the first entry is selected.
	 */
	public static JComboBoxEx getLocaleComboBox(){
		Locale[] locales = Locale.getAvailableLocales();
		JComboBoxEx jcb = new JComboBoxEx();
		int selectIndex = 0;
		if(locales != null && locales.length > 0){
			Vector<Object> codeData = new Vector<Object>();
			Vector<String> dispData = new Vector<String>();
			int emptyCount = 0;
			for (int i = 0; i < locales.length; i++) {
				Locale locale = locales[i];
				if(!StringUtils.isValidString(locale.getDisplayName())){
					emptyCount++;
					continue;
				}
				// index in the list without the skipped locales
				if(locale.equals(Locale.getDefault()))
					selectIndex = i - emptyCount;
				
				codeData.add(locale);
				dispData.add(locale.getDisplayName());
			}
			jcb.x_setData(codeData, dispData);
		}
		jcb.setSelectedIndex(selectIndex);
		
		return jcb;
	}
	
	/**
	 * Finds the locale in the box's codeData by equals; a null locale, or one not in the list,
	 * leaves the current selection unchanged. This relies on codeData having been filled by
	 * x_setData, as getLocaleComboBox does.
	 */
	public static void setSelectedLocale(JComboBoxEx jCBLocale, Locale locale){
		if(locale == null) return;
		Vector<Object> locales = jCBLocale.codeData;
		int index = locales.indexOf(locale);
		if(index > -1){
			jCBLocale.setSelectedIndex(index);
		}
	}
	
	public static JComboBoxEx getServerComboBox(){
		return getServerComboBox(new JComboBoxEx());
	}
	
	/**
	 * Replaces the box's items with one label per recent server, its title or its URL when the
	 * title is empty, in list order, and selects the first; with no servers the box is left empty
	 * and nothing is selected.
	 */
	public static JComboBoxEx getServerComboBox(JComboBoxEx jCBServer){
		List<ServerConfig> servers = ConfigOptions.recentServers;
		List<String> serverNames = new ArrayList<String>();
		if(servers != null){
			for (ServerConfig server : servers) {
				if(StringUtils.isValidString(server.getTitle()))
					serverNames.add(server.getTitle());
				else serverNames.add(server.getUrl());
			}
		}
		jCBServer.setListData(serverNames);
		if(!serverNames.isEmpty()){
			jCBServer.setSelectedIndex(0);
		}
		
		return jCBServer;
	}
	
	/**
	 * Joins the same title-or-URL labels with ", ", so two servers titled A and B give "A, B";
	 * with no servers it returns a prompt message instead.
	 */
	public static String getServerDisp(){
		List<ServerConfig> servers = ConfigOptions.recentServers;
		if(servers == null || servers.isEmpty())
			return IdeMessage.get().getMessage("controlutils.clickeditbutton");
		
		StringBuffer buf = new StringBuffer();
		for (ServerConfig server : servers) {
			if(buf.length() > 0) buf.append(", ");
			
			if(StringUtils.isValidString(server.getTitle()))
				buf.append(server.getTitle());
			else buf.append(server.getUrl());
		}
		
		return buf.toString();
	}
	
	/**
	 * Prefers the typed text of the box's editor; if the editor component is not a JTextComponent
	 * the cast throws, the exception is ignored, and the selected item is used, cast to String.
	 */
	public static String getComboValue(JComboBoxEx comboBox) {
		String val = null;
		try {
			val = ((JTextComponent) comboBox.getEditor().getEditorComponent()).getText();
		} catch (Exception e) {}
		if (val == null) {
			val = comboBox.getSelectedItem() == null ? null 
					: (String) comboBox.getSelectedItem();
		}
		return val;
	}
	
	/**
	 * For date fields (type 13) parses the combo text with the field's format, or
	 * ConfigOptions.sDateFormat when the field has none, and returns epoch milliseconds; text that
	 * does not match throws ParseException. Other fields go to the plain numeric parse.
	 */
	public static double getComboDoubleValue(JComboBoxEx comboBox, DMField field) throws ParseException {
		if(field != null && field.getDataType() == 13){
			String val = ControlUtils.getComboValue(comboBox);
			String format = field.getDataFormat();
			if(!StringUtils.isValidString(format)) format = ConfigOptions.sDateFormat;
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			Date date = sdf.parse(val);
			return date.getTime();
		}
		else return getComboDoubleValue(comboBox);
	}
	
	/**
	 * Tries the editor text first and the selected item second, ignoring any exception from
	 * reading the editor; when both give null it returns NaN instead of throwing, so callers test
	 * with Double.isNaN.
	 */
	public static double getComboDoubleValue(JComboBoxEx comboBox) {
		Number val = null;
		try {
			String text = ((JTextComponent) comboBox.getEditor().getEditorComponent()).getText();
			val = Variant.parseNumber(text);
		} catch (Exception e) {}
		if (val == null) {
			String text = (String) comboBox.getSelectedItem();
			val = Variant.parseNumber(text);
		}
		if (val == null) {
			return Double.NaN;
		}
		return val.doubleValue();
	}
}
