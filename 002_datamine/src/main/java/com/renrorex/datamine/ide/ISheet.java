/*
 * Base class for the IDE's editable internal windows, each keyed by a file path that is also its
 * title. Subclasses supply refresh, open, activation, command, close and save behavior. The base
 * class hides the title bar while the window is maximized. It also offers a temporary forced
 * maximize that resumeSheet undoes, and keeps a changed-data flag that switches the save command
 * on or off in the active menu and toolbar. An internal frame listener built from SheetAdapter is
 * attached at construction.
 */
package com.renrorex.datamine.ide;

import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.menu.MenuFactory;
import com.renrorex.datamine.ide.menu.ToolbarFactory;
import com.renrorex.datamine.metadata.DMUtils;

import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * 编辑框
 */
public abstract class ISheet extends JInternalFrame {
	private static final long serialVersionUID = 1L;
	// Internal Frame User Interface 接口
	private BasicInternalFrameUI basicUI = null;
	/**
	 * Fixed at 25; nothing in this class changes it.
	 */
	private int titleHeight = 25;

	private boolean forceMax = false;
	private boolean wasIcon = false;
	protected String filePath = null;
	protected boolean isDataChanged = false;// 数据是否变化
	private long createTime = System.currentTimeMillis();

	/**
	 * 构造函数
	 * 
	 * @param filePath
	 *            - 相对路径
	 */
	public ISheet(String filePath) {
		// Title, then resizable, closable, maximizable and iconifiable, all enabled.
		super(filePath, true, true, true, true);
		this.setFrameIcon(IDEUtils.getLogoIcon());
		this.filePath = filePath;
		this.setTitle(filePath);
		// The UI is kept only for basic look-and-feel frames; otherwise basicUI stays null and
		// hideNorthPanel and showNorthPanel do nothing.
		if (this.getUI() instanceof BasicInternalFrameUI) {
			basicUI = (BasicInternalFrameUI) this.getUI();
		}
		this.addInternalFrameListener(new SheetAdapter(this));
	}

	/**
	 * 刷新对象内容
	 */
	public abstract void refresh();

	/**
	 * 窗口初次打开时调用，在addInternalFrame添加后调用。
	 */
	public abstract void sheetOpened();

	/**
	 * 当前窗口获得焦点或者激活时会被调用。
	 */
	public abstract void sheetActivated();

	/**
	 * 执行一个工具栏按钮命令
	 * 
	 * @param cmd
	 *            - 命令定义
	 */
	public abstract void executeCmd(short cmd);

	/**
	 * 关闭前判断是否需要保存
	 * 
	 * @return 关闭没有
	 */
	public abstract boolean close();

	/**
	 * 保存原文件
	 * 
	 * @return
	 */
	public abstract boolean save();

	/**
	 * 另存为
	 * 
	 * @return
	 */
	public abstract boolean saveAs();

	/**
	 * 取得窗口标题
	 * 
	 * @return
	 */
	public String getSheetTitle() {
		return filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * 返回内部窗口的标题栏的高度
	 * 
	 * @return
	 */
	public int getTitleHeight() {
		return titleHeight;
	}

	/**
	 * 取得创建时间
	 * 
	 * @return
	 */
	public long getCreateTime() {
		return createTime;
	}

	/**
	 * 去掉内部窗口标题栏
	 */
	public void hideNorthPanel() {
		// Needs both a basic UI and the window-list option to be on; the inner check skips frames
		// whose title pane is already gone.
		if ((basicUI != null) && (ConfigOptions.bShowWinList)) {
			if (((BasicInternalFrameUI) this.getUI()).getNorthPane() != null) {
				((BasicInternalFrameUI) this.getUI()).setNorthPane(null);
				this.putClientProperty("JInternalFrame.isPalette", Boolean.TRUE);
			}
		}
	}

	/**
	 * 恢复内部窗口标题栏
	 */
	public void showNorthPanel() {
		if (basicUI != null) {
			// Reinstalling the saved UI object rebuilds the title pane that hideNorthPanel
			// removed.
			setUI(basicUI);
			this.putClientProperty("JInternalFrame.isPalette", Boolean.FALSE);
		}
	}

	public void updateUI() {
		super.updateUI();
	}

	/**
	 * 设置内容修改标记
	 * 
	 * @param isChanged
	 *            - 是否修改
	 */
	public void setDataChanged(boolean isChanged) {
		isDataChanged = isChanged;
		// 20 为保存命令
		setItemEnabled((short) 20, isDataChanged);
	}

	/**
	 * 取得数据修改情况
	 * 
	 * @return
	 */
	public boolean isDataChanged() {
		return isDataChanged;
	}

	/**
	 * JInternalFrame Methods
	 */
	public void setMaximum(boolean b) throws PropertyVetoException {
		super.setMaximum(b);
		if (b) {
			hideNorthPanel();
		} else {
			showNorthPanel();
		}
		// After every maximize or restore, the toolbar window is refreshed for this sheet.
		MINING.getInstance().getToolbarWindow().refreshSheet(this);
	}

	public void setForceMax() {
		forceMax = true;
		// Records whether the sheet was iconified so resumeSheet can return it to that state.
		wasIcon = isIcon();
	}

	public void resumeSheet() {
		// Runs once per setForceMax: the flag is cleared first, the sheet is restored from
		// maximized, and it is iconified again if it was iconified when forced.
		if (forceMax) {
			forceMax = false;
			try {
				setMaximum(false);
			} catch (PropertyVetoException ex) {
				DMUtils.error(ex);
			}

			if (wasIcon) {
				try {
					setIcon(true);
				} catch (PropertyVetoException ex) {
					DMUtils.error(ex);
				}
			}
		}
	}

	protected void setItemEnabled(short cmdId, boolean isEnabled) {
		setItemsEnabled(new short[] { cmdId }, isEnabled);
	}

	protected void setItemsEnabled(short[] cmdId, boolean isEnabled) {
		MenuFactory menu = MINING.getInstance().getActiveMenu();
		ToolbarFactory toolbar = MINING.getInstance().getActiveToolbar();
		menu.setMenusEnabled(cmdId, isEnabled);
		// Toolbar errors are ignored, so the menu change above still stands.
		try {
			toolbar.setButtonsEnabled(cmdId, isEnabled);
		} catch (Exception ex) {
		}
	}
}
