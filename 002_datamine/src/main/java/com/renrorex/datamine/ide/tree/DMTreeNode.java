/*
 * Tree node whose user object is a path string and whose display name is its title, or the user
 * object when no title is set. getFullPath joins ancestor names up to the TYPE_ROOT node, and the
 * loaded and expanded flags hold DMTree's lazy-loading and view state. The node also filters its
 * children by title against a snapshot, and carries selection, check and match flags that
 * deepClone copies.
 */
package com.renrorex.datamine.ide.tree;

import com.renrorex.datamine.ide.IDEUtils;

import java.io.File;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

public class DMTreeNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;
	
	public static final byte TYPE_ROOT = 0;
	public static final byte TYPE_FILE = 1;
	public static final byte TYPE_FOLDER = 2;
	
	public static final byte NOT_SELECTED = 0;
	public static final byte SELECTED = 1;
	public static final byte DONT_CARE = 2;
	
	private transient byte selectedState = SELECTED;	
	private boolean checkNode = false;	
	private boolean matched = false;	
	private byte type = TYPE_ROOT;
	private String title = null;
	private boolean dir = false;
	private String filter = null;
	
	private ArrayList<DMTreeNode> allChildren = null;
	private boolean loaded = false;
	private boolean expanded = false;

	public DMTreeNode(Object data, byte type) {
		setUserObject(data);
		this.type = type;
	}	
	
	/**
	 * Stores the absolute path as the user object and the bare file name as the title, so the node
	 * shows the name while getFullPath rebuilds the path from its ancestors.
	 */
	public DMTreeNode(File f){
		setUserObject(f.getAbsolutePath());
		setTitle(f.getName());	
		setDir(f.isDirectory());
		if(f.isDirectory()){
			type = TYPE_FOLDER;
		}else{
			type = TYPE_FILE;
		}
	}

	/**
	 * Lower-cases the filter so that matching is case-insensitive; a null filter throws
	 * NullPointerException.
	 */
	public void setFilter(String filter) {
		this.filter = filter.toLowerCase();
		applyFilter();
	}

	// 根据新的Filter重新筛选children
	private void applyFilter() {
		// The first filter call snapshots the current children, and later calls work from that
		// snapshot, so children added afterwards are not seen; an empty filter keeps them all.
		if (allChildren == null) {
			allChildren = new ArrayList<DMTreeNode>();
			for (int i = 0; i < getChildCount(); i++) {
				allChildren.add((DMTreeNode) getChildAt(i));
			}
		}
		removeAllChildren();
		for (int c = 0; c < allChildren.size(); c++) { // 遍历所有的孩子节点
			DMTreeNode childNode = (DMTreeNode) allChildren.get(c);
			String lowerTitle = childNode.getTitle().toLowerCase();
			if (lowerTitle.indexOf(filter) >= 0) {
				add(childNode); // 如果title包括了filter就保留这个节点
			}
		}
	}

	public String getFilter() {
		return filter;
	}

	/**
	 * Copies the user object, type, title and the matched, selection and check flags only; the
	 * children, dir, loaded, expanded and filter fields start at their defaults.
	 */
	public DMTreeNode deepClone() {
		DMTreeNode newNode = new DMTreeNode(getUserObject(), type);
		newNode.setTitle(title);
		newNode.setMatched(matched);
		newNode.setSelectedState(selectedState);
		newNode.setCheckNode(checkNode);
		return newNode;
	}

	public void setDir(boolean isDir) {
		dir = isDir;
	}

	public boolean isDir() {
		return dir;
	}
	
	public void setMatched(boolean isMatched) {
		matched = isMatched;
	}

	public boolean isMatched() {
		return matched;
	}

	/**
	 * Picks the icon by node type and, for files, by name suffix; a file with none of the listed
	 * suffixes passes only the image directory path to getImageIcon.
	 */
	public ImageIcon getDispIcon() {
		String imgPath = "/com/renrorex/datamine/ide/img/";
		if(type==TYPE_ROOT){	
			imgPath += "treeroot.gif";
		}else if(type==TYPE_FOLDER){	
			imgPath += "folder.png";
		}else if(type==TYPE_FILE){
			String fileName = getName().toLowerCase();
			if(fileName.endsWith("txt") || 
					fileName.endsWith("csv")){
				imgPath += "filetxt.gif";
			}else if(fileName.endsWith("xls") || 
					fileName.endsWith("xlsx")){
				imgPath += "fileexcel.gif";
			}else if(fileName.endsWith("mtx")){
				imgPath += "treeview.gif";
			}else if(fileName.endsWith("mcf")){
				imgPath += "file_model.png";
			}else if(fileName.endsWith("pcf")){
				imgPath += "file_predict.png";
			}
		}
		ImageIcon img = IDEUtils.getImageIcon(imgPath);
		return img;
	}

	public void setLoaded(boolean isLoaded){
		loaded = isLoaded;
	}
	
	public boolean isLoaded(){
		return loaded;
	}
	
	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public String getName() {
		return toString();
	}	

	/**
	 * Joins names from this node up to, but not including, the TYPE_ROOT ancestor, so main path
	 * "/data", then "a", then "x.csv" gives "/data/a/x.csv"; this works because the main-path node
	 * has no title.
	 */
	public String getFullPath() {
		String path =getName();
		DMTreeNode pNode = (DMTreeNode) getParent();
		while(pNode!=null){
			if(pNode.getType() == DMTreeNode.TYPE_ROOT){
				break;
			}
			path = pNode.getName() + File.separator + path;
			pNode = (DMTreeNode) pNode.getParent();
		}
		return path;
	}	

	public String getTitle() {
		return title == null ? getName() : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 得到节点的选择状态
	 * 
	 * @return SELECTED:勾选; NOT_SELECTED:不勾选
	 * 
	 */
	public byte getSelectedState() {
		return selectedState;
	}

	/**
	 * 设置节点的选择状态
	 * 
	 * @param selectedState
	 *            SELECTED:勾选; NOT_SELECTED:不勾选
	 */
	public void setSelectedState(byte selectedState) {
		this.selectedState = selectedState;
	}	

	/**
	 * The title wins over the user object; with neither, null is returned, and getName and
	 * getTitle pass it on.
	 */
	public String toString() {
		if (title != null)
			return title;

		Object data = getUserObject();
		return data == null ? null : data.toString();
	}

	public boolean isCheckNode() {
		return checkNode;
	}

	public void setCheckNode(boolean isCheckNode) {
		this.checkNode = isCheckNode;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.expanded = isExpanded;
	}
	
}
