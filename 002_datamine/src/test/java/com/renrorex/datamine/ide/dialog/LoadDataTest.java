package com.renrorex.datamine.ide.dialog;

import static com.renrorex.datamine.ide.IdeTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.quatafen.common.DBConfig;
import com.quatafen.dm.Env;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.IdeTestSupport;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.PanelSQLEditor;
import com.renrorex.datamine.ide.control.base.DataSourceListModel;
import com.renrorex.datamine.ide.control.base.EmbeddedFileChooser;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.JListEx;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQCheckBox;
import com.renrorex.datamine.metadata.DMConsts;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File›New model, File›Time series and Tool›Data sources as a user drives them, in an IDE whose
 * Python stand-in listens on a free port, with an in-memory H2 database as its data source.
 */
public class LoadDataTest {
	private static final String DB_URL = "jdbc:h2:mem:t3load;DB_CLOSE_DELAY=-1";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static MINING frame;
	private static Connection db;
	private static DataSourceListModel oldDsModel;
	private static List<DBConfig> oldDbList;
	private static List<String> oldAutoConnected;

	@BeforeClass
	public static void startIde() throws Exception {
		oldDsModel = MINING.dsModel;
		oldDbList = ConfigOptions.dbList;
		oldAutoConnected = ConfigOptions.autoConnectedList;
		File home = home(tmp.getRoot(), "serverconfig.xml");
		ConfigOptions.sLastDirectory = home.getAbsolutePath();
		Env.setTempPath(new File(home, "tmp").getAbsolutePath());

		db = DriverManager.getConnection(DB_URL, "sa", "");
		Statement st = db.createStatement();
		st.execute("create table CUSTOMER(ID int, AGE int, CITY varchar(10), JOINED date)");
		for (int i = 1; i <= 40; i++) {
			st.execute("insert into CUSTOMER values(" + i + "," + (20 + i) + ",'" + (i % 2 == 0 ? "Oslo" : "Rome")
					+ "',date '2020-01-01' + " + i + ")");
		}
		// The data sources as MINING.main makes them from the config file.
		DBConfig h2 = new DBConfig();
		h2.setName("h2");
		h2.setDriver("org.h2.Driver");
		h2.setUrl(DB_URL);
		h2.setUser("sa");
		ConfigOptions.dbList = new ArrayList<DBConfig>(Arrays.asList(h2));
		MINING.dsModel = new DataSourceListModel(ConfigOptions.dbList);

		frame = IdeTestSupport.startIde();
		onEdt(() -> frame.setVisible(true));
	}

	@AfterClass
	public static void stopIde() throws Exception {
		IdeTestSupport.stopIde(frame);
		for (int i = 0; i < MINING.dsModel.getSize(); i++) {
			MINING.dsModel.getDataSource(i).close();
		}
		db.close();
		MINING.dsModel = oldDsModel;
		ConfigOptions.dbList = oldDbList;
		ConfigOptions.autoConnectedList = oldAutoConnected;
	}

	@After
	public void closeSheets() throws Exception {
		IdeTestSupport.closeSheets(frame);
	}

	/**
	 * A csv whose columns are given other types in DialogDSOpt than the data would get becomes an
	 * .mtx whose columns keep those types once the new modelling sheet is open.
	 */
	@Test
	public void csvBecomesMtxWithChosenTypes() throws Exception {
		File csv = new File(tmp.getRoot(), "sales.csv");
		try (PrintWriter w = new PrintWriter(csv, "UTF-8")) {
			w.println("id,amount,region,day,flag");
			for (int i = 1; i <= 60; i++) {
				w.println(i + "," + (i * 7 % 50) + ".5," + (i % 3 == 0 ? "north" : "south") + ",2021-03-" + (i % 28 + 1) + "," + i % 2);
			}
		}
		final DialogLoadData dld = openLoadData(1, "dialogloaddata.fromfile");
		onEdt(() -> find(dld, EmbeddedFileChooser.class, c -> true).setSelectedFile(csv));
		SwingUtilities.invokeLater(() -> dld.jBOK.doClick());

		final DialogDSOpt opt = awaitWindow(DialogDSOpt.class, d -> true);
		final JTableEx fields = find(opt, JTableEx.class, t -> msg("public.type").equals(t.getColumnName(2)));
		waitFor(() -> fields.getRowCount() == 5);
		// as the type column's editor sets them: id categorical, flag (0/1) numerical
		onEdt(() -> {
			fields.setValueAt(Byte.valueOf((byte) 3), 0, 2);
			fields.setValueAt(Byte.valueOf((byte) 11), 4, 2);
		});
		SwingUtilities.invokeLater(() -> opt.jBOK.doClick());
		takeTarget();

		DMCTable mtx = new DMCTable();
		mtx.load(new File(IDEUtils.getDataDir(), "sales.mtx").getAbsolutePath());
		try {
			assertEquals(60, mtx.length());
			assertEquals(3, mtx.getColumn("id").getType());
			assertEquals(11, mtx.getColumn("flag").getType());
			assertEquals(13, mtx.getColumn("day").getType());
		} finally {
			mtx.close();
		}
	}

	/**
	 * An .xls of 80 rows under its title row becomes an .mtx of all 80, the first data row first.
	 */
	@Test
	public void xlsKeepsEveryRow() throws Exception {
		DMCTable mtx = loadXls(true);
		try {
			assertEquals(80, mtx.length());
			assertEquals(1, ((Number) mtx.getCol("id").get(1)).intValue());
		} finally {
			mtx.close();
		}
	}

	/**
	 * Read without titles, the same .xls becomes an .mtx of its 81 rows, the title row first.
	 */
	@Test
	public void xlsWithoutTitlesHasOneRecordPerRow() throws Exception {
		DMCTable mtx = loadXls(false);
		try {
			assertEquals(81, mtx.length());
			assertEquals("id", mtx.getCol("_1").get(1));
		} finally {
			mtx.close();
		}
	}

	/**
	 * A query typed for the configured data source becomes an .mtx of the rows and columns it
	 * selects.
	 */
	@Test
	public void sqlOnDataSourceBecomesMtx() throws Exception {
		final DialogLoadData dld = openLoadData(1, "dialogloaddata.fromdb");
		final PanelSQLEditor editor = chooseDataSource(dld);
		onEdt(() -> {
			find(dld, JTextField.class, f -> f.getText().endsWith(".mtx")).setText("customer.mtx");
			find(editor, JTextPane.class, p -> true).setText("select ID, CITY from CUSTOMER where AGE > 50");
		});
		SwingUtilities.invokeLater(() -> dld.jBOK.doClick());
		takeTarget();

		DMCTable mtx = new DMCTable();
		mtx.load(new File(IDEUtils.getDataDir(), "customer.mtx").getAbsolutePath());
		try {
			assertArrayEquals(new String[] { "ID", "CITY" }, mtx.getColNames());
			assertEquals(10, mtx.length());
		} finally {
			mtx.close();
		}
	}

	/**
	 * For a time series the timeline list offers the automatic timeline and the columns of the
	 * table put into From.
	 */
	@Test
	public void timeSeriesQueryListsItsColumnsAsTimelines() throws Exception {
		final DialogLoadData dld = openLoadData(11, "dialogloaddata.fromdb");
		final PanelSQLEditor editor = chooseDataSource(dld);
		onEdt(() -> {
			find(editor, JListEx.class, l -> true).setSelectedValue("CUSTOMER", false);
			// the first arrow puts the chosen tables into From
			find(editor, RQButton.class, b -> true).doClick();
		});
		final JComboBoxEx timelines = find(dld, JComboBoxEx.class, c -> !SwingUtilities.isDescendingFrom(c, editor));
		final List<Object> items = new ArrayList<Object>();
		onEdt(() -> {
			for (int i = 0; i < timelines.getItemCount(); i++) {
				items.add(timelines.getItemAt(i));
			}
		});
		assertEquals(Arrays.asList(DMConsts.AUTO_TIMELINE, "ID", "AGE", "CITY", "JOINED"), items);
	}

	/**
	 * A JDBC data source made in Tool›Data sources is saved with the config and comes back from it
	 * as a data source that connects.
	 */
	@Test
	public void addedDataSourceIsSavedAndLoadedBack() throws Exception {
		SwingUtilities.invokeLater(() -> frame.executeCmd((short) 330));
		final DialogDataSource dds = awaitWindow(DialogDataSource.class, d -> true);
		SwingUtilities.invokeLater(() -> button(dds, "dialogdatasource.new").doClick());
		final DialogDataSourceType type = awaitWindow(DialogDataSourceType.class, d -> true);
		SwingUtilities.invokeLater(() -> type.jBOK.doClick());
		final DialogDataSourceJDBC jdbc = awaitWindow(DialogDataSourceJDBC.class, d -> true);
		final DBConfig typed = new DBConfig();
		typed.setName("added");
		typed.setDriver("org.h2.Driver");
		typed.setUrl("jdbc:h2:mem:t3added");
		typed.setUser("sa");
		onEdt(() -> jdbc.setConfig(typed));
		SwingUtilities.invokeLater(() -> jdbc.jBOK.doClick());
		waitFor(() -> !jdbc.isShowing());
		SwingUtilities.invokeLater(() -> button(dds, "button.close").doClick());
		waitFor(() -> !dds.isShowing());
		// the menu command saves the list once the dialog is closed
		onEdt(() -> {
		});

		ConfigOptions.dbList = null;
		ConfigOptions.load(false);
		DataSourceListModel loaded = new DataSourceListModel(ConfigOptions.dbList);
		assertEquals("jdbc:h2:mem:t3added", loaded.getDataSource("added").getDBInfo().getUrl());
		assertNotNull(loaded.getDataSource("h2"));
		assertNotNull(loaded.getDataSource("added").getDBSession().getSession());
		loaded.getDataSource("added").close();
	}

	/////////////////////////////// driving the IDE ///////////////////////////////

	/**
	 * Runs the File menu command and picks the source in the load dialog it shows.
	 */
	private static DialogLoadData openLoadData(final int cmdId, String sourceKey) throws Exception {
		SwingUtilities.invokeLater(() -> frame.executeCmd((short) cmdId));
		final DialogLoadData dld = awaitWindow(DialogLoadData.class, d -> true);
		onEdt(() -> find(dld, JRadioButton.class, b -> msg(sourceKey).equals(b.getText())).doClick());
		return dld;
	}

	/**
	 * Chooses the h2 data source in the dialog's SQL editor and waits until its tables are listed.
	 */
	private static PanelSQLEditor chooseDataSource(DialogLoadData dld) throws Exception {
		final PanelSQLEditor editor = find(dld, PanelSQLEditor.class, p -> true);
		onEdt(() -> find(editor, JComboBoxEx.class, c -> true).setSelectedItem("h2"));
		final JListEx tables = find(editor, JListEx.class, l -> true);
		waitFor(() -> tables.getModel().getSize() > 0);
		return editor;
	}

	/**
	 * Writes visits.xls (a title row over 80 rows of id and flag), makes a new model of it with
	 * the first row taken as titles or not, and gives the .mtx made of it.
	 */
	private static DMCTable loadXls(final boolean titles) throws Exception {
		File xls = new File(tmp.getRoot(), "visits.xls");
		try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
			Sheet sheet = wb.createSheet();
			sheet.createRow(0).createCell(0).setCellValue("id");
			sheet.getRow(0).createCell(1).setCellValue("flag");
			for (int i = 1; i <= 80; i++) {
				sheet.createRow(i).createCell(0).setCellValue(i);
				sheet.getRow(i).createCell(1).setCellValue(i % 2);
			}
			wb.write(out);
		}
		final DialogLoadData dld = openLoadData(1, "dialogloaddata.fromfile");
		onEdt(() -> find(dld, EmbeddedFileChooser.class, c -> true).setSelectedFile(xls));
		SwingUtilities.invokeLater(() -> dld.jBOK.doClick());
		final DialogDSOpt opt = awaitWindow(DialogDSOpt.class, d -> true);
		final JTableEx fields = find(opt, JTableEx.class, t -> msg("public.type").equals(t.getColumnName(2)));
		waitFor(() -> fields.getRowCount() == 2);
		if (!titles) {
			onEdt(() -> find(opt, RQCheckBox.class, b -> msg("panelimporttxt.hastitle").equals(b.getText())).doClick());
			waitFor(() -> "_1".equals(fields.getValueAt(0, 1)));
		}
		SwingUtilities.invokeLater(() -> opt.jBOK.doClick());
		takeTarget();

		DMCTable mtx = new DMCTable();
		mtx.load(new File(IDEUtils.getDataDir(), "visits.mtx").getAbsolutePath());
		return mtx;
	}

	/**
	 * Takes the proposed target in the dialog the new modelling sheet opens.
	 */
	private static void takeTarget() throws Exception {
		final RQDialog target = awaitWindow(RQDialog.class, d -> msg("panelmodel.targettitle").equals(d.getTitle()));
		SwingUtilities.invokeLater(() -> target.jBOK.doClick());
		waitFor(() -> !target.isShowing());
	}

	private static AbstractButton button(Container c, String key) {
		return find(c, AbstractButton.class, b -> msg(key).equals(b.getText()));
	}
}
