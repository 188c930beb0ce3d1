package com.renrorex.datamine.ide;

import static com.renrorex.datamine.ide.IdeTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatafen.common.DBConfig;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.PanelMtxGenerator;
import com.renrorex.datamine.server.TestServerHome;
import com.renrorex.datamine.table.DMDataTableReader;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The matrix generator window as its README command opens it (without ending the process), on a
 * copy of the settings whose data directory is home/data.
 */
public class MtxGeneratorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final int ROWS = 25;
	private String oldHome;
	private List<DBConfig> oldDbList;
	private File data, csv;
	private MtxGenerator window;

	@Before
	public void setUp() throws Exception {
		oldHome = IDEUtils.getStartHome();
		oldDbList = ConfigOptions.dbList;
		// the server settings give the data directory; their ports are not used here
		File home = TestServerHome.create(tmp.getRoot(), "home", 0, 0);
		IDEUtils.setStartHome(home.getAbsolutePath());
		data = new File(home, "data");
		csv = tmp.newFile("sales.csv");
		try (PrintWriter w = new PrintWriter(csv, "UTF-8")) {
			w.println("id,name,amount");
			for (int i = 1; i <= ROWS; i++) {
				w.println(i + ",n" + i + "," + (i * 1.5));
			}
		}
		SwingUtilities.invokeAndWait(() -> window = new MtxGenerator());
		SwingUtilities.invokeLater(() -> window.setVisible(true));
		waitFor(() -> window.isShowing());
	}

	@After
	public void tearDown() throws Exception {
		closeDialogs();
		SwingUtilities.invokeAndWait(() -> window.dispose());
		IDEUtils.setStartHome(oldHome);
		ConfigOptions.dbList = oldDbList;
	}

	/**
	 * A csv added with the add button and made with OK: home/data/sales.mtx holds its header and
	 * rows, and the window closes.
	 */
	@Test(timeout = 60000)
	public void makesAnMtxWithTheRowsOfTheCsv() throws Exception {
		addCsv();
		click(find(window, PanelMtxGenerator.class, p -> true).jBOK);
		assertEquals(msg("panelmtxgenerator.finished", "sales.mtx", data.getAbsolutePath()), answerMessage());
		waitFor(() -> !window.isDisplayable());

		DMCTable t = new DMCTable();
		t.load(new File(data, "sales.mtx").getAbsolutePath());
		try {
			assertArrayEquals(new String[] { "id", "name", "amount" }, t.getColNames());
			assertEquals(ROWS, t.length());
			DMDataTableReader reader = new DMDataTableReader(t);
			for (int i = 1; i <= ROWS; i++) {
				Object[] row = reader.next();
				assertEquals(i, ((Number) row[0]).intValue());
				assertEquals("n" + i, row[1]);
				assertEquals(i * 1.5, ((Number) row[2]).doubleValue(), 0);
			}
		} finally {
			t.close();
		}
	}

	/**
	 * A data set that exists is replaced only when the user agrees: declined, the file stays as
	 * it was and the window stays open.
	 */
	@Test(timeout = 60000)
	public void anExistingMtxIsKeptWhenTheReplacementIsDeclined() throws Exception {
		File mtx = new File(data, "sales.mtx");
		Files.write(mtx.toPath(), "old".getBytes("UTF-8"));
		addCsv();
		click(find(window, PanelMtxGenerator.class, p -> true).jBOK);
		assertEquals(msg("panelmtxgenerator.queryreplace", "sales.mtx"), answerMessage(JOptionPane.NO_OPTION));
		Thread.sleep(500);
		assertEquals("old", new String(Files.readAllBytes(mtx.toPath()), "UTF-8"));
		assertEquals("", closeDialogs());
		assertTrue(window.isShowing());
	}

	/**
	 * Adds the csv with the add button's file dialog.
	 */
	private void addCsv() throws Exception {
		final AbstractButton add = find(window, AbstractButton.class, b -> msg("public.addrow").equals(b.getToolTipText()));
		assertNotNull(add);
		SwingUtilities.invokeLater(() -> add.doClick());
		JDialog d = chooseFile(csv);
		waitFor(() -> !d.isShowing());
	}

	private static void click(final AbstractButton b) {
		SwingUtilities.invokeLater(() -> b.doClick());
	}
}
