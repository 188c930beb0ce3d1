/*
 * File-browser tree for the configured main path: a fixed root node holds one localRoot node whose
 * user object is the main directory, and the directories below it are listed lazily, showing only
 * subfolders and data files. refresh rebuilds localRoot from ConfigOptions and replays the
 * comma-separated expanded paths written by saveExpandState. While it does so, the refreshing flag
 * makes the will-expand and will-collapse listeners ignore its own expansions. Right-clicks open a
 * popup whose items carry their action code in the component name, and a double-click on a file
 * opens a data-loading dialog.
 */
package com.renrorex.datamine.ide.tree;

import com.quatafen.common.StringUtils;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.RQMenuItem;
import com.renrorex.datamine.ide.dialog.DialogLoadData;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class DMTree extends JTree{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Model root of TYPE_ROOT, titled with the main-path label; getFullPath stops before this
	 * node, so its title never becomes part of a file path.
	 */
	protected DMTreeNode root;
	
	/**
	 * Node for the configured main directory; its user object is the path or an empty string, and
	 * while a path is set its title is null, so the path itself is both displayed and used by
	 * getFullPath.
	 */
	protected DMTreeNode localRoot;
	
	private static final String NOT_EXPAND = "NOT_EXPAND";
	private static final String noMainPathTitle = 
			IdeMessage.get().getMessage("dmtree.nomainpath");
	
	/**
	 * True while refresh expands or collapses paths itself, which makes the will-expand and
	 * will-collapse listeners return at once instead of reloading nodes or changing their flags.
	 */
	private boolean refreshing = false;
	
	public DMTree(){
		super();
		init();
	}
	
	/**
	 * Rebuilds localRoot from ConfigOptions.sMainPath, then restores expansion from
	 * ConfigOptions.sFileTreeExpand; the children are cleared first, so no old listing survives a
	 * refresh.
	 */
	public synchronized void refresh() {
		//获取主目录
		localRoot.removeAllChildren();
		String mainPath = IDEUtils.getAbsolutePath(ConfigOptions.sMainPath);
		if(StringUtils.isValidString(mainPath)){
			// A changed main path replaces the user object and clears the title so that the node
			// shows the path; an unchanged path leaves the node as it is.
			if(!mainPath.equals(localRoot.getUserObject())){
				localRoot.setDir(true);
				localRoot.setUserObject(mainPath);
				localRoot.setTitle(null);
			}
		}else if(StringUtils.isValidString(localRoot.getUserObject())){
			// The main path was cleared while the node still held one: reset it to an empty path
			// with the no-main-path title and stop, leaving it with no children.
			localRoot.setDir(true);
			localRoot.setUserObject("");
			localRoot.setTitle(noMainPathTitle);
			nodeStructureChanged(localRoot);
			return;
		}
		// Children are listed before the saved state is applied, so every branch below starts from
		// a fresh listing.
		localRoot.setExpanded(true);
		loadChildren(localRoot);
		nodeStructureChanged(localRoot);
		try {
			refreshing = true;
			String sExpand = ConfigOptions.sFileTreeExpand;
			// No saved state: collapse the main node, clear its flag and list its children again.
			if(!StringUtils.isValidString(sExpand)){
				collapsePath(new TreePath(localRoot.getPath()));
				localRoot.setExpanded(false);
				loadChildren(localRoot);
				nodeStructureChanged(localRoot);
				return;
			}			
			// Saved as collapsed by saveExpandState: collapse it and keep the listing made above.
			if(NOT_EXPAND.equals(sExpand)){
				collapsePath(new TreePath(localRoot.getPath()));
				localRoot.setExpanded(false);
				return;
			}			
			// For example, "/data,/data/a" expands /data and then /data/a. Entries are compared
			// with each node's getFullPath, so a path that itself contains a comma splits into two
			// entries.
			String[] expands = sExpand.split(",");
			if(expands != null && expands.length > 0){
				List<String> expandList = Arrays.asList(expands);			
				expandNode(localRoot, expandList);
				int count = localRoot.getChildCount();
				for (int i = 0; i < count; i++) {
					expandNode((DMTreeNode)localRoot.getChildAt(i), expandList);
				}
			}		
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			// Reset in finally, so an exception during expansion cannot leave the listeners
			// switched off.
			refreshing = false;
		}		
	}

	/**
	 * Writes the expansion state to ConfigOptions and saves it, also storing dl as
	 * ConfigOptions.iConsoleLocation; any Throwable is printed and swallowed.
	 */
	public void saveExpandState(int dl){
		try {
			ConfigOptions.iConsoleLocation = new Integer(dl);
			// A collapsed main-path node is saved as NOT_EXPAND, whatever state the nodes below it have.
			if(!isExpanded(new TreePath(localRoot.getPath()))){
				ConfigOptions.sFileTreeExpand = NOT_EXPAND;
				ConfigOptions.save();
				return;
			}
			// Depth-first walk from localRoot, itself included, joining the user objects of nodes
			// whose expanded flag is set, e.g. "/data,/data/a"; those flags are kept in step by
			// the expansion listeners and expandNode.
			StringBuffer buf = new StringBuffer();			
			Enumeration em = localRoot.depthFirstEnumeration();			
			while(em.hasMoreElements()){
				DMTreeNode node = (DMTreeNode)em.nextElement();
				if(node.isExpanded()){
					if(buf.length()>0){
						buf.append(",");
					}
					buf.append(node.getUserObject());
				}
			}
			ConfigOptions.sFileTreeExpand = buf.toString();
			ConfigOptions.save();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}	
	
	private void nodePressed(DMTreeNode node){

	}
	
	/**
	 * Opens a file node in a DialogLoadData dialog and ignores the root node. Names ending in pcf
	 * get the pcf file types with the flag true; every other name gets the mcf, txt, csv, xlsx,
	 * xls and mtx types with the flag false.
	 */
	private void openFile(DMTreeNode node){
		if (node.getType() == DMTreeNode.TYPE_ROOT){
			return  ;
		}
		String filePath = node.getFullPath();
		File f = new File(filePath);
		if (filePath.toLowerCase().endsWith("pcf")) {//预测情景
			DialogLoadData dld = new DialogLoadData(IDEUtils.getFileTypes("pcf"), f, true);
			dld.setVisible(true);			
		}else{
			DialogLoadData dld = new DialogLoadData(
					IDEUtils.getFileTypes("mcf,txt,csv,xlsx,xls,mtx"), f, false);
			dld.setVisible(true);
		}			
	}
	
	/**
	 * Lists the directory named by the node's user object into its children. A subdirectory is
	 * added with at most one child, the first subdirectory or data file found in it, so an expand
	 * handle shows without reading the whole subtree; that child is replaced when the subdirectory
	 * is itself listed.
	 */
	private void loadChildren(DMTreeNode pNode){
		try {
			String pDir = (String)pNode.getUserObject();
			File dir = new File(pDir);
			// A missing path or a plain file leaves the node's children and loaded flag untouched.
			if(!dir.isDirectory() || !dir.exists()){
				return;
			}
			pNode.removeAllChildren();
			File[] files = dir.listFiles();
			// An empty or unreadable directory returns with loaded still false, so the will-expand
			// listener lists it again on the next expansion.
			if(files==null || files.length==0){
				return ;				
			}
			for (File f : files) {
				String fileName = f.getName();
				if(!StringUtils.isValidString(fileName)){
					continue;
				}
				DMTreeNode node = new DMTreeNode(f);
				if(f.isDirectory()){
					pNode.add(node);
					File[] subFiles = f.listFiles();
					if(subFiles!=null){
						for (File subFile : subFiles) {
							if(subFile.isDirectory() || 
									(subFile.isFile() && isDataFile(subFile))){
								node.add(new DMTreeNode(subFile));
								break;								
							}
						}
					}
				}else if(isDataFile(f)){
					pNode.add(node);
				}
			}
			// Only a completed listing marks the node loaded; an exception is printed and leaves
			// it unloaded.
			pNode.setLoaded(true);	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * A node whose full path is in the list is listed again and its children are visited first;
	 * only then is it flagged, notified and expanded in the view. A node not in the list ends the
	 * descent, so a saved path under a collapsed parent is not restored.
	 */
	private void expandNode(DMTreeNode pNode, List<String> expandList){
		if(expandList.contains(pNode.getFullPath())){
			loadChildren(pNode);
		}else{
			return;
		}
		int count = pNode.getChildCount();
		for (int i = 0; i < count; i++) {
			expandNode((DMTreeNode)pNode.getChildAt(i), expandList);
		}		
		pNode.setExpanded(true);		
		nodeStructureChanged(pNode);
		expandPath(new TreePath(pNode.getPath()));
	}
	
	/**
	 * Case-insensitive suffix test with no dot, so both "a.csv" and "datacsv" are accepted; names
	 * ending in txt, csv, mtx, mcf or pcf count as data files.
	 */
	private boolean isDataFile(File f){
		if(f==null){
			return false;
		}
		String fileName = f.getName();
		if(!StringUtils.isValidString(fileName)){
			return false;
		}
		fileName = fileName.toLowerCase();
		if(fileName.endsWith("txt") || 
				fileName.endsWith("csv")){
			return true;
		}else{
			if(fileName.endsWith("mtx")){
				return true;
			}else if(fileName.endsWith("mcf")){
				return true;
			}else if(fileName.endsWith("pcf")){
				return true;
			}else{
				return false;
			}
		}
	}
	
	/**
	 * Builds the fixed root-then-localRoot structure with no main path set yet, and installs the
	 * renderer, single selection, the mouse handler and the lazy-loading expansion listener.
	 */
	private void init(){
		root = new DMTreeNode(
				IdeMessage.get().getMessage("dialogoptions.mainpath"),  DMTreeNode.TYPE_ROOT);
		root.setDir(true);
		setModel(new DefaultTreeModel(root));		
		localRoot = new DMTreeNode("", DMTreeNode.TYPE_FOLDER);
		localRoot.setTitle(noMainPathTitle);
		localRoot.setDir(true);
		root.add(localRoot);
		setCellRenderer(new DMTreeRenderer());
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		DefaultTreeSelectionModel dtsm = new DefaultTreeSelectionModel();
		dtsm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		setSelectionModel(dtsm);
		addMouseListener(new TreeMouseHandler());
		addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event)
					throws ExpandVetoException {
				if(refreshing){
					return;
				}
				TreePath path = event.getPath();
				if (path == null) {
					return;
				}	
				DMTreeNode node = (DMTreeNode) path.getLastPathComponent();
				if(node==null){
					return;
				}
				// Nodes already listed only get their flag set; unlisted folders are listed now,
				// and any other node type starts a full refresh.
				if(node.isLoaded()){
					node.setExpanded(true);
					return;
				}
				if(node.getType() == DMTreeNode.TYPE_FOLDER){
					loadChildren(node);
				}else{
					refresh();
				}
				// This flag is what saveExpandState later writes out.
				node.setExpanded(true);
				nodeStructureChanged(node);
			}

			public void treeWillCollapse(TreeExpansionEvent event)
					throws ExpandVetoException {
				if(refreshing){
					return;
				}
				TreePath path = event.getPath();
				if (path == null) {
					return;
				}	
				DMTreeNode node = (DMTreeNode) path.getLastPathComponent();
				if(node==null){				
					return;
				}
				// Only the flag changes; the children stay loaded, so the next expansion reuses
				// them.
				node.setExpanded(false);
			}
		});
	}	
	
	/**
	 * Tells the DefaultTreeModel that the node's subtree changed, so the view rebuilds its rows
	 * after the children are replaced; a null node is ignored.
	 */
	protected void nodeStructureChanged(DMTreeNode node) {
		if (node != null) {
			((DefaultTreeModel)getModel()).nodeStructureChanged(node);
		}
	}
	
	/**
	 * Root nodes offer refresh; folders offer open-in-system and refresh; every other node offers
	 * opening the file and its folder. One MenuListener bound to the node serves all of the items.
	 */
	public JPopupMenu getPopupMenu(DMTreeNode node) {
		JPopupMenu popMenu = new JPopupMenu(); 
		MenuListener menuListener = new MenuListener(node);
		
		byte type = node.getType();
		if(type == DMTreeNode.TYPE_ROOT){
			popMenu.add(getMenuItem(ACTION_REFRESH, menuListener));
		}else if(type == DMTreeNode.TYPE_FOLDER){
			popMenu.add(getMenuItem(ACTION_OPEN_DIR, menuListener));
			popMenu.add(getMenuItem(ACTION_REFRESH, menuListener));
		}else{
			popMenu.add(getMenuItem(ACTION_OPEN_FILE, menuListener));
			popMenu.add(getMenuItem(ACTION_OPEN_FILE_DIR, menuListener));
		}		
		return popMenu;
	}

	private static final byte ACTION_REFRESH = 1;
	private static final byte ACTION_OPEN_DIR = 2;
	private static final byte ACTION_OPEN_FILE = 3;
	private static final byte ACTION_OPEN_FILE_DIR = 4;
	
	/**
	 * The action code is stored as the item's name, so ACTION_OPEN_FILE becomes "3", which
	 * MenuListener parses back with Byte.parseByte; unknown codes return null.
	 */
	public static RQMenuItem getMenuItem(byte action, ActionListener al){
		String title = null;
		String imgPath = null;		
		switch(action){
		case ACTION_REFRESH:
			title = IdeMessage.get().getMessage("dmtree.refresh");
			imgPath = "refresh.gif";
			break;
		case ACTION_OPEN_DIR:
			title = IdeMessage.get().getMessage("dmtree.opendir");
			imgPath = "m_load.gif";
			break;
		case ACTION_OPEN_FILE:
			title = IdeMessage.get().getMessage("dmtree.openfile");
			imgPath = "m_open.gif";
			break;
		case ACTION_OPEN_FILE_DIR:
			title = IdeMessage.get().getMessage("dmtree.openfiledir");
			imgPath = "m_load.gif";
			break;
		default:
			return null;
		}
		RQMenuItem mi = new RQMenuItem(title);
		mi.setName(action+"");
		if(imgPath!=null){
			mi.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/" + imgPath));
		}
		mi.addActionListener(al);
		return mi;
	}

	/**
	 * Same dispatch as MenuListener, bound to one node.
	 */
	class NodeMenuListener implements ActionListener {
		DMTreeNode node;

		public NodeMenuListener(DMTreeNode node) {
			this.node = node;
		}

		public void actionPerformed(ActionEvent e) {
			RQMenuItem mi = (RQMenuItem)e.getSource();
			String sAction = mi.getName();
			switch(Byte.parseByte(sAction)){
			case ACTION_REFRESH:
				if (node.getType() == DMTreeNode.TYPE_ROOT){
					refresh();
				}else if(node.getType()==DMTreeNode.TYPE_FOLDER){
					loadChildren(node);
					nodeStructureChanged(node);
				}
				break;
			case ACTION_OPEN_DIR:
				openDir(new File(node.getFullPath()));
				break;
			case ACTION_OPEN_FILE:
				openFile(node);
				break;
			case ACTION_OPEN_FILE_DIR:
				openDir(new File(node.getFullPath()).getParentFile());
				break;
			}
		}
	}

	class MenuListener implements ActionListener {
		DMTreeNode node;
		public MenuListener(DMTreeNode node) {
			this.node = node;
		}
		public void actionPerformed(ActionEvent e) {
			RQMenuItem mi = (RQMenuItem)e.getSource();
			String sAction = mi.getName();
			switch(Byte.parseByte(sAction)){
			// Refresh on the root rebuilds everything; on a folder it lists only that folder
			// again. Open-file-dir opens the parent of the node's full path.
			case ACTION_REFRESH:
				if (node.getType() == DMTreeNode.TYPE_ROOT){
					refresh();
				}else if(node.getType()==DMTreeNode.TYPE_FOLDER){
					loadChildren(node);
					nodeStructureChanged(node);
				}
				break;
			case ACTION_OPEN_DIR:
				openDir(new File(node.getFullPath()));
				break;
			case ACTION_OPEN_FILE:
				openFile(node);
				break;
			case ACTION_OPEN_FILE_DIR:
				openDir(new File(node.getFullPath()).getParentFile());
				break;
			}
		}
	}

	/**
	 * Opens the directory with the platform's file manager through java.awt.Desktop; any failure,
	 * including an unsupported desktop, goes to IDEUtils.showException.
	 */
	private void openDir(File dir){
		try {
			Desktop.getDesktop().open(dir);
		} catch (Exception ex) {
			IDEUtils.showException(ex);
		}
	}
	
	/**
	 * A press passes the node exactly under the cursor to nodePressed. A right-button release
	 * selects the nearest row and shows its popup. A left double-click opens nodes that are not
	 * directories.
	 */
	class TreeMouseHandler extends MouseAdapter {
		final DMTree tree = DMTree.this;

		public void mousePressed(MouseEvent e) {
			JTree mTree = (JTree) e.getSource();
			TreePath path = mTree.getPathForLocation(e.getX(), e.getY());
			if (path == null) {
				return;
			}
			DMTreeNode node = (DMTreeNode) path.getLastPathComponent();
			tree.nodePressed(node);
		}

		public void mouseReleased(MouseEvent e) {			
			if (e.getButton() != MouseEvent.BUTTON3) {
				return ;
			}
			// Uses the closest row rather than an exact hit, so a right-click beside the text
			// still targets a node, which is selected before the popup appears.
			TreePath path = tree.getClosestPathForLocation(e.getX(), e.getY());
			if (path == null) {
				return ;
			}
			tree.setSelectionPath(path);
			DMTreeNode node = (DMTreeNode)path.getLastPathComponent();
			JPopupMenu pop = tree.getPopupMenu(node);
			if (pop != null) {
				pop.show(e.getComponent(), e.getX(), e.getY());
			}
		}
		
		public void mouseClicked(MouseEvent e) {
			if (e.getButton()==MouseEvent.BUTTON1 && e.getClickCount() == 2) {
				TreePath path = tree.getClosestPathForLocation(e.getX(), e.getY());
				if (path == null) {
					return ;
				}
				DMTreeNode node = (DMTreeNode)path.getLastPathComponent();
				if(!node.isDir()){
					tree.openFile(node);
				}
				return ;
			}
		}
	}	
	
	/**
	 * Same behaviour as TreeMouseHandler, calling the tree's methods directly.
	 */
	class TreeMouseAdapter extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			JTree mTree = (JTree) e.getSource();
			TreePath path = mTree.getPathForLocation(e.getX(), e.getY());
			if (path == null) {
				return;
			}
			DMTreeNode node = (DMTreeNode) path.getLastPathComponent();
			nodePressed(node);
		}

		public void mouseReleased(MouseEvent e) {			
			if (e.getButton() != MouseEvent.BUTTON3) {
				return ;
			}
			
			TreePath path = getClosestPathForLocation(e.getX(), e.getY());
			if (path == null) {
				return ;
			}
			setSelectionPath(path);
			
			DMTreeNode node = (DMTreeNode)path.getLastPathComponent();
			JPopupMenu pop = getPopupMenu(node);
			if (pop != null) {
				pop.show(e.getComponent(), e.getX(), e.getY());
			}
		} 
		
		public void mouseClicked(MouseEvent e) {
			if (e.getButton()==MouseEvent.BUTTON1 && e.getClickCount() == 2) {
				TreePath path = getClosestPathForLocation(e.getX(), e.getY());
				if (path == null) {
					return ;
				}
				DMTreeNode node = (DMTreeNode)path.getLastPathComponent();
				if(!node.isDir()){
					openFile(node);
				}
				return ;
			}
		}
	}

}
