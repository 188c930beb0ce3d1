/*
 * Edits missing-value expressions as rows of a one-column table and converts them to and from one
 * string joined by '|'. setMissingFormat splits the string into rows, and getMissingFormat commits
 * any open cell edit and joins the rows back. The buttons above the table append a blank row or
 * delete the selected rows.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.common.ArgumentTokenizer;
import com.quatafen.common.StringUtils;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.control.ControlUtils;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 新增用于表的缺失值
 *
 */
public class DialogMissingFormat extends RQDialog{
	private static final long serialVersionUID = 1L;
	private RQButton btnAdd = ControlUtils.getCommonIconButton((byte) 1);
	private RQButton btnDelete = ControlUtils.getCommonIconButton((byte) 2);
	private JTableEx tableMissing;
	
	/**
	 * All expressions are kept in this single column.
	 */
	private final int firstColumn = 0;
	
	public DialogMissingFormat() {
		super(IdeMessage.get().getMessage("dialogmissingformat.title"));
		initComponents();
		this.resetScaledSize();
	}
	
	/**
	 * 设置缺失值格式
	 * @param missingExps 缺失值特征，exp|null，例如exp1|exp2|exp3
	 */
	public void setMissingFormat(String missingExps){
		// Old rows are cleared first, so a second call replaces the list instead of adding to it.
		tableMissing.removeAllRows();
		if(StringUtils.isValidString(missingExps)){
			ArgumentTokenizer at = new ArgumentTokenizer(missingExps, '|');
			while(at.hasNext()){
				String exp = at.next();
				// Only tokens that pass isValidString become rows, so for input "a|b" the table
				// gets rows a and b.
				if(StringUtils.isValidString(exp)){
					int r = tableMissing.addRow();
					tableMissing.data.setValueAt(exp, r, firstColumn);
				}
			}
		}
	}
	
	/**
	 * 获取缺失值格式
	 * @return 缺失值特征，exp|null，例如exp1|exp2|exp3
	 */
	public String getMissingFormat(){
		// This commits a cell that is still being edited, so its text is included in the result.
		tableMissing.acceptText();
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<tableMissing.getRowCount();i++){
			Object tmp = tableMissing.data.getValueAt(i, firstColumn);
			if(StringUtils.isValidString(tmp)){
				// The separator is written only before the second and later kept entries, so kept
				// rows a and b give "a|b" with no leading or trailing '|'.
				if(buf.length()>0){
					buf.append('|');
				}
				buf.append((String)tmp);
			}
		}
		// An empty table, or one where no row passes isValidString, gives an empty string.
		return buf.toString();
	}
	
	private void initComponents(){
		tableMissing = new JTableEx(new String[]{IdeMessage.get().getMessage("public.missvalue")});
		panelCenter.add(new JScrollPane(tableMissing), BorderLayout.CENTER);
		
		RQLabel labelNote = new RQLabel(IdeMessage.get().getMessage("dialogmissingformat.caseins"));
		JPanel panelNorth = new JPanel(new GridBagLayout());
		panelNorth.add(labelNote, IDEUtils.getGBC(0, 0, true));
		panelNorth.add(btnAdd, IDEUtils.getGBC(0, 1,false,false,0));
		panelNorth.add(btnDelete, IDEUtils.getGBC(0, 2));
		panelCenter.add(panelNorth, BorderLayout.NORTH);
		
		btnAdd.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				getTable().addRow();
				// Focus goes to the table so the user can type into the new row at once.
				getTable().requestFocusInWindow();
			}
		});
		
		btnDelete.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Any open cell edit is committed before the selected rows are removed.
				getTable().acceptText();
				getTable().deleteSelectedRows();
			}
		});
	}
	
	private JTableEx getTable(){
		return tableMissing;
	}
}
