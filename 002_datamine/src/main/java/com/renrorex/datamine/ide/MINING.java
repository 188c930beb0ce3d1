/*
 * Runs the main IDE window of the data-mining tool. main() loads configuration, shows the splash
 * screen and runs the serial, update and expiry checks on the main thread, then MiningStarter
 * builds the frame. The frame puts a tree beside a desktop of sheet frames, starts the local
 * Python server and waits for it. Files are opened by extension into sheets, switchMenu swaps the
 * menu bar and toolbar among four kinds, and executeCmd handles window-level command ids itself
 * and forwards the rest to the active sheet. Static fields such as instance, splash, dsModel and
 * serviceTime are shared across calls, and getInstance returns null until initUI starts.
 */
package com.renrorex.datamine.ide;

import com.quatafen.app.common.Segment;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.IAppFrame;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.renrorex.datamine.function.DMFunctionLib;
import com.renrorex.datamine.function.ExPy;
import com.renrorex.datamine.ide.config.ActionRecord;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.ProcessWindow;
import com.renrorex.datamine.ide.control.ResizeListener;
import com.renrorex.datamine.ide.control.base.Console;
import com.renrorex.datamine.ide.control.base.DataSourceListModel;
import com.renrorex.datamine.ide.control.base.LNFManager;
import com.renrorex.datamine.ide.control.base.ToolbarWindow;
import com.renrorex.datamine.ide.dialog.DialogAbout;
import com.renrorex.datamine.ide.dialog.DialogClusterServer;
import com.renrorex.datamine.ide.dialog.DialogConsole;
import com.renrorex.datamine.ide.dialog.DialogDataSource;
import com.renrorex.datamine.ide.dialog.DialogLoadData;
import com.renrorex.datamine.ide.dialog.DialogMtxGeneratorServer;
import com.renrorex.datamine.ide.dialog.DialogNoticeExpiration;
import com.renrorex.datamine.ide.dialog.DialogOptions;
import com.renrorex.datamine.ide.dialog.DialogSerialNo;
import com.renrorex.datamine.ide.dialog.DialogSplash;
import com.renrorex.datamine.ide.menu.MenuBase;
import com.renrorex.datamine.ide.menu.MenuFactory;
import com.renrorex.datamine.ide.menu.MenuModel;
import com.renrorex.datamine.ide.menu.MenuPredict;
import com.renrorex.datamine.ide.menu.MenuTimeSeries;
import com.renrorex.datamine.ide.menu.ToolbarBase;
import com.renrorex.datamine.ide.menu.ToolbarFactory;
import com.renrorex.datamine.ide.menu.ToolbarModel;
import com.renrorex.datamine.ide.menu.ToolbarPredict;
import com.renrorex.datamine.ide.menu.ToolbarTimeSeries;
import com.renrorex.datamine.ide.tree.DMTree;
import com.renrorex.datamine.ide.update.UpdateManager;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.metadata.TimeSeriesConfig;
import com.renrorex.datamine.predict.supermodel.SuperModel;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.PythonServerManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class MINING extends JFrame implements IAppFrame {

	private static final long serialVersionUID = 1L;

	static {
		// Runs once when the class loads, before main. On macOS it sets the dock icon from the
		// logo image, and any failure is only printed so startup goes on.
		try {
			if (GM.isMacOS()) {
				Image image = IDEUtils.getLogoImage();
				GM.setMacOSDockIcon(image);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * 树面板初始化宽度
	 */
	private final int treePanelWidth = (new Double(0.25 * Toolkit
			.getDefaultToolkit().getScreenSize().getWidth())).intValue();

	/**
	 * 记住分隔条的位置
	 */
	private int savedDividerLocation;

	/**
	 * 树面板折叠阈值
	 */
	private static int collapseThreshold = 50;

	/**
	 * 从服务获取的系统时间
	 */
	private static Long serviceTime = null;

	/**
	 * 授权提醒天数
	 */
	private static final long noticeDays = 30L;

	/**
	 * 控制台文本区
	 */
	public static JTextArea consoleTextArea = new JTextArea();

	/**
	 * 控制台持有者
	 */
	private static Console console = null;

	/**
	 * 新建mcf的前缀
	 */
	private static final String MCF_PREFIX = "mcf";

	/**
	 * 新mcf文件序号
	 */
	public static int newMcfIndex = 1;

	/**
	 * Progress window for loading a pcf prediction file. A helper thread in openSheetFile creates
	 * it, and the event thread disposes of it and resets it to null once loading ends.
	 */
	ProcessWindow processWindow = null;

	/**
	 * Handoff slot between the load dialogs and openSheetFile. The dialog writes the config it
	 * read, openSheetFile reads it after the modal dialog closes and clears it once the sheet is
	 * built, and null means the read failed.
	 */
	ModelConfig pendingModelConfig = null;

	/**
	 * 桌面面板
	 */
	private JDesktopPane desktopPane;

	/**
	 * 工具栏面板
	 */
	private JPanel menuPanel;

	/**
	 * Toolbar that matches the current menu kind and sits in menuPanel; only switchMenu replaces
	 * it.
	 */
	private ToolbarFactory toolbar = null;

	/**
	 * 工具栏总控
	 */
	private ToolbarWindow toolbarWindow = null;

	/**
	 * 主窗口实例
	 */
	private static MINING instance = null;

	/**
	 * 欢迎画面
	 */
	private static DialogSplash splash = null;

	/**
	 * 数据源列表
	 */
	public static DataSourceListModel dsModel = null;

	/**
	 * 树与桌面的分隔面板
	 */
	private JSplitPane splitPane = new JSplitPane();

	/**
	 * 树面板
	 */
	private DMTree tree = null;

	public MINING() {
		super("");
		// Any failure while building the UI is shown and then ends the process, stopping the
		// Python server. The splash is disposed of in every case, success included.
		try {
			initUI();
		} catch (Throwable t) {
			IDEUtils.showException(t);
			exitApplication();
		} finally {
			disposeSplash();
		}
	}

	/**
	 * @return MenuFactory 返回活动菜单
	 */
	public MenuFactory getActiveMenu() {
		// Returns the menu bar that switchMenu last installed, cast to MenuFactory.
		return (MenuFactory) getJMenuBar();
	}

	/**
	 * @return ToolbarFactory 返回工具栏
	 */
	public ToolbarFactory getActiveToolbar() {
		return this.toolbar;
	}

	/**
	 * @return ToolbarWindow 返回工具栏总控制
	 */
	public ToolbarWindow getToolbarWindow() {
		return toolbarWindow;
	}

	/**
	 * @return DMTree 返回树面板
	 */
	public DMTree getDMTree() {
		return tree;
	}

	/**
	 * 重设主窗口标题
	 */
	public void resetTitle() {
		setTitle(getRealTitle());
	}

	/**
	 * 获取主窗口名称
	 * 
	 * @return String 主窗口名称
	 */
	public static String getRealTitle() {
		return IdeMessage.get().getMessage("mining.productname");
	}

	/**
	 * 连接数据源
	 * 
	 * @param name 数据源名称
	 */
	public void openConnection(String name) {
		// Requesting the session is what connects the data source here. An unknown name does
		// nothing, and the finally block restores the default cursor even when connecting throws.
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));			
			DataSource ds = dsModel.getDataSource(name);
			if (ds != null) ds.getDBSession();
		} catch (Throwable e) {
			IDEUtils.showException(e);
		} finally {
			setCursor(Cursor.getDefaultCursor());			
		}
	}

	/**
	 * 设置自动连接数据库
	 */
	public static void startAutoConnections() {
		// Does nothing unless auto-connect is on, dsModel was built in initConfig and a list of
		// names is configured. Names with no matching source are skipped, each found source
		// connects on its own thread so startup does not wait on a database, and failures are only
		// logged.
		if (!ConfigOptions.bAutoConnect) return;
		if (dsModel == null) return;
		if (ConfigOptions.autoConnectedList == null) return;
		for (final String name : ConfigOptions.autoConnectedList) {
			DataSource ds = dsModel.getDataSource(name);
			if (ds != null) {
				new Thread() {
					public void run() {
						try {
							ds.getDBSession();
						} catch (Throwable e) {
							DMUtils.error(e);
						}
					}
				}.start();
			}
		}
	}

	/**
	 * 初始化设置
	 * 
	 * @throws Exception
	 */
	private static void initConfig() throws Exception {
		// 载入配置参数
		ConfigOptions.load(false);

		IDEUtils.setOptionLocale();
		// Replaces the UIManager font defaults now, so every component created later uses the
		// configured font.
		initGlobalFontSetting();
		IDEUtils.calcDispScale();

		// start.home：程序“入口”目录
		String startHome = IDEUtils.getStartHome();
		// When no start home is set, the user's home directory is used instead and published as
		// the start.home property.
		if (!StringUtils.isValidString(startHome)) {
			startHome = System.getProperty("user.home");
			System.setProperty("start.home", startHome); //$NON-NLS-1$
		}

		String[] path = new String[] { "config", "log", "logo", "tmp",
				"documents" };
		for (int i = 0; i < path.length; i++) {
			// getStartHome is called again here, after the fallback above may have set start.home;
			// mkdirs also creates any missing parent folders.
			File f = new File(IDEUtils.getStartHome(), path[i]);
			if (!f.exists()) {
				f.mkdirs();
			}
		}

		Logger.setLevel(Logger.INFO);

		// An explicit python.home property wins. Otherwise the bundled interpreter under the start
		// home is used: Python39/python.exe on Windows and Python39/python3 elsewhere.
		String pythonHome = System.getProperty("python.home");//Python内嵌环境变量
		if (!StringUtils.isValidString(pythonHome)) {
			if (IDEUtils.isWindowsOS()) {
				pythonHome = new File(startHome, "Python39/python.exe").getAbsolutePath();
			} else {
				pythonHome = new File(startHome, "Python39/python3").getAbsolutePath();
			}
		}
		// The interpreter, the python script folder and the jpredict path are set here, before the
		// frame and its Python server exist.
		ExPy.setPythonPath(pythonHome);
		ExPy.setFilePath(IDEUtils.getAbsolutePath("python"));
		SuperModel.jpredict = IDEUtils.getAbsolutePath("python/jpredict");

		// 再次载入配置参数
		try {
			// This second load only logs a failure, whereas a failure of the first load escapes to
			// main, which ends startup.
			ConfigOptions.load();
		} catch (Exception e) {
			DMUtils.error(e);
		}
		
		Logger.debug("python.home=" + System.getProperty("python.home"));

		// Shows the splash and runs the licence and update checks before the frame is created; a
		// required update that does not go through can exit the process here.
		runStartupChecks();

		// Shows input-method composition inline in the text component.
		System.setProperty("java.awt.im.style", "on-the-spot"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			LNFManager.setLNF();
		} catch (Throwable x) {
			// 设置LNF失败时仅记录错误
			DMUtils.error(x);
		}
		try {
			// If this fails, dsModel stays null and startAutoConnections skips auto-connecting.
			dsModel = new DataSourceListModel(ConfigOptions.dbList);
		} catch (Exception e) {
			DMUtils.error(e);
		}

		// The locale is applied again after the second config load.
		IDEUtils.setOptionLocale();
	}

	/**
	 * 初始化UI
	 */
	private void initUI() throws Exception {
		// 设置窗口默认字体
		setFont(ConfigOptions.getFont());

		// 应用图标
		setIconImage(IDEUtils.getLogoImage());

		// 设置主窗口标题
		resetTitle();

		// 初始化组件
		instance = this;

		// instance was set just above, so getInstance returns this frame to everything built from
		// here on.
		tree = new DMTree();

		// An 8-pixel divider with one-touch arrows lets the user collapse or restore the tree
		// pane.
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerSize(8);
		splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setRightComponent(desktopPane);

		// 新建桌面
		desktopPane = new JDesktopPane();
		// 白色背景
		if (ConfigOptions.iLookAndFeel.byteValue() == 1) {
			// The desktop gets a white background only when the look-and-feel option is 1.
			desktopPane.setBackground(Color.WHITE);
		}
		// Internal frames repaint continuously while being dragged.
		desktopPane.setDragMode(JDesktopPane.LIVE_DRAG_MODE);
		desktopPane.revalidate();

		// 设置内容面板布局
		this.getContentPane().setLayout(new BorderLayout());

		// 初始化工具栏总控
		toolbarWindow = new ToolbarWindow() {
			private static final long serialVersionUID = 1L;

			public void closeSheet(ISheet sheet) {
				MINING.this.closeSheet(sheet);
			}

			public void dispSheet(ISheet sheet) throws Exception {
				MINING.this.showSheet(sheet);
			}
		};

		menuPanel = new JPanel(new GridLayout());
		// menuPanel has to exist before switchMenu, which swaps the toolbar inside it; state 0
		// installs the base menu and toolbar.
		switchMenu((byte) 0);
		this.getContentPane().add(menuPanel, BorderLayout.NORTH);

		JPanel panelCenter = new JPanel(new BorderLayout());

		// 设置树与桌面的最小尺寸
		tree.setMinimumSize(new Dimension(1, 1));
		// A 1x1 minimum lets the divider travel all the way to the edge, which the collapse to
		// position 0 in viewLeft needs.
		desktopPane.setMinimumSize(new Dimension(1, 1));

		// 将树放入滚动面板并置于分隔条左侧
		JScrollPane jSPTree = new JScrollPane(tree);
		jSPTree.setMinimumSize(new Dimension(1, 1));
		splitPane.setLeftComponent(jSPTree);
		splitPane.setRightComponent(desktopPane);

		// 添加分隔面板
		panelCenter.add(splitPane, BorderLayout.CENTER);
		// 将工具栏总控置于顶部
		panelCenter.add(toolbarWindow, BorderLayout.NORTH);

		tree.refresh();

		// 加入中央面板并按当前屏幕最大化显示
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		setSize(Toolkit.getDefaultToolkit().getScreenSize());
		setExtendedState(JFrame.MAXIMIZED_BOTH);

		// 设置分隔条默认位置
		if (ConfigOptions.iConsoleLocation != null
				&& ConfigOptions.iConsoleLocation.intValue() > -1) {
			// The stored console location is used as the divider position. A stored 300 opens the
			// tree 300 pixels wide. A stored 40 is at or below the 50-pixel threshold and counts
			// as collapsed, so one-touch expand goes to treePanelWidth, which is a quarter of the
			// screen width, 480 on a 1920-pixel screen. When the tree opens wide, the last
			// location is set to 0 instead.
			savedDividerLocation = ConfigOptions.iConsoleLocation
					.intValue();
			splitPane.setDividerLocation(savedDividerLocation);
			// 已折叠时，展开位置设为树面板初始化宽度
			if (savedDividerLocation <= collapseThreshold) {
				splitPane.setLastDividerLocation(treePanelWidth);
			} else {
				splitPane.setLastDividerLocation(0);
			}
		} else {
			// 将分隔条位置设为零，折叠树面板
			splitPane.setDividerLocation(0);
			// With no stored position the tree starts hidden, and a quarter-screen width is kept
			// ready for expanding.
			splitPane.setLastDividerLocation(treePanelWidth);
		}

		// 增加窗口激活与关闭监听
		addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				// 当主窗口激活时刷新活动菜单
				MINING.this.getActiveMenu().refreshLiveMenus();
			}

			// Closing goes through exit(), which asks each sheet to close. On a veto the close
			// operation becomes do-nothing, so the window stays open; on success exit() ends the
			// process.
			public void windowClosing(WindowEvent e) {
				if (!MINING.this.exit()) {
					MINING.this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				} else {
					MINING.this
							.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				}
			}
		});

		// 增加窗口大小改变的监听
		this.addComponentListener(new ResizeListener(this));

		// Whatever is already in tmp is deleted before any sheet opens.
		cleanTmpDir();

		// Created only for its constructor's effects; the instance is not kept.
		new DMFunctionLib();

		// Stops the Python server before starting one. The shutdown hook stops it again when the
		// JVM exits, and shutdown hooks also run on System.exit.
		PythonServerManager.stopPythonServer();

		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				PythonServerManager.stopPythonServer(false);
			}
		});
		
		try {
			// A failure to start is reported and logged but does not stop the IDE; the wait loop
			// below then runs until its deadline unless the server reports started.
			PythonServerManager.startPythonServer(IDEUtils.getAbsolutePath(ConfigOptions.sLogDirectory));
		} catch (Throwable t) {
			IDEUtils.showMessageDialog(null, DMUtils.getThrowableString(t));
			DMUtils.error(t);
		}
		
		// 等待Python服务启动，欢迎画面显示进度点
		int index = 0;
		// This loop blocks the constructing thread until the Python server reports started, at most
		// 60 seconds (a missing interpreter never opens the port, and the IDE then starts without
		// it). The splash text is therefore updated through invokeLater rather than set directly.
		long pythonDeadline = System.currentTimeMillis() + 60000L;
		while (!PythonServerManager.isPythonServerStarted() && System.currentTimeMillis() < pythonDeadline) {
			// Every 10 ticks of 100 ms the suffix changes, since index/10%3 cycles 0, 1, 2.
			// Indexes 0-9 give substring(2) ".", 10-19 give "..", and 20-29 give "...", after
			// which the cycle repeats.
			final String suf = "...".substring(2 - index++/10%3);
			// Each tick queues a splash update on the event thread; splash is the static dialog
			// that initConfig opened through runStartupChecks.
			SwingUtilities.invokeLater(new Thread() {
				public void run() {
					splash.setMessage(IdeMessage.get().getMessage(
							"mining.startingpython")
							+ suf);
				}
			});
			
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}
		}
		
		// Auto-connections start only after the wait for Python has finished.
		startAutoConnections();			
	}

	private static void runStartupChecks() throws Exception {
		// Order matters here. The splash has to exist before connectWebsite and setMessage use it,
		// and the serial check runs before the update and expiry checks. With forced updates on, a
		// false result from checkForUpdate while forceUpdate is still true exits the process.
		showSplash();
		checkSerialNumber();
		splash.connectWebsite();
		if (DMUtils.forceUpdate()) {
			splash.setMessage(IdeCommonMessage.get().getMessage(
					"updatemanager.checkupdate"));
			if (!checkForUpdate()) {
				if (DMUtils.forceUpdate()) System.exit(0);
			}
			splash.setMessage("");
		}
		
		checkNoticeExpiration();
	}

	/**
	 * 检查序列号
	 */
	private static void checkSerialNumber() throws Exception {
		try {
			// Any failure of the serial or expiry check lands in the catch. If prompting is off it
			// is ignored and startup continues.
			DMUtils.checkSerialNoIDE();
			checkExpirationSystem();
		} catch (Exception e) {
			if (!ConfigOptions.bSNPrompt) {
				return;
			}

			ImageIcon ii = IDEUtils.getLogoIcon();
			DialogSerialNo dsn = new DialogSerialNo(getInstance(),
					e.getMessage(), ii == null ? null : ii.getImage(),
					false, true) {

				private static final long serialVersionUID = 1L;

				@Override
				protected void updateSerialNo(String sn) throws Exception {
					// A newly entered serial is applied and the server-time expiry check is run
					// again; an exception here is passed back to the dialog.
					IDEUtils.updateSerialNo(sn);
					MINING.checkExpirationSystem();
				}
			};
			dsn.setVisible(true);
			ConfigOptions.bSNPrompt = dsn.isSNPrompt();
			// The dialog's answer is read right after setVisible. Option 0 saves the prompt
			// setting, -1 exits the application, and any other value lets startup continue.
			if (dsn.getOption() == 0) {
				try {
					ConfigOptions.save(false, false);
				} catch (Exception e1) {
					Logger.error(e1);
				}
			} else if (dsn.getOption() == -1) {
				exitApplication();
			}
		}
	}
	
	public static void checkExpirationSystem() throws Exception {
		// Checks only licences that have a positive expiry and are not of sale type, comparing
		// against time from a service rather than the local clock. The time is fetched once and
		// cached. If fetching fails, the check passes silently and the next call tries again. With
		// expiry T and a service time of T+1, the sn.exp exception is thrown.
		long expTime = DMUtils.getExpiration();
		if (expTime > 0 && !DMUtils.isSale()) {
			if (serviceTime == null) {
				try {
					serviceTime = ServiceUtil.getSystemTime();
				} catch (Exception e) {
					return;
				}
			}

			if (serviceTime != null) {
				if (serviceTime > expTime) {
					throw new Exception(IdeCommonMessage.get().getMessage("sn.exp"));
				}
			}
		}
	}

	/**
	 * 检查产品最新版本
	 */
	private static boolean checkForUpdate() {
		// Returns what UpdateManager reports; an exception is shown and counts as false.
		boolean isNewVersion = false;
		try {
			isNewVersion = UpdateManager.checkUpdate(true);
		} catch (Exception ex) {
			IDEUtils.showException(ex);
		}
		return isNewVersion;
	}

	private static void checkNoticeExpiration() {
		// Runs only while reminders are on. A null result means no dialog was shown and keeps the
		// setting; otherwise the user's choice in the dialog replaces it.
		if (ConfigOptions.bNoticeExpiration) {
			Boolean notice = noticeNearExpiration();
			if (notice != null && notice instanceof Boolean) {
				ConfigOptions.bNoticeExpiration = notice.booleanValue();
			}
		}
	}
	
	/**
	 * 提示是否就要过期
	 * @return 是否显示下次提醒
	 */
	public static Boolean noticeNearExpiration() {
		// Returns null whenever no dialog is shown: for sale licences, when there is no expiry,
		// when the expiry has passed, when 30 or more days are left, or when the message is
		// missing.
		if (DMUtils.isSale()) {
			return null;
		}

		long expTime = DMUtils.getExpiration();
		if (expTime <= 0) {
			return null;
		}

		long now = System.currentTimeMillis();
		long diff = expTime - now;
		if (diff < 0) {
			return null;
		}

		// Whole days left, rounded down, with 86,400,000 ms per day. For example, 36 hours gives
		// 1, and the message shows diffDay + 1 = 2, so the final day reads as 1.
		long diffDay = diff / (24 * 3600 * 1000);

		if (0 <= diffDay && diffDay < noticeDays) {
			String message = IdeMessage.get().getMessage("mining.noticenearexp",
					String.valueOf(diffDay + 1));
			if (message != null) {
				DialogNoticeExpiration dne = new DialogNoticeExpiration(
						getInstance(), message, IDEUtils.getLogoImage());
				dne.setVisible(true);
				return new Boolean(dne.noticeExpiration());
			}
		}

		return null;
	}

	/**
	 * 清除临时目录下的缓存文件
	 */
	private void cleanTmpDir() {
		// Deletes each entry in tmp and swallows any error, so cleanup never stops startup or
		// exit.
		try {
			File tmpDir = new File(IDEUtils.getAbsolutePath("tmp"));
			if (tmpDir != null && tmpDir.exists() && tmpDir.isDirectory()) {
				File[] files = tmpDir.listFiles();
				if (files == null || files.length == 0) return;
				for (File f : files) {
					DMUtils.deleteFile(f);
				}
			}
		} catch (Throwable t) {

		}
	}

	/**
	 * 重置所有模型与时间序列页面的图表数据
	 */
	public void resetGraphData() {
		// Only model and time-series sheets hold graph data; other kinds of sheet are skipped.
		ISheet[] sheets = getAllSheets();
		if (sheets == null || sheets.length == 0)
			return;
		for (ISheet sheet : sheets) {
			if (sheet instanceof SheetModel) {
				((SheetModel) sheet).resetGraphData();
			} else if (sheet instanceof SheetTimeSeries) {
				((SheetTimeSeries) sheet).resetGraphData();
			}
		}
	}

	/**
	 * 启动控制台
	 */
	public static void holdConsole() {
		// Creates the console once, and only when the hold-console option is on; later calls do
		// nothing.
		if (ConfigOptions.bHoldConsole && (console == null)) {
			console = new Console(consoleTextArea);
		}
	}

	/**
	 * 开启欢迎界面
	 */
	private static void showSplash() {
		try {
			// If the splash fails it is reported, and startup goes on with splash left null.
			splash = new DialogSplash();
			splash.setVisible(true);
		} catch (Throwable t) {
			IDEUtils.showMessageDialog(null, DMUtils.getThrowableString(t));
			DMUtils.error(t);
		}
	}

	/**
	 * 关闭欢迎界面
	 */
	private static void disposeSplash() {
		// Does nothing when no splash was created.
		if (splash != null) {
			splash.setVisible(false);
			splash.dispose();
		}
	}

	/**
	 * 桌面Sheet排列
	 * 
	 * @param mode
	 * @throws Exception
	 */
	public void arrangeSheet(short mode) throws Exception {
		// The mode values are the executeCmd ids 405 to 420.
		JInternalFrame[] frames = desktopPane.getAllFrames();
		if (frames.length == 0)
			return;

		// In cascade mode each non-iconified frame gets 450x280, moved 20 pixels down and right
		// each time, so the third one sits at (40, 40). Iconified frames do not advance the
		// offset.
		int x = 0, y = 0, w = 450, h = 280;
		switch (mode) {
		case 405: // Cascade
			for (int i = 0; i < frames.length; i++) {
				if (!frames[i].isIcon()) {
					frames[i].setMaximum(false);
					frames[i].setBounds(x, y, w, h);
					frames[i].setSelected(true);
					x += 20;
					y += 20;
				}
			}
			break;
		case 410: // Vertical Tile
			int deskWidth = desktopPane.getWidth();
			// The desktop width is split among all frames, iconified ones included. A 1200-pixel
			// desktop with 3 frames gives 400-pixel columns at x 0, 400 and 800, and an iconified
			// frame leaves its column empty.
			w = deskWidth / frames.length;
			h = desktopPane.getHeight();
			for (int i = 0; i < frames.length; i++) {
				x = i * w;
				if (!frames[i].isIcon()) {
					frames[i].setMaximum(false);
					frames[i].setBounds(x, y, w, h);
				}
			}
			break;
		case 415: // Horizontal Tile
			int deskHeight = desktopPane.getHeight();
			// Same split as the vertical tile but by height. A 900-pixel desktop with 3 frames
			// gives rows at y 0, 300 and 600.
			h = deskHeight / frames.length;
			w = desktopPane.getWidth();
			for (int i = 0; i < frames.length; i++) {
				y = i * h;
				if (!frames[i].isIcon()) {
					frames[i].setMaximum(false);
					frames[i].setBounds(x, y, w, h);
				}
			}
			break;
		case 420: // Single Screen
			// Single-screen mode maximizes only the selected frame.
			JInternalFrame f = desktopPane.getSelectedFrame();
			if (f != null) {
				f.setMaximum(true);
				f.setBounds(0, 0, desktopPane.getWidth(),
						desktopPane.getHeight());
			}

			break;
		}
		desktopPane.invalidate();
	}

	/**
	 * 获取新的mcf文件名
	 * 
	 * @return String mcf文件名
	 */
	public static String getNewMCFName() {
		// Skips numbers whose title is already taken by an open sheet (matched ignoring case),
		// then advances the counter past the number returned. With mcf1 open and the counter at 1,
		// it returns mcf2 and leaves the counter at 3.
		while (getInstance().getSheet(MCF_PREFIX + newMcfIndex) != null) {
			newMcfIndex++;
		}

		String newName = MCF_PREFIX + newMcfIndex;
		newMcfIndex++;
		return newName;
	}

	/**
	 * 打开文件
	 * 
	 * @param filePath 源文件路径
	 * @return ISheet 文件sheet
	 * @throws Exception
	 */
	public ISheet openSheetFile(String filePath) throws Exception {
		// A blank path returns null; the path is trimmed before the lookup and the extension
		// checks.
		if (!StringUtils.isValidString(filePath))
			return null;

		if (filePath != null)
			filePath = filePath.trim();

		// Open sheets are matched by title against the path. A file that is already open is
		// brought to the front instead of being reopened, and null is returned in that case too.
		ISheet sheet = (ISheet) getSheet(filePath);
		if (sheet != null) {
			if (!showSheet(sheet)) {
				return null;
			}

			toolbarWindow.refresh();
			return null;
		}

		if (filePath.toLowerCase().endsWith("mcf")) {
			// The modal load dialog fills pendingModelConfig; if it is still null afterwards, the
			// read failed and nothing opens.
			new ModelLoadDialog(this, true, IdeMessage.get().getMessage("mining.loadmodel"), filePath).setVisible(true);
			if (pendingModelConfig == null) return null;
			sheet = new SheetModel(filePath, pendingModelConfig);
		} else if (filePath.toLowerCase().endsWith("json")) {
			IDEUtils.showMessageDialog(getInstance(), IdeMessage.get().getMessage("mining.notjson"));
			return null;
		} else if (filePath.toLowerCase().endsWith("pcf")) {
			// Prediction configs are read here directly; a config that can't be read or fails the
			// check shows an error and returns null.
			PredictConfig pc = null;
			try {
				pc = DMUtils.readPredictConfig(filePath);
			} catch (Exception e) {
				IDEUtils.showException(e);
				return null;
			}
			if (!IDEUtils.checkPredictConfig(pc)) return null;
			// The progress window appears on its own thread while this thread builds the
			// SheetPredict. If building fails, the window is disposed of on the event thread
			// before the exception is rethrown.
			new Thread() {
				public void run() {
					try {
						processWindow = new ProcessWindow(MINING.getInstance(),  IdeMessage.get().getMessage("mining.modelfileopening"));
						IDEUtils.centerWindow(processWindow);
						processWindow.setVisible(true);
					} catch (Exception ex) {
						DMUtils.error(ex);
					}
				}
			}.start();
			try {
				sheet = new SheetPredict(filePath, pc);
			} catch (Exception e) {
				SwingUtilities.invokeLater(new Thread() {
					public void run() {
						if (processWindow != null) {
							try {
								processWindow.disposeWindow();
							} catch (Exception ex) {

							}
							processWindow = null;
						}
					}
				});
				throw e;
			}
		} else if (filePath.toLowerCase().endsWith("tcf")) {
			// Same handoff as for mcf, through TimeSeriesLoadDialog, with the result cast to
			// TimeSeriesConfig.
			new TimeSeriesLoadDialog(this, true, IdeMessage.get().getMessage("mining.loadmodel"), filePath).setVisible(true);
			if (pendingModelConfig == null) return null;
			sheet = new SheetTimeSeries(filePath, (TimeSeriesConfig)pendingModelConfig);
		} else if (filePath.toLowerCase().endsWith("csv")
				|| filePath.toLowerCase().endsWith("txt")
				|| filePath.toLowerCase().endsWith("mtx")) {
			// Raw data files are not opened directly. The load-data dialog is shown instead and
			// null is returned, and errors from the dialog are ignored.
			try {
				new DialogLoadData(IDEUtils.getFileTypes("mcf,txt,csv,xlsx,xls,mtx"), false)
						.setVisible(true);
			} catch (Exception x) {

			}
			return null;
		} else {
			IDEUtils.showMessageDialog(
					getInstance(),
					IdeMessage.get().getMessage("mining.unsupporttype",
							new File(filePath).getName()));
			return null;
		}

		// Cleared before openSheet, so the next mcf or tcf load starts from null.
		pendingModelConfig = null;
		
		try {
			return openSheet(filePath, sheet);
		} finally {
			// The finally block closes the pcf progress window whether openSheet succeeds or not;
			// it does nothing when no window is open.
			SwingUtilities.invokeLater(new Thread() {
				public void run() {
					if (processWindow != null) {
						try {
							processWindow.disposeWindow();
						} catch (Exception ex) {

						}
						processWindow = null;
					}
				}
			});			
		}
	}

	/**
	 * 打开功能界面
	 * 
	 * @param filePath 文件路径
	 * @param sheet    文件要打开的Sheet
	 * @return ISheet 文件sheet
	 */
	public ISheet openSheet(String filePath, final ISheet sheet) {
		try {
			// The recent-file list is updated with the path before the sheet is shown and with the
			// sheet's title afterwards.
			if (filePath != null) {
				getActiveMenu().refreshRecentFile(filePath);
			}

			// The sheet is sized to the desktop, added, selected and maximized. setSelected and
			// setMaximum can throw PropertyVetoException, which the catch below shows before
			// returning null.
			Dimension d = desktopPane.getSize();
			sheet.setBounds(0, 0, d.width, d.height);
			sheet.show();
			desktopPane.add(sheet);
			sheet.setSelected(true);
			sheet.setMaximum(true);
			desktopPane.setSelectedFrame(sheet);

			if (filePath != null) {
				getActiveMenu().refreshRecentFile(sheet.getTitle());
			}
			if (!toolbarWindow.isVisible() && ConfigOptions.bShowWinList) {
				toolbarWindow.setVisible(true);
			}

			// The toolbar refresh and the sheet repaint are queued on the event thread, so they
			// run after the frame has been added; their errors are ignored.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						toolbarWindow.refresh();
					} catch (Exception x) {

					}
				}
			});

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						sheet.revalidate();
						sheet.repaint();
					} catch (Exception x) {

					}
				}
			});

			return sheet;
		} catch (Throwable x) {
			IDEUtils.showException(x);
		}
		return null;
	}

	/**
	 * 获取新文件的名称
	 * 
	 * @param preName 新文件的表头
	 * @return String 新文件名称
	 */
	public String getNewSheetName(String preName) {
		// With sheets data and data1 open, a preName of data returns data2, while an unused
		// preName comes back unchanged. Matching here is case-sensitive, unlike in getSheet.
		String[] titles = getSheetTitles();
		List<String> names = new ArrayList<String>();
		if (titles != null) {
			for (int i = 0; i < titles.length; i++) {
				names.add(titles[i]);
			}
		}

		if (!names.contains(preName))
			return preName;

		int index = 1;
		while (true) {
			if (names.contains(preName + index)) {
				index++;
			} else {
				return preName + index;
			}
		}
	}

	/**
	 * 获取活动的文件Sheet
	 * 
	 * @return ISheet 活动Sheet
	 */
	public ISheet getActiveSheet() {
		JInternalFrame activeSheet = desktopPane.getSelectedFrame();
		if (activeSheet == null)
			return null;
		return (ISheet) activeSheet;
	}

	/**
	 * 将选定的sheet设置为当前活动sheet
	 * 
	 * @param sheet 选定的要设为活动的sheet
	 */
	public void setActiveSheet(ISheet sheet) {
		desktopPane.setSelectedFrame(sheet);
	}

	/**
	 * 获取打开的所有sheet
	 * 
	 * @return ISheet[] sheet数组
	 */
	public ISheet[] getAllSheets() {
		// Returns null rather than an empty array when no sheet is open; every desktop frame is
		// treated as an ISheet.
		JInternalFrame[] allSheets = desktopPane.getAllFrames();
		if (allSheets == null || allSheets.length == 0)
			return null;

		ISheet[] sheets = new ISheet[allSheets.length];
		for (int i = 0; i < allSheets.length; i++) {
			sheets[i] = (ISheet) allSheets[i];
		}
		return sheets;
	}

	/**
	 * 获取所有sheet的sheet名
	 * 
	 * @return String[] 所有sheet的sheet名集合
	 */
	public String[] getSheetTitles() {
		ISheet[] sheets = getAllSheets();
		if (sheets == null || sheets.length == 0)
			return null;

		int len = sheets.length;
		String[] titles = new String[len];
		for (int i = 0; i < len; i++) {
			titles[i] = sheets[i].getSheetTitle();
		}
		return titles;
	}

	/**
	 * 获取参数title的Sheet
	 * 
	 * @param title sheet名称
	 * @return JInternalFrame
	 */
	public JInternalFrame getSheet(String title) {
		// The title match ignores case, and the first match is returned.
		JInternalFrame frames[] = desktopPane.getAllFrames();
		for (int i = 0; i < frames.length; i++) {
			if (frames[i].getTitle().equalsIgnoreCase(title))
				return frames[i];
		}
		return null;
	}

	/**
	 * 显示指定名称的sheet
	 * 
	 * @param sheetTitle sheet名称
	 * @throws Exception
	 */
	public void showSheet(String sheetTitle) throws Exception {
		// An unknown title yields null, and the call then returns without doing anything.
		showSheet(getSheet(sheetTitle));
	}

	public boolean showSheet(final JInternalFrame s) throws Exception {
		return showSheet(s, true);
	}

	/**
	 * 显示指定Sheet
	 * 
	 * @param sheet
	 * @param showIcon
	 * @return
	 * @throws Exception
	 */
	public boolean showSheet(final JInternalFrame sheet, boolean showIcon)
			throws Exception {
		// A null sheet returns false. If the current sheet is maximized and not an icon, it is
		// restored through resumeSheet, the target is marked to be forced maximized, and the
		// target is maximized after being shown, so switching sheets keeps the maximized view.
		if (sheet == null)
			return false;

		boolean setMax = false;
		ISheet activeSheet = getActiveSheet();
		if (activeSheet != null && activeSheet.isMaximum()
				&& !activeSheet.isIcon()) {
			setMax = true;
			((ISheet) activeSheet).resumeSheet();
			if (!sheet.isMaximum()
					|| (sheet.isIcon() && sheet.isMaximum())) {
				((ISheet) sheet).setForceMax();
			}
		}

		sheet.toFront();
		sheet.show();
		sheet.setSelected(true);
		desktopPane.setSelectedFrame(sheet);

		// With showIcon false, as closeSheet passes, an iconified sheet stays an icon.
		if (showIcon) {
			if (sheet.isIcon()) {
				sheet.setIcon(false);
			}
		}

		if (setMax)
			sheet.setMaximum(true);
		
		return true;
	}

	/**
	 * 关闭需要关闭的sheet
	 * 
	 * @param sheet 需要关闭的sheet
	 */
	public boolean closeSheet(final ISheet sheet) {
		return closeSheet(sheet, true);
	}

	public boolean closeSheet(final ISheet sheet, boolean showSheet) {
		if (sheet == null)
			return false;

		// The sheet's own close can veto; everything then stays as it was and false is returned.
		if (!sheet.close()) {
			return false;
		}

		// 关闭当前Sheet
		String fileName = sheet.getFilePath();
		desktopPane.getDesktopManager().closeFrame(sheet);
		// 若打开的sheet关闭后，所有的sheet均被关闭，则将界面变为通用的菜单工具栏
		MenuFactory menu = getActiveMenu();
		if (menu != null)
			menu.refreshLiveMenus();
		JInternalFrame[] frames = desktopPane.getAllFrames();
		// Once the last sheet is gone, the base menu and toolbar come back and the window list
		// hides. Otherwise the first remaining frame is shown without being de-iconified.
		if (frames.length == 0) {
			switchMenu((byte) 0);
			toolbarWindow.setVisible(false);
		} else {
			if (showSheet) {
				try {
					if (frames.length > 0) {
						showSheet(frames[0], false);
					}
				} catch (Exception x) {

				}
				try {
					getInstance().getActiveMenu().refreshRecentFileOnClose(
							fileName, frames);
				} catch (Throwable t) {

				}
			}
		}

		toolbarWindow.refresh();
		return true;
	}

	/**
	 * 切换菜单
	 * 
	 * @param MMStatus 指定的菜单类型
	 */
	public void switchMenu(byte MMStatus) {
		// 0 is the base menu, 1 model, 2 predict and 3 time series. A bar is replaced only when
		// its type differs, so repeated calls keep the current instances. Any other value keeps
		// the current bars but still re-adds the toolbar.
		switch (MMStatus) {
		case 0:
			if (!(getJMenuBar() instanceof MenuBase)) {
				setJMenuBar(new MenuBase());
			}
			if (!(toolbar instanceof ToolbarBase)) {
				toolbar = new ToolbarBase();
			}
			break;
		case 1:
			if (!(getJMenuBar() instanceof MenuModel)) {
				setJMenuBar(new MenuModel());
			}
			if (!(toolbar instanceof ToolbarModel)) {
				toolbar = new ToolbarModel();
			}
			break;
		case 2:
			if (!(getJMenuBar() instanceof MenuPredict)) {
				setJMenuBar(new MenuPredict());
			}
			if (!(toolbar instanceof ToolbarPredict)) {
				toolbar = new ToolbarPredict();
			}
			break;
		case 3:
			if (!(getJMenuBar() instanceof MenuTimeSeries)) {
				setJMenuBar(new MenuTimeSeries());
			}
			if (!(toolbar instanceof ToolbarTimeSeries)) {
				toolbar = new ToolbarTimeSeries();
			}
			break;
		}

		// menuPanel holds only the toolbar, so the old one is removed before the current one is
		// added.
		if (menuPanel.getComponentCount() > 0) {
			menuPanel.remove(0);
		}
		menuPanel.add(toolbar);
		// Lays out the new bars, else the old ones stay on screen (as after closing a sheet).
		validate();
		repaint();
	}

	/**
	 * 关闭所有Sheet
	 * 
	 * @return boolean 是否已关闭全部sheet
	 */
	public boolean closeAll() {
		// Sheets close in desktop order. The first veto returns false and leaves the sheets
		// already closed shut.
		ISheet[] sheets = getAllSheets();
		try {
			if (sheets != null) {
				for (ISheet sheet : sheets) {
					if (!closeSheet(sheet)) {
						return false;
					}
				}
			}
		} catch (Exception x) {
			IDEUtils.showException(x);
			return false;
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					MenuFactory menu = getActiveMenu();
					if (menu != null) {
						menu.refreshLiveMenus();
					}
				} catch (Throwable t) {

				}
			}
		});
		return true;
	}

	/**
	 * 退出程序
	 * 
	 * @return boolean 是否退出
	 */
	public boolean exit() {
		if (closeAll()) {
			try {
				// Runs only after every sheet has closed. An error in any step skips the rest of
				// this block and is printed, and the process exits all the same.
				this.tree.saveExpandState(this.splitPane.getDividerLocation());
				PythonServerManager.stopPythonServer(false);
				saveConfig();
				ActionRecord.save();
				cleanTmpDir();
			} catch (Throwable x) {
				x.printStackTrace();
			}
			System.exit(0);
			return true;
		}
		return false;
	}

	/**
	 * 退出程序，停止服务
	 */
	private static void exitApplication() {
		// Used when startup fails; it stops the Python server without the saving that exit() does.
		PythonServerManager.stopPythonServer(false);
		System.exit(0);
	}

	/**
	 * 保存配置信息
	 */
	private void saveConfig() {
		try {
			ConfigOptions.save(true, false);
		} catch (Exception e) {
			DMUtils.error(e);
		}
	}

	/**
	 * 编辑数据源
	 */
	private void editDataSources() {
		try {
			// The data-source list is saved after the dialog closes, whatever was done in it.
			DialogDataSource dds = new DialogDataSource(dsModel);
			dds.setVisible(true);
			ConfigOptions.saveDBList();
		} catch (Exception ex) {
			IDEUtils.showException(ex);
		}
	}

	/**	
	 * 获取配置值
	 * 
	 * @param key
	 * @return
	 */
	public String getConfigValue(String key) {
		BufferedReader br = null;

		try {
			// Only the first line of bin/config.txt is read, parsed as a Segment and queried by
			// key; any failure yields null.
			String configFile = IDEUtils.getAbsolutePath("bin/config.txt");
			FileReader fr = new FileReader(configFile);

			br = new BufferedReader(fr);
			String segValue = br.readLine();
			Segment seg = new Segment(segValue);
			return seg.get(key);
		} catch (Exception x) {

		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}

		return null;
	}

	public void refreshOptions() {
		try {
			// Called after the options dialog; the recent main paths and the tree are rebuilt from
			// the new settings.
			MenuFactory menu = getActiveMenu();
			menu.refreshRecentMainPaths(ConfigOptions.sMainPath);

			tree.refresh();
		} catch (Throwable t) {
			IDEUtils.showException(t);
		}
	}

	/**
	 * 显示或隐藏树面板
	 */
	public void viewLeft() {
		int pos = splitPane.getDividerLocation();
		// A divider at 1, or beyond the 50-pixel threshold, collapses to 0 after its position is
		// saved; for example, 300 is saved and then collapsed. A divider at 0, or between 2 and
		// 50, is restored to the saved position, or to treePanelWidth when nothing has been saved
		// yet.
		if (pos > 0 && (1 >= pos || pos > collapseThreshold)) {
			savedDividerLocation = pos;
			splitPane.setDividerLocation(0);
		} else {
			savedDividerLocation = (savedDividerLocation == 0) ? treePanelWidth
					: savedDividerLocation;
			splitPane.setDividerLocation(savedDividerLocation);
		}
	}

	/**
	 * 主界面命令汇总
	 * 
	 * @param cmdId 命令ID
	 */
	public void executeCmd(short cmdId) {
		try {
			// Every id is recorded by ActionRecord before it is dispatched. Ids not handled here
			// go to the active sheet, or nowhere when no sheet is open. Exceptions are shown,
			// except the ones swallowed inside a case, as in case 5.
			ActionRecord.action(cmdId);

			switch (cmdId) {
			case 1:
				try {
					new DialogLoadData(IDEUtils.getFileTypes("mcf,txt,csv,xlsx,xls,mtx"),
							false).setVisible(true);
				} catch (Exception x) {
					IDEUtils.showException(x);
				}
				break;
			case 5:
				try {
					DialogLoadData dld = new DialogLoadData(
							IDEUtils.getFileTypes("pcf"), true);
					dld.setTitle(IdeMessage.get().getMessage("mining.predicttitle"));
					dld.setVisible(true);
				} catch (Exception e) {
				}
				break;
			case 11:
				try {
					new DialogLoadData(IDEUtils.getFileTypes("tcf,txt,csv,xlsx,xls,mtx"),
							false, true).setVisible(true);
				} catch (Exception x) {
					IDEUtils.showException(x);
				}
				break;
			case 40:
				closeSheet(getActiveSheet());
				break;
			case 45:
				closeAll();
				break;
			case 75:
				exit();
				break;
			case 301:
				DialogMtxGeneratorServer dmg = new DialogMtxGeneratorServer();
				dmg.setVisible(true);
				break;
			case 305:
				DialogClusterServer dcs = new DialogClusterServer();
				dcs.setVisible(true);
				break;
			case 311:
				// 311 starts the server and 315 stops it, through scripts in bin.
				runServerScript(true);
				break;
			case 315:
				runServerScript(false);
				break;
			case 325:
				new DialogOptions().setVisible(true);
				refreshOptions();
				break;
			case 330:
				editDataSources();
				break;
			case 335:
				new DialogConsole(consoleTextArea).setVisible(true);
				break;
			case 405:
			case 410:
			case 415:
			case 420:
				// The arrange ids double as arrangeSheet modes.
				arrangeSheet(cmdId);
				break;
			case 505:
				DialogAbout da = new DialogAbout();
				da.setVisible(true);
				break;
			case 507:
				ImageIcon ii = IDEUtils.getLogoIcon();
				DialogSerialNo dsn = new DialogSerialNo(getInstance(), null,
						ii == null ? null : ii.getImage(), true);
				dsn.setSerialNo(ConfigOptions.sSerialNo);
				dsn.setVisible(true);
				break;
			case 510:
				IDEUtils.openCourse();
				break;
			case 515:
				IDEUtils.openAPIDoc();
				break;
			default:

				ISheet activeSheet = getActiveSheet();
				if (activeSheet != null) {
					((ISheet) activeSheet).executeCmd(cmdId);
				}
				break;
			}
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	private static void runServerScript(final boolean isStart) {
		// Runs on its own thread so the UI does not wait for the script, and errors are only
		// logged. On Windows the .bat runs through cmd start /b, with no new window and with the
		// blank entry in start's title position. Elsewhere, sh -c runs the .sh from its own
		// folder.
		Thread t = new Thread() {
			public void run() {
				try {
					String fileName;
					if (isStart) {
						fileName = "bin/startServer";
					} else {
						fileName = "bin/stopServer";
					}
					String[] cmds;
					File dir = null;
					if (IDEUtils.isWindowsOS()) {
						String file = IDEUtils.getAbsolutePath(fileName + ".bat");
						cmds = new String[6];
						cmds[0] = "cmd";
						cmds[1] = "/c";
						cmds[2] = "start";
						cmds[3] = " ";
						cmds[4] = "/b";
						cmds[5] = file;
					} else {
						String file = IDEUtils.getAbsolutePath(fileName + ".sh");
						cmds = new String[3];
						cmds[0] = "sh";
						cmds[1] = "-c";
						cmds[2] = file;
						dir = (new File(file)).getParentFile();
					}
					DMUtils.execCmd(cmds, dir);
				} catch (Exception ex) {
					DMUtils.error(ex);
				}
			}
		};
		t.start();
	}

	/**
	 * 传回本窗口指针
	 * 
	 * @return MINING
	 */
	public static MINING getInstance() {
		return instance;
	}

	/**
	 * 改变字体
	 */
	public static void initGlobalFontSetting() {
		// Every UIManager default whose value is a Font is replaced by the configured font.
		ConfigOptions.initFont();
		Font font = ConfigOptions.getFont();
		Enumeration keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof Font) {
				UIManager.put(key, font);
			}
		}
	}

	/**
	 * 运行主程序
	 * 
	 * @param args 参数行
	 */
	public static void main(String[] args) {
		try {
			// Configuration, the splash and the licence checks run on the main thread, and any
			// failure is shown before the process exits; MiningStarter then builds the frame.
			initConfig();
		} catch (Throwable t) {
			IDEUtils.showMessageDialog(null, DMUtils.getThrowableString(t));
			DMUtils.error(t);
			exitApplication();
		}

		SwingUtilities.invokeLater(new MiningStarter());
	}
}
