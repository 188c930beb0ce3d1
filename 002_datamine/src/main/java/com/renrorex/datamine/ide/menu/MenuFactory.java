/*
 * Builds the menus of the mining IDE's menu bar and routes their clicks. Fixed items come from
 * newMenuItem, which stores each item in a static map by command id and writes that id into the
 * item's name. actionPerformed parses the name back and passes the id to MINING.executeCmd. The
 * help menu also takes entries from a per-language XML file, and each of those items runs a
 * ConfigMenuAction class loaded by name. Three 20-slot arrays back the recent files, data sources
 * and main directories submenus; getRecentFile, getRecentConn and getRecentMainPaths must fill
 * them before the matching refresh methods run, and each refresh rebuilds the ConfigOptions list
 * from the slots and saves it.
 */
package com.renrorex.datamine.ide.menu;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.ConfigMenuAction;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.ISheet;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.RQMenu;
import com.renrorex.datamine.ide.control.base.RQMenuItem;
import com.renrorex.datamine.ide.tree.DMTree;
import com.renrorex.datamine.metadata.DMUtils;

import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MenuFactory extends JMenuBar implements ActionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so all instances share it, and registering an id again replaces the earlier menu.
	 * refreshLiveMenus looks up the window menu here under id 400.
	 */
	protected static Map<Short, RQMenu> menus = new HashMap<Short, RQMenu>();
	/**
	 * Keyed by command id and read by getRQMenuItem, the enable and visibility setters and
	 * cloneMenuItem. Only items built through newMenuItem are put here.
	 */
	protected static Map<Short, RQMenuItem> menuItems = new HashMap<Short, RQMenuItem>();

	/**
	 * getRecentFile creates these slots. Slot 0 holds the newest entry, and unused slots are
	 * hidden with empty text.
	 */
	public RQMenuItem[] fileItem = new RQMenuItem[20];// 最近打开的文件

	/**
	 * getRecentConn fills these slots and refreshRecentConn reorders them, with the same layout as
	 * fileItem.
	 */
	public RQMenuItem[] conItem = new RQMenuItem[20];// 最近打开的数据源

	/**
	 * getRecentMainPaths fills these slots, and both its click handler and refreshRecentMainPaths
	 * reorder them.
	 */
	public RQMenuItem[] mainPathItem = new RQMenuItem[20];// 最近打开的主目录
	/**
	 * The click handler in getRecentMainPaths compares item text with this localized label to
	 * decide whether to open a directory chooser instead of switching the main path directly.
	 */
	private static final String otherText = IdeCommonMessage.get()
			.getMessage("prjxappmenu.other");
	/**
	 * Matches the four items getWindowMenu adds (cascade, two tilings, layer); refreshLiveMenus
	 * removes every item from this index on.
	 */
	private static int fixedItemCount = 4;// 窗口菜单中动态菜单之前的固定菜单项个数
	/**
	 * Listener for the sheet entries of the window menu. It marks the clicked item as selected,
	 * then brings up the sheet whose file path is the item's text, and shows any failure in a
	 * dialog instead of throwing it.
	 */
	private Action sheetMenuAction = new AbstractAction() {
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				Object o = e.getSource();
				if (o == null) {
					return;
				} else if (o instanceof JCheckBoxMenuItem) {
					((JCheckBoxMenuItem) o).setSelected(true);
				} else if (o instanceof RQMenuItem) {
					((RQMenuItem) o).setIcon(getSelectedIcon(true));
				}

				// The text is the sheet's file path, as refreshLiveMenus set it.
				RQMenuItem tt = (RQMenuItem) e.getSource();
				String fileName = tt.getText();
				MINING g = MINING.getInstance();
				g.showSheet(fileName);
			} catch (Throwable e2) {
				IDEUtils.showException(e2);
			}
		}
	};

	/**
	 * 窗口菜单
	 * 
	 * @return
	 */
	protected RQMenu getWindowMenu() {
		// Ids 405 to 420 are the fixed items counted by fixedItemCount, and the sheet list from
		// refreshLiveMenus follows them. Only cascade passes hasIcon true; the others get the
		// blank icon so their labels line up.
		RQMenu miWindow = this.newMenu((short) 400, "window", 'W', true);
		miWindow.add(this.newMenuItem((short) 405, "window.cascade", 'C', Boolean.FALSE, true));
		miWindow.add(this.newMenuItem((short) 410, "window.tilehorizontal", 'H', Boolean.FALSE));
		miWindow.add(this.newMenuItem((short) 415, "window.tilevertical", 'V', Boolean.FALSE));
		miWindow.add(this.newMenuItem((short) 420, "window.layer", 'M', Boolean.FALSE));
		return miWindow;
	}

	/**
	 * 得到工具菜单
	 * 
	 * @return
	 */
	public RQMenu getToolMenu() {
		RQMenu miTool = this.newMenu((short) 300, "tool", 'T', true);
		// The options and data source items pass accelerator TRUE, so Ctrl plus their mnemonic key
		// triggers them.
		miTool.add(this.newMenuItem((short) 325, "tool.option", 'O', Boolean.TRUE, true));
		// 数据连接池
		RQMenuItem miDS = this.newMenuItem((short) 330, "tool.datasource", 'S', Boolean.TRUE, true);
		// Read once, so the two server-only tools reflect the mode at the time the menu is built.
		boolean isServer = DMUtils.isServer();
		miTool.add(miDS);
		// 矩阵编辑器
		RQMenuItem miMtx = this.newMenuItem((short) 301, "tool.mtxeditor", 'T', Boolean.TRUE, false);
		miMtx.setVisible(isServer); // 这两个工具只在服务器模式下可用
		miMtx.setEnabled(isServer);
		miTool.add(miMtx);
		RQMenuItem miCluster = this.newMenuItem((short) 305, "tool.clustereditor", 'L', Boolean.TRUE,
				false);
		miCluster.setVisible(isServer);
		miCluster.setEnabled(isServer);
		miTool.add(miCluster);
		// The console item and its separator are added only if ConfigOptions.bHoldConsole is set
		// when the menu is built.
		if (ConfigOptions.bHoldConsole) {
			miTool.addSeparator();
			miTool.add(this.newMenuItem((short) 335, "tool.console", 'T', Boolean.FALSE, true));
		}
		return miTool;
	}

	/**
	 * 得到帮助菜单
	 * 
	 * @return
	 */
	@Override
	public RQMenu getHelpMenu() {
		RQMenu miHelp = this.newMenu((short) 500, "help", 'H', true);
		// Config entries are inserted at index i, which keeps them ahead of the About and serial
		// number items added below.
		List configMenus = getConfigMenus();
		for (int i = 0; i < configMenus.size(); i++) {
			Object o = configMenus.get(i);
			// JMenu is tested before JMenuItem because JMenu extends JMenuItem; with the checks
			// reversed, submenus would be added as plain items. The casts hold for entries built
			// by createMenuFromNode and getNewItem.
			if (o instanceof JMenu) {
				miHelp.add((JMenu) o, i);
				((RQMenu) o).setIcon(com.renrorex.datamine.ide.IDEUtils.getMenuImageIcon("blank"));
			} else if (o instanceof JMenuItem) {
				miHelp.add((JMenuItem) o, i);
				((RQMenuItem) o).setIcon(com.renrorex.datamine.ide.IDEUtils.getMenuImageIcon("blank"));
			} else if (o instanceof JSeparator) {
				miHelp.add((JSeparator) o, i);
			}
		}
		// The separator between config entries and fixed items appears only if the XML yielded at
		// least one entry.
		if (!configMenus.isEmpty()) {
			miHelp.addSeparator();
		}
		miHelp.add(this.newMenuItem((short) 505, "help.about", 'A', Boolean.FALSE, true));
		miHelp.add(this.newMenuItem((short) 507, "help.serialnumber", 'S', Boolean.FALSE, false));
		return miHelp;
	}

	/**
	 * 取手工配置菜单
	 * 
	 * @return List
	 */
	private List getConfigMenus() {
		// Any exception while loading or walking the XML is logged, and the entries collected so
		// far are returned. A missing config file therefore gives an empty help section instead of
		// a failure.
		List helpMenus = new ArrayList();
		try {
			Document doc = null;
			// The path is config/menuconfig plus the language suffix plus ".xml", made absolute by
			// IDEUtils.
			doc = loadXmlDocument(com.renrorex.datamine.ide.IDEUtils
					.getAbsolutePath("config/menuconfig" + com.renrorex.datamine.ide.IDEUtils.getLanguageSuffix()
							+ "." + "xml"));
			Element root = doc.getDocumentElement();
			NodeList list = root.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node el = (Node) list.item(i);
				// Only direct children of the root named "help" (any case) are read. Inside each
				// one, menu, menuitem and separator children become entries in document order, and
				// other nodes such as whitespace text are skipped.
				if (el.getNodeName().equalsIgnoreCase("help")) {
					NodeList helpList = el.getChildNodes();
					for (int j = 0; j < helpList.getLength(); j++) {
						el = (Node) helpList.item(j);
						if (el.getNodeName().equalsIgnoreCase("menu")) {
							helpMenus.add(createMenuFromNode(el));
						} else if (el.getNodeName().equalsIgnoreCase("menuitem")) {
							helpMenus.add(getNewItem(el));
						} else if (el.getNodeName().equalsIgnoreCase("separator")) {
							helpMenus.add(new JSeparator());
						}
					}
				}
			}
		} catch (Exception ex) {
			DMUtils.error(ex);
		}

		return helpMenus;
	}

	/**
	 * 读取配置文件
	 * 
	 * @param filename
	 *            String
	 * @throws Exception
	 * @return Document
	 */
	private Document loadXmlDocument(String filename) throws Exception {
		Document doc = null;
		// A new factory is made for each call; with default settings the parser is neither
		// namespace-aware nor validating.
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// 不加载外部实体
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Also stops an external DTD named in the DOCTYPE from being fetched.
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		doc = docBuilder.parse(new File(filename));
		return doc;
	}

	/**
	 * 从节点中创建菜单
	 * 
	 * @param rootEl
	 *            Node
	 * @return RQMenu
	 */
	private RQMenu createMenuFromNode(Node rootEl) {
		// The menu element must carry text, name and hotKey attributes. Only the first character
		// of hotKey becomes the mnemonic, and a blank hotKey sets none. Children named Separator
		// or menuitem (any case) are added in order. An item that fails to build is printed and
		// skipped, so the rest of the submenu still loads.
		NodeList list = rootEl.getChildNodes();
		NamedNodeMap tmp = rootEl.getAttributes();
		RQMenu menu = new RQMenu(tmp.getNamedItem("text").getNodeValue());
		menu.setName(tmp.getNamedItem("name").getNodeValue());
		String hk = tmp.getNamedItem("hotKey").getNodeValue();
		if (!(hk == null || hk.trim().equals(""))) {
			menu.setMnemonic(hk.charAt(0));
		}
		for (int i = 0; i < list.getLength(); i++) {
			Node el = (Node) list.item(i);
			if (el.getNodeName().equalsIgnoreCase("Separator")) {
				menu.addSeparator();
			} else if (el.getNodeName().equalsIgnoreCase("menuitem")) {
				try {
					menu.add(getNewItem(el));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return menu;
	}

	/**
	 * 从节点中创建菜单项
	 * 
	 * @param el
	 *            Node
	 * @return RQMenuItem
	 * @throws Exception
	 */
	public static RQMenuItem getNewItem(Node el) throws Exception {
		// Attribute text becomes the label. Child commonderClass names a ConfigMenuAction class
		// with a public no-arg constructor, and the optional child commonderArgs is passed to it,
		// or null if absent. Class loading and cast failures propagate to the caller. The item
		// never gets this factory as listener and is not put in menuItems, so executeCmd is not
		// reached through it.
		NodeList list = el.getChildNodes();
		NamedNodeMap tmp = el.getAttributes();
		String text = tmp.getNamedItem("text").getNodeValue();
		String classname = findChildNode(list, "commonderClass").getNodeValue();
		Node argNode = findChildNode(list, "commonderArgs");
		String pathname = (argNode == null) ? null : argNode.getNodeValue();
		RQMenuItem RQMenuItem1 = new RQMenuItem(text);
		ConfigMenuAction cma = (ConfigMenuAction) Class.forName(classname).newInstance();
		cma.setConfigArgument(pathname);
		RQMenuItem1.addActionListener(cma);
		String hk = tmp.getNamedItem("hotKey").getNodeValue();
		// Only the first character of hotKey becomes the mnemonic.
		if (!(hk == null || "".equals(hk))) {
			RQMenuItem1.setMnemonic(hk.charAt(0));
		}
		return RQMenuItem1;
	}

	/**
	 * 查找子节点
	 * 
	 * @param list
	 *            NodeList
	 * @param key
	 *            String
	 * @return Node
	 */
	private static Node findChildNode(NodeList list, String key) {
		// Returns the first child of the first node whose name equals key exactly, with case
		// mattering, unlike the other lookups here. For <commonderClass>x</commonderClass> that
		// child is the text node, so getNodeValue gives "x". It returns null if the list is null
		// or nothing matches, and also when the matching element has no children.
		if (list == null) {
			return null;
		}
		for (int i = 0; i < list.getLength(); i++) {
			Node node = (Node) list.item(i);
			if (node != null && node.getNodeName().equals(key)) {
				return node.getChildNodes().item(0);
			}
		}
		return null;
	}

	public RQMenuItem getRQMenuItem(short menuId) {
		// Returns null for ids never registered through newMenuItem, and the setters below rely on
		// this to ignore unknown ids.
		return (RQMenuItem) menuItems.get(menuId);
	}

	/**
	 * 设置某个菜单启用或禁用
	 * 
	 * @param menuId
	 * @param enabled
	 */
	public void setMenuEnabled(short menuId, boolean enabled) {
		RQMenuItem mi = this.getRQMenuItem(menuId);
		if (mi != null) {
			mi.setEnabled(enabled);
		}
	}

	/**
	 * 设置某组菜单启用或禁用
	 * 
	 * @param menuIds
	 *            短整型数组
	 * @param enabled
	 *            boolean
	 */
	public void setMenusEnabled(short[] menuIds, boolean enabled) {
		// Each id is applied on its own; unknown ids are skipped without any report.
		for (int i = 0; i < menuIds.length; i++) {
			this.setMenuEnabled(menuIds[i], enabled);
		}
	}

	/**
	 * 设置一个菜单的可见性
	 * 
	 * @param menuId
	 *            短整型
	 * @param visible
	 *            boolean
	 */
	public void setMenuVisible(short menuId, boolean visible) {
		RQMenuItem mi = this.getRQMenuItem(menuId);
		if (mi != null) {
			mi.setVisible(visible);
		}
	}

	/**
	 * 设置一组菜单的可见性
	 * 
	 * @param menuIds
	 *            短整型数组
	 * @param visible
	 *            boolean
	 */
	public void setMenuVisible(short[] menuIds, boolean visible) {
		for (int i = 0; i < menuIds.length; i++) {
			setMenuVisible(menuIds[i], visible);
		}
	}

	/*
	 * 工具方法: 新建菜单
	 */
	protected RQMenu newMenu(short menuId, String menuText, char mneKey, boolean isMainMenu) {
		// The label is looked up as "menu." plus the key; for example "window" becomes the
		// resource "menu.window".
		menuText = com.renrorex.datamine.resources.IdeMessage.get().getMessage("menu." + menuText);
		return createMenu(menuId, menuText, mneKey, isMainMenu);
	}

	private RQMenu createMenu(short menuId, String menuText, char mneKey, boolean isMainMenu) {
		// Submenus get the blank icon so they line up with sibling items that have icons;
		// top-level menus on the bar get no icon.
		RQMenu mItem = new RQMenu(menuText);
		if (!isMainMenu) {
			mItem.setIcon(com.renrorex.datamine.ide.IDEUtils.getMenuImageIcon("blank"));
		}
		if (StringUtils.isValidString(String.valueOf(mneKey)))
			mItem.setMnemonic(mneKey);
		menus.put(new Short(menuId), mItem);
		return mItem;
	}

	/**
	 * 新建菜单项
	 * 
	 * @param cmdId
	 *            短整型
	 * @param menuId
	 *            字符串
	 * @param mneKey
	 *            字符
	 * @param accelerator
	 *            布尔型
	 * @return RQMenuItem
	 */
	protected RQMenuItem newMenuItem(short cmdId, String menuId, char mneKey, Boolean accelerator) {
		// Same as the five-argument form with hasIcon false, so the item gets the blank icon.
		return newMenuItem(cmdId, menuId, mneKey, accelerator, false);
	}

	protected RQMenuItem newMenuItem(short cmdId, String menuId, char mneKey, Boolean accelerator, boolean hasIcon) {
		// Registering this factory as listener routes the click to actionPerformed, which reads
		// back the id stored as the item's name. menuItems.put replaces any earlier item with the
		// same id.
		RQMenuItem mItem = createMenuItem(cmdId, menuId, mneKey, accelerator, hasIcon);
		mItem.addActionListener(this);
		menuItems.put(new Short(cmdId), mItem);
		return mItem;
	}

	/**
	 * 工具方法:新建菜单项
	 * 
	 * @param cmdId
	 *            int 命令id
	 * @param menuId
	 *            String 菜单id
	 * @param mneKey
	 *            char 快捷键
	 * @param accelerator
	 *            Boolean 为true时，Ctrl+快捷键一起使用，为false时不设置加速键，为null时只使用快捷键
	 * @param hasIcon
	 *            boolean 是否有图标
	 * @return RQMenuItem
	 */
	private RQMenuItem createMenuItem(short cmdId, String menuId, char mneKey, Boolean accelerator, boolean hasIcon) {
		// The label resource is "menu." plus menuId, and when hasIcon is true the same menuId also
		// names the icon.
		RQMenuItem mItem = new RQMenuItem(com.renrorex.datamine.resources.IdeMessage.get().getMessage("menu." + menuId),
				mneKey);
		// The command id is stored as the component name; for example 325 becomes "325", and
		// actionPerformed parses it back.
		mItem.setName(Short.toString(cmdId));
		if (hasIcon) {
			mItem.setIcon(com.renrorex.datamine.ide.IDEUtils.getMenuImageIcon(menuId));
		} else {
			mItem.setIcon(com.renrorex.datamine.ide.IDEUtils.getMenuImageIcon("blank"));// 无图标时为了对齐
		}
		// The char widens to an int key code, so getKeyStroke(int, int) is chosen. Uppercase
		// letters equal their VK codes, so 'O' with CTRL_MASK gives Ctrl+O for the options item.
		if (accelerator == null) {// 没有Ctrl+
			KeyStroke ks = KeyStroke.getKeyStroke(mneKey, 0);
			mItem.setAccelerator(ks);
		} else if (accelerator) {
			int mask = Event.CTRL_MASK;
			KeyStroke ks = KeyStroke.getKeyStroke(mneKey, mask);
			mItem.setAccelerator(ks);
		}
		return mItem;
	}

	// 最近打开的文件

	public RQMenu getRecentFile() {
		// If opening fails, the file is removed from the list and the later entries move up one.
		// Example: with [a,b,c] and b failing, slot 1 takes c, slot 2 takes the empty text of slot
		// 3 and hides, and slot 19 is cleared. An unknown name leaves point at 19, so only the
		// last slot is cleared. ConfigOptions.recentFiles is not rebuilt or saved here.
		ActionListener recentFileAction = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// 取最近打开文件的名称
				RQMenuItem tt = (RQMenuItem) e.getSource();
				try {
					MINING g = MINING.getInstance();
					g.openSheetFile(tt.getText());
				} catch (Throwable t) {
					IDEUtils.showException(t);
					// 打开失败时，把该文件从列表中移除，后面的文件依次前移
					int point = 19;
					for (int i = 0; i < fileItem.length; i++) {
						String tempFileName = fileItem[i].getText();
						if (tt.getText().equals(tempFileName)) {
							point = i;
							break;
						}
					}

					for (int i = point; i < fileItem.length - 1; i++) {
						String nextFileName = fileItem[i + 1].getText();
						fileItem[i].setText(nextFileName);
						fileItem[i].setVisible(!nextFileName.equals(""));
					}

					// 清空并隐藏最后一项
					fileItem[fileItem.length - 1].setText("");
					fileItem[fileItem.length - 1].setVisible(false);

				}
			}
		};

		try {
			// Id 60 registers this submenu in menus; because it is not a main menu, it gets the
			// blank icon.
			RQMenu menu = newMenu((short) 60, "file.recentfiles", 'F', false);

			List<String> recentFiles = ConfigOptions.recentFiles;
			// Every slot gets an item even past the stored list, so later refreshes can write into
			// it; empty slots stay hidden. Stored entries beyond 20 are not shown.
			final int size = 20;// 最多保存20条记录
			for (int i = 0; i < size; i++) {
				fileItem[i] = new RQMenuItem();
				if (recentFiles.size() > i) {
					fileItem[i].setText(recentFiles.get(i));
				} else {
					fileItem[i].setVisible(false);
				}
				// ammend the property change listener to an existed object
				fileItem[i].addActionListener(recentFileAction);
				menu.add(fileItem[i]);
			}

			return menu;
		} catch (Throwable t) {
			IDEUtils.showException(t);
		}
		return null;
	}

	/*
	 * 刷新已经打开的文件
	 */
	public void refreshRecentFile(String fileName) {
		// Blank or null names are ignored. The slots must already exist from getRecentFile.
		if (!StringUtils.isValidString(fileName)) {
			return;
		}

		// Moves fileName to slot 0 and shifts the entries above its old slot down one. Example:
		// with [a,b,c,d] and c opened, point is 2; slots 2 and 1 take b and a, and slot 0 takes c,
		// giving [c,a,b,d]. A name not in the list leaves point at 19, so every entry shifts down
		// and slot 19's old text is dropped.
		int point = 19;
		for (int i = 0; i < fileItem.length; i++) {
			String tempFileName = fileItem[i].getText();
			if (fileName.equals(tempFileName)) {
				point = i;
				break;
			}
		}

		for (int i = point; i > 0; i--) {
			String tempFileName = fileItem[i - 1].getText();
			fileItem[i].setText(tempFileName);
			fileItem[i].setVisible(!tempFileName.equals(""));// 如果打开文件名称已清空，则隐藏
		}
		fileItem[0].setText(fileName);
		fileItem[0].setVisible(true);
		// The config list is rebuilt in slot order, skipping empty slots, so it never holds more
		// than 20 names. save(true, false) writes it out, and a failure is only logged.
		ConfigOptions.recentFiles.clear();
		for (int i = 0; i < 20; i++) {
			if (StringUtils.isValidString(fileItem[i].getText())) {
				ConfigOptions.recentFiles.add(fileItem[i].getText());
			}
		}
		try {
			ConfigOptions.save(true, false);
		} catch (Exception e) {
			DMUtils.error(e);
		}
	}

	/**
	 * 关闭文件时，调整它在最近打开的文件中的位置
	 * 
	 * @param fileName
	 *            String
	 */
	public void refreshRecentFileOnClose(String fileName, JInternalFrame[] frames) {
		// Closing a file moves its entry toward the back of the list without removing it. Nothing
		// changes if no frames are given or the name is not in the list.
		if (!StringUtils.isValidString(fileName)) {
			return;
		}
		if (!StringUtils.isValidString(fileName)) {
			return;
		}

		if (frames == null || frames.length == 0) {
			return;
		}

		int point = -1;
		for (int i = 0; i < fileItem.length; i++) {
			if (fileName.equals(fileItem[i].getText())) {
				point = i;
				break;
			}
		}
		if (point == -1) {
			return;
		}

		// With more than 20 frames, the entries after the closed one move up, and slot 19 gets the
		// open sheet with the latest create time whose path is not already in slots 0 to 18.
		// Example: with 25 frames and x closed at slot 2, slots 2 to 18 take the text of 3 to 19,
		// then slot 19 is chosen from the frames. Each frame is cast to ISheet.
		if (frames.length > 20) {
			for (int i = point; i < 19; i++) {
				String tempFileName = fileItem[i + 1].getText();
				fileItem[i].setText(tempFileName);
				fileItem[i].setVisible(!tempFileName.equals(""));
			}
			Set<String> lastNames = new HashSet<String>();
			for (int i = 0; i < 19; i++) {
				if (StringUtils.isValidString(fileItem[i].getText())) {
					lastNames.add(fileItem[i].getText());
				}
			}
			long maxTime = 0;
			String lastSheetName = null;
			for (JInternalFrame frame : frames) {
				ISheet sheet = (ISheet) frame;
				String sheetName = sheet.getFilePath();
				if (!lastNames.contains(sheetName)) {
					// The first candidate is always taken, and a later one replaces it only with a
					// strictly greater create time.
					if (lastSheetName == null || sheet.getCreateTime() > maxTime) {
						maxTime = sheet.getCreateTime();
						lastSheetName = sheetName;
					}
				}
			}
			fileItem[19].setText(lastSheetName);
			fileItem[19].setVisible(true);
		} else {
			// With at most 20 frames, the entry moves to slot frames.length, or 19 at most, and the
			// entries between shift up one. Example: [x,a,b,c,d] with 3 frames and x closed gives
			// slots 0 to 2 as a,b,c; slot 3 is then set to x, giving [a,b,c,x,d].
			int last = Math.min(frames.length, fileItem.length - 1);
			for (int i = point; i < last; i++) {
				String tempFileName = fileItem[i + 1].getText();
				fileItem[i].setText(tempFileName);
				fileItem[i].setVisible(!tempFileName.equals(""));
			}
			fileItem[last].setText(fileName);
			fileItem[last].setVisible(true);
		}

		// The list is rebuilt and saved the same way as in refreshRecentFile.
		ConfigOptions.recentFiles.clear();
		for (int i = 0; i < 20; i++) {
			if (StringUtils.isValidString(fileItem[i].getText())) {
				ConfigOptions.recentFiles.add(fileItem[i].getText());
			}
		}
		try {
			ConfigOptions.save(true, false);
		} catch (Exception e) {
			DMUtils.error(e);
		}
	}

	/**
	 * *********************最近打开的数据源********************************
	 */

	public RQMenu getRecentConn() {
		// Opens the data source named by the clicked item's text, then saves the configuration; a
		// failed save is only logged.
		Action actionNew = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				RQMenuItem tt = (RQMenuItem) e.getSource();
				MINING g = MINING.getInstance();
				g.openConnection(tt.getText());
				try {// 保存配置
					ConfigOptions.save(true, false);
				} catch (Exception ex) {
					DMUtils.error(ex);
				}
			}
		};

		RQMenu menu = newMenu((short) 65, "file.recentcons", 'T', false);

		try {
			List<String> recentCons = ConfigOptions.recentCons;
			// Same 20-slot layout as the recent files: stored names fill the first slots and the
			// rest are hidden. Names past the twentieth are not shown.
			for (int i = 0; i < 20; i++) {
				conItem[i] = new RQMenuItem();
				if (recentCons.size() > i) {
					conItem[i].setText(recentCons.get(i));
				} else {
					conItem[i].setVisible(false);
				}
				conItem[i].addActionListener(actionNew);
				menu.add(conItem[i]);
			}
		} catch (Throwable e) {
			IDEUtils.showException(e);
		}
		return menu;
	}

	/**
	 * Same move-to-front as refreshRecentFile: a known name moves to slot 0, an unknown one is
	 * inserted there and slot 19's old text is dropped. conItem must already be filled by
	 * getRecentConn.
	 */
	public void refreshRecentConn(String dsName) throws Throwable {
		// 最近打开的数据源
		if (!StringUtils.isValidString(dsName))
			return;

		int point = 19;
		for (int i = 0; i < conItem.length; i++) {
			String tempName = conItem[i].getText();
			if (dsName.equals(tempName)) {
				point = i;
				break;
			}
		}
		for (int i = point; i > 0; i--) {
			String tempName = conItem[i - 1].getText();
			conItem[i].setText(tempName);
			conItem[i].setVisible(!tempName.equals(""));
		}
		conItem[0].setText(dsName);
		conItem[0].setVisible(true);
		ConfigOptions.recentCons.clear();// 按菜单项重新生成列表
		for (int i = 0; i < 20; i++) {
			if (StringUtils.isValidString(conItem[i].getText())) {
				ConfigOptions.recentCons.add(conItem[i].getText());
			}
		}
		try {
			ConfigOptions.save(true, false);
		} catch (Exception e) {
			DMUtils.error(e);
		}
	}

	/**
	 * *********************最近打开的主目录********************************
	 */
	public RQMenu getRecentMainPaths() {
		// The entry labelled otherText opens a directory chooser. The chosen directory becomes the
		// main path, moves to the front of the list, and the tree is refreshed. Any other entry
		// that names an existing directory becomes the main path directly, and the handler returns
		// without changing the list order.
		Action actionNew = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				RQMenuItem tt = (RQMenuItem) e.getSource();
				try {
					if (getOtherText().equals(tt.getText())) {
						String sdir = com.renrorex.datamine.ide.IDEUtils
								.dialogSelectDirectory(ConfigOptions.sLastDirectory);
						if (sdir == null) {
							return;
						}
						ConfigOptions.sMainPath = sdir;
						ConfigOptions.save();
						refreshRecentMainPaths(sdir);
						DMTree dmTree = MINING.getInstance().getDMTree();
						if (dmTree != null) {
							dmTree.refresh();
						}
						IDEUtils.showMessageDialog(MINING.getInstance(),
								IdeCommonMessage.get().getMessage("prjxappmenu.setmainpath", sdir));
					} else {
						File f = new File(tt.getText());
						if (f.exists() && f.isDirectory()) {

							ConfigOptions.sMainPath = tt.getText();
							DMTree dmTree = ((MINING) MINING.getInstance()).getDMTree();
							if (dmTree != null) {
								dmTree.refresh();
							}
							ConfigOptions.save();// 保存至配置文件
							IDEUtils.showMessageDialog(MINING.getInstance(),
									IdeCommonMessage.get().getMessage("prjxappmenu.setmainpath", tt.getText()));
							return;// 如果目录存在直接返回
						}
						IDEUtils.showMessageDialog(MINING.getInstance(),
								IdeCommonMessage.get().getMessage("prjxappmenu.nomainpath", tt.getText()));
					}
				} catch (Throwable t) {
					IDEUtils.showException(t);
				}

				// Reached after the otherText branch, after the missing-directory message, or
				// after an exception. If the item's path does not exist, the entry is removed,
				// later entries move up, and the list is rebuilt and saved.
				if (StringUtils.isValidString(tt.getText())) {
					File f = new File(tt.getText());
					if (!f.exists() && mainPathItem != null) {// 如果目录不存在，则从最近打开列表中删除
						int len = mainPathItem.length;
						int index = -1;
						for (int i = 0; i < len; i++) {
							if (tt.getText().equalsIgnoreCase(mainPathItem[i].getText())) {
								index = i;
								break;
							}
						}
						if (index == -1) {
							return;
						}
						// Example with 20 slots and index 3: slots 0 to 2 keep their text, the
						// text of slots 4 to 19 moves to 3 to 18, and slot 19 is blanked and
						// hidden.
						for (int i = index; i < len - 1; i++) {
							String nextPath = mainPathItem[i + 1].getText();
							mainPathItem[i].setText(nextPath);
							mainPathItem[i].setVisible(!nextPath.equals(""));
						}
						mainPathItem[len - 1].setText("");
						mainPathItem[len - 1].setVisible(false);
						ConfigOptions.recentMainPaths.clear();
						for (int i = 0; i < len; i++) {
							if (StringUtils.isValidString(mainPathItem[i].getText())) {
								ConfigOptions.recentMainPaths.add(mainPathItem[i].getText());
							}
						}
						try {// 保存配置
							ConfigOptions.save(true, false);
						} catch (Throwable e1) {
							e1.printStackTrace();
						}
					}
				}

			}
		};

		// Id 70 registers this submenu in menus.
		RQMenu menu = newMenu((short) 70, "file.recentmainpaths", 'R', false);

		try {
			List<String> recentMainPaths = ConfigOptions.recentMainPaths;
			// An empty stored list is seeded with the current main path, which changes
			// ConfigOptions.recentMainPaths itself.
			if (recentMainPaths.isEmpty()) {
				if (StringUtils.isValidString(ConfigOptions.sMainPath)) {
					recentMainPaths.add(ConfigOptions.sMainPath);
				}
			}
			for (int i = 0; i < 20; i++) {
				mainPathItem[i] = new RQMenuItem();
				if (recentMainPaths.size() > i) {
					mainPathItem[i].setText(recentMainPaths.get(i));
				} else {
					mainPathItem[i].setVisible(false);
				}
				mainPathItem[i].addActionListener(actionNew);
				menu.add(mainPathItem[i]);
			}
		} catch (Throwable e) {
			IDEUtils.showException(e);
		}
		return menu;
	}

	/**
	 * Same move-to-front as refreshRecentFile, applied to mainPathItem; getRecentMainPaths must
	 * have run first.
	 */
	public void refreshRecentMainPaths(String mainPath) throws Throwable {
		// 最近打开的主目录
		if (!StringUtils.isValidString(mainPath))
			return;

		int point = 19;
		for (int i = 0; i < mainPathItem.length; i++) {
			String tempName = mainPathItem[i].getText();
			if (mainPath.equals(tempName)) {
				point = i;
				break;
			}
		}
		for (int i = point; i > 0; i--) {
			String tempName = mainPathItem[i - 1].getText();
			mainPathItem[i].setText(tempName);
			mainPathItem[i].setVisible(!tempName.equals(""));
		}
		mainPathItem[0].setText(mainPath);
		mainPathItem[0].setVisible(true);
		ConfigOptions.recentMainPaths.clear();// 按菜单项重新生成列表
		for (int i = 0; i < 20; i++) {
			if (StringUtils.isValidString(mainPathItem[i].getText())) {
				ConfigOptions.recentMainPaths.add(mainPathItem[i].getText());
			}
		}
		try {
			ConfigOptions.save(true, false);
		} catch (Exception e) {
			DMUtils.error(e);
		}
	}

	/**
	 * Handles each item made by newMenuItem. The item's name holds the command id as text, such as
	 * "405", which is parsed to a short and run by MINING. A non-numeric name or a failing command
	 * is shown in a dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		String menuId = "";
		try {
			RQMenuItem mi = (RQMenuItem) e.getSource();
			menuId = mi.getName(); // 从name属性中取得命令id
			short cmdId = Short.parseShort(menuId);
			MINING.getInstance().executeCmd(cmdId);
		} catch (Exception x) {
			IDEUtils.showException(x);
		}
	}

	/**
	 * Rebuilds the sheet list at the end of the window menu (id 400). Items from index
	 * fixedItemCount on, including the separator from an earlier call, are removed from the end
	 * backward so the remaining indexes stay valid. With no open sheets, only the four fixed items
	 * remain.
	 */
	public void refreshLiveMenus() {
		if ((MINING.getInstance()) == null) {
			return;
		}
		RQMenu liveMenu = (RQMenu) menus.get((short) 400);
		if (liveMenu == null) {
			return;
		}
		// 先删除旧的,再重新建
		int itemCount = liveMenu.getItemCount();
		if (itemCount > fixedItemCount) {
			for (int i = itemCount - 1; i >= fixedItemCount; i--) {
				liveMenu.remove(i);
			}
		}

		ISheet[] sheets = MINING.getInstance().getAllSheets();
		if (sheets == null || sheets.length == 0)
			return;
		liveMenu.addSeparator();
		for (int i = 0; i < sheets.length; i++) {
			ISheet sheet = sheets[i];
			RQMenuItem rmi = new RQMenuItem(sheet.getFilePath());
			rmi.addActionListener(sheetMenuAction);
			rmi.setIcon(getSelectedIcon(i == 0));// 0为活动子窗口
			liveMenu.add(rmi);
		}
	}

	/**
	 * 得到菜单所用的图标，主要取选择图标和空白图标
	 * 
	 * @param isSelected
	 *            boolean
	 * @return Icon
	 */
	public static Icon getSelectedIcon(boolean isSelected) {
		// Returns the "selected" image for true and the "blank" image otherwise, so all sheet
		// entries keep the same indent.
		if (isSelected) {
			return com.renrorex.datamine.ide.IDEUtils.getMenuImageIcon("selected");
		}
		return com.renrorex.datamine.ide.IDEUtils.getMenuImageIcon("blank");
	}

	/**
	 * Copies the item registered under cmdId so it can be used elsewhere. The text is cut before
	 * the first "(" past position 0, so "Open(O)" becomes "Open", while a "(" at position 0 leaves
	 * the text whole. Only the first registered action listener is copied.
	 */
	public RQMenuItem cloneMenuItem(short cmdId) {
		RQMenuItem mItem = new RQMenuItem();
		RQMenuItem jmi = menuItems.get(cmdId);
		String text = jmi.getText();
		int pos = text.indexOf("(");
		if (pos > 0) {
			text = text.substring(0, pos);
		}
		mItem.setText(text);
		mItem.setName(jmi.getName());
		mItem.setIcon(jmi.getIcon());
		mItem.setVisible(jmi.isVisible());
		mItem.setEnabled(jmi.isEnabled());
		mItem.setAccelerator(jmi.getAccelerator());
		mItem.addActionListener(jmi.getActionListeners()[0]);
		return mItem;
	}

	/**
	 * Package-level access to otherText for the main path click handler, which compares item text
	 * with it.
	 */
	static String getOtherText() {
		return otherText;
	}
}
