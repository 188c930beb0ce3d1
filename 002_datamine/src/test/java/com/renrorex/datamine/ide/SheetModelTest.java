/*
 * Drives model sheets through menu commands in one shared IDE started on a temporary home, and
 * checks the effects: target choice, variable selection, saving and reopening .mcf files,
 * dictionary export and import, added variables, server data and the multi-target licence check.
 * menu queues a command on the event thread and returns a latch. The test thread then answers each
 * dialog the command opens, with awaitWindow, click, chooseFile or answerMessage. await then waits
 * for the latch and flushes the event queue before the state is read. Table reads and edits go
 * through onEdt. After each test closeSheets leaves no sheet open for the next one.
 */
package com.renrorex.datamine.ide;

import static com.renrorex.datamine.ide.IdeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatafen.dm.Env;
import com.quatafen.dm.Table;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.DSConfigTxt;
import com.renrorex.datamine.ide.control.PanelModel;
import com.renrorex.datamine.ide.control.PanelServer;
import com.renrorex.datamine.ide.control.TableDMField;
import com.renrorex.datamine.ide.dialog.DialogLoadData;
import com.renrorex.datamine.ide.dialog.DialogMessage;
import com.renrorex.datamine.ide.dialog.DialogModeling;
import com.renrorex.datamine.ide.dialog.DialogVarSelect;
import com.renrorex.datamine.ide.dialog.DialogVarSelectParam;
import com.renrorex.datamine.ide.dialog.RQDialog;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.ModelPerformance;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.DMService;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.TestServerHome;
import com.renrorex.datamine.server.config.LogInfo;
import com.renrorex.datamine.server.impl.PredictImpl;

import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.DefaultButtonModel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The modelling sheet as the menu drives it, in an IDE whose Python stand-in listens on a free
 * port. Menu commands run on the event thread; the dialogs they open are answered from the test
 * thread the way a user answers them.
 */
public class SheetModelTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static MINING frame;

	/**
	 * Discards every message, so prediction and compute steps run without output.
	 */
	private static final MessageHandler MH = new MessageHandler() {
		public void output(String message) {
		}
	};

	@BeforeClass
	public static void startIde() throws Exception {
		// Passes the names of the files in the working directory's home/config to the home copy.
		File home = home(tmp.getRoot(), new File("home/config").list());
		// Points the last directory and the temp path into the copied home, so file dialogs start
		// there and temp files stay under the temporary folder.
		ConfigOptions.sLastDirectory = home.getAbsolutePath();
		Env.setTempPath(new File(home, "tmp").getAbsolutePath());
		frame = IdeTestSupport.startIde();
		// Shown so that sheets and dialogs count as showing for the find and waitFor helpers.
		onEdt(() -> frame.setVisible(true));
	}

	@AfterClass
	public static void stopIde() throws Exception {
		IdeTestSupport.stopIde(frame);
	}

	@After
	public void closeSheets() throws Exception {
		// Leaves no sheet open, so each test's newModel sheet is the active one.
		IdeTestSupport.closeSheets(frame);
	}

	/////////////////////////////// data ///////////////////////////////

	/**
	 * 300 customers: id, the 0/1 target churn (young customers and the basic plan churn more),
	 * age, income, city and plan. plan, the last column, is the default target.
	 */
	private static File writeCsv(String name) throws Exception {
		File csv = new File(tmp.getRoot(), name + ".csv");
		// The fixed seed gives the same 300 rows on every call, whatever the file name. Data made
		// from another name therefore matches the model's source row for row.
		Random r = new Random(7);
		String[] cities = { "north", "south", "east", "west" };
		String[] plans = { "basic", "plus", "pro" };
		try (PrintWriter w = new PrintWriter(csv, "UTF-8")) {
			w.println("id,churn,age,income,city,plan");
			for (int i = 1; i <= 300; i++) {
				int age = 18 + r.nextInt(50);
				String plan = plans[r.nextInt(3)];
				// Churn probability: age 25 with basic gives 0.7 + 0.2 = 0.9; age 45 with plus
				// gives 0.2.
				double p = (age < 30 ? 0.7 : 0.2) + ("basic".equals(plan) ? 0.2 : 0);
				// Income always ends in ".5", so the column holds decimals.
				w.println(i + "," + (r.nextDouble() < p ? 1 : 0) + "," + age + "," + (1000 + r.nextInt(8000)) + ".5,"
						+ cities[r.nextInt(4)] + "," + plan);
			}
		}
		return csv;
	}

	/**
	 * A model sheet on a csv file as File>New model makes it (DialogLoadData.dataFile2Model),
	 * with the proposed target taken in the dialog the new sheet opens.
	 */
	private static SheetModel newModel(final String name) throws Exception {
		File csv = writeCsv(name);
		final DSConfigTxt dsc = csvConfig(csv);
		final ModelConfig mc = new ModelConfig();
		// The source table is name.mtx in the IDE data directory, read through the csv's cursor;
		// the sheet later works on that file.
		mc.setSrcData(new DMCTable(new File(IDEUtils.getDataDir(), name + ".mtx").getAbsolutePath(), dsc.calcCursor()));
		mc.setSrcFilePath(name + ".mtx");
		ModelMetaData mmd = mc.getModelMetaData();
		mmd.setDSConfig(dsc);
		mmd.setModelFile(name + ".pcf");
		mmd.setMissingFormat(ConfigOptions.sMissingFormat);
		// Whether intelligent imputing is on depends on the csv's size in bytes.
		mmd.setIntelligenceImpute(DMUtils.canImpute(csv.length(), false));
		// A one-element array lets the event-thread lambda hand the sheet back.
		final SheetModel[] sheet = new SheetModel[1];
		onEdt(() -> {
			sheet[0] = new SheetModel(name, mc, dsc);
			frame.openSheet(null, sheet[0]);
		});
		// Opening the sheet shows the target dialog; OK accepts the proposed target, which is plan
		// (see the first job test).
		RQDialog target = awaitWindow(RQDialog.class, d -> msg("panelmodel.targettitle").equals(d.getTitle()));
		click(target, msg("button.ok"));
		waitFor(() -> !target.isShowing());
		return sheet[0];
	}

	/////////////////////////////// driving the IDE ///////////////////////////////

	/**
	 * Runs the command on the event thread as the menu does; the latch opens when it returns.
	 */
	private static CountDownLatch menu(final int cmdId) {
		// The latch counts down in finally, so await returns even when the command throws.
		final CountDownLatch done = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			try {
				frame.executeCmd((short) cmdId);
			} finally {
				done.countDown();
			}
		});
		return done;
	}

	private static void await(CountDownLatch done) throws Exception {
		// On timeout, the message lists whatever dialogs are still open, since one of them is what
		// the command waits on.
		if (!done.await(WAIT, TimeUnit.MILLISECONDS)) {
			fail("the command still waits on: " + closeDialogs());
		}
		// An empty task on the event thread waits until everything the command queued has run.
		onEdt(() -> {
		});
	}

	private static void click(Window w, String text) throws Exception {
		// Only showing buttons match, so a hidden button with the same text on another card is not
		// clicked.
		final AbstractButton b = find(w, AbstractButton.class, x -> text.equals(x.getText()) && x.isShowing());
		assertNotNull(text, b);
		onEdt(() -> b.doClick());
	}

	/**
	 * Waits for the modeling dialog's run to end, checks that the model was built and closes the
	 * dialog with Finish.
	 */
	private static void finishModeling(CountDownLatch done) throws Exception {
		// Only the first showing modeling dialog is used.
		DialogModeling dm = awaitWindow(DialogModeling.class, d -> true);
		// The log button shows when the run has ended; the close button then reads Finish when
		// the model was built.
		waitFor(() -> find(dm, AbstractButton.class, b -> msg("dialogmodeling.showlog").equals(b.getText()) && b.isVisible()) != null);
		AbstractButton finish = null;
		// Polls up to 100 times at 50 ms, about 5 s, for Finish; if it never appears the dialog's
		// log text becomes the failure message.
		for (int i = 0; i < 100 && finish == null; i++) {
			Thread.sleep(50);
			finish = find(dm, AbstractButton.class, b -> msg("public.finish").equals(b.getText()));
		}
		assertNotNull(find(dm, JTextArea.class, a -> true).getText(), finish);
		click(dm, msg("public.finish"));
		// Finish closes the modal dialog, which lets the command return and open the latch.
		await(done);
	}

	private static TableDMField table(SheetModel sheet) {
		// Assumes the sheet holds exactly one field table; the first found is used.
		return find(sheet.getContentPane(), TableDMField.class, t -> true);
	}

	private static DMField field(SheetModel sheet, String name) throws Exception {
		final DMField[] f = new DMField[1];
		// Reads the table on the event thread, where Swing components are meant to be used.
		onEdt(() -> {
			TableDMField t = table(sheet);
			f[0] = t.getDMField(t.getRowByName(name));
		});
		return f[0];
	}

	private static void selectRow(SheetModel sheet, String name) throws Exception {
		onEdt(() -> {
			TableDMField t = table(sheet);
			t.selectRow(t.getRowByName(name));
		});
	}

	/////////////////////////////// jobs ///////////////////////////////

	@Test
	public void targetSetAndModelBuiltWritesPcfWithPerformance() throws Exception {
		// A fresh model proposes plan, the last column, as its target.
		SheetModel sheet = newModel("churn");
		assertTrue(field(sheet, "plan").isTarget());
		selectRow(sheet, "churn");
		// With churn selected, the command moves the target to churn and plan stops being one.
		await(menu(105));
		assertTrue(field(sheet, "churn").isTarget());
		assertFalse(field(sheet, "plan").isTarget());

		CountDownLatch done = menu(205);
		finishModeling(done);

		// The model file name comes from setModelFile in newModel.
		File pcf = new File(IDEUtils.getDataFilePath("churn.pcf"));
		assertTrue(pcf.exists());
		PredictConfig pc = DMUtils.readPredictConfig(pcf.getAbsolutePath());
		try {
			assertEquals("churn", pc.getModelMetaData().getTargetFields().get(0).getVarName());
			assertTrue(pc.isPTableExists());
			ModelPerformance[] mps = pc.getModelMetaData().getModelPerformance();
			// One target gives one performance entry.
			assertEquals(1, mps.length);
			// Young customers churn more: the model does better than chance.
			assertTrue(mps[0].getAUC() > 0.6);
		} finally {
			// Removes the model's files even when an assertion fails, so later tests start without
			// them.
			pc.deleteModelDir();
		}
		// The importance of the built model reaches the variable table.
		assertTrue(field(sheet, "age").getImp() > 0);
	}

	@Test
	public void variableSelectionChecksTheChosenFields() throws Exception {
		SheetModel sheet = newModel("select");
		// This command opens a parameter dialog first, then the selection dialog.
		CountDownLatch done = menu(210);
		click(awaitWindow(DialogVarSelectParam.class, d -> true), msg("button.ok"));
		DialogVarSelect dvs = awaitWindow(DialogVarSelect.class, d -> true);
		// The bar stays indeterminate while selection runs; getFieldNames is read only after it
		// stops.
		waitFor(() -> !find(dvs, JProgressBar.class, p -> true).isIndeterminate());
		List<String> names = dvs.getFieldNames();
		assertNotNull(names);
		assertFalse(names.isEmpty());
		click(dvs, msg("button.ok"));
		await(done);

		final List<DMField> fields = new ArrayList<DMField>();
		onEdt(() -> fields.addAll(table(sheet).getFieldList()));
		for (int i = 0; i < fields.size(); i++) {
			DMField f = fields.get(i);
			// Each field is a source exactly when selection chose it or it is a target.
			assertEquals(f.getVarName(), names.contains(f.getVarName()) || f.isTarget(), f.isSource());
			// The chosen fields head the table in the order selection returned them.
			if (i < names.size()) {
				assertEquals(names.get(i), f.getVarName());
			}
		}
	}

	@Test
	public void savedMcfReopensWithTargetAndFields() throws Exception {
		SheetModel sheet = newModel("loan");
		selectRow(sheet, "churn");
		await(menu(105));
		onEdt(() -> {
			TableDMField t = table(sheet);
			// A user's edits: income left out, age typed as a number.
			t.setValueAt(Boolean.FALSE, t.getRowByName("income"), TableDMField.COL_SELECT);
			// Type 11 differs from the type a fresh model gives age (12, as the dictionary test
			// shows), so the reopen check covers an edited type.
			t.setValueAt(Byte.valueOf((byte) 11), t.getRowByName("age"), TableDMField.COL_TYPE);
		});
		final List<DMField> before = new ArrayList<DMField>();
		onEdt(() -> before.addAll(table(sheet).getFieldList()));

		File mcf = new File(tmp.getRoot(), "loan.mcf");
		// The sheet has no file yet, so the command asks for a name; chooseFile answers that
		// dialog.
		CountDownLatch done = menu(20);
		// A new sheet is saved as a file the user names.
		chooseFile(mcf);
		await(done);
		// the saved file heads File>Recent files at once
		JMenuItem recent = frame.getActiveMenu().fileItem[0];
		assertEquals(mcf.getAbsolutePath(), recent.getText());
		assertNotNull(recent.getParent());
		// The column types are kept in the data file too.
		assertEquals(11, DMUtils.readModelConfig(mcf.getAbsolutePath()).getSrcData().getColumn("age").getType());

		final ISheet[] reopened = new ISheet[1];
		onEdt(() -> {
			// Closing and reopening run in one event-thread task, so nothing else runs between
			// them.
			frame.closeSheet(sheet);
			try {
				reopened[0] = frame.openSheetFile(mcf.getAbsolutePath());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(reopened[0] instanceof SheetModel);
		final List<DMField> after = new ArrayList<DMField>();
		onEdt(() -> after.addAll(table((SheetModel) reopened[0]).getFieldList()));
		assertEquals(before.size(), after.size());
		for (int i = 0; i < before.size(); i++) {
			DMField b = before.get(i), a = after.get(i);
			assertEquals(b.getVarName(), a.getVarName());
			// Each field must keep its name, type, source and target flags, matched by position.
			assertEquals(b.getVarName(), b.getDataType(), a.getDataType());
			assertEquals(b.getVarName(), b.isSource(), a.isSource());
			assertEquals(b.getVarName(), b.isTarget(), a.isTarget());
		}
		assertTrue(field((SheetModel) reopened[0], "churn").isTarget());
		assertFalse(field((SheetModel) reopened[0], "income").isSource());
	}

	@Test
	public void dictionaryExportedFromOneModelImportsIntoAnother() throws Exception {
		SheetModel sheet = newModel("dictsrc");
		onEdt(() -> {
			TableDMField t = table(sheet);
			t.setValueAt(Boolean.FALSE, t.getRowByName("city"), TableDMField.COL_SELECT);
			// Two edits that the other model does not have: city left out and age typed 11.
			t.setValueAt(Byte.valueOf((byte) 11), t.getRowByName("age"), TableDMField.COL_TYPE);
		});
		File dict = new File(tmp.getRoot(), "fields.csv");
		CountDownLatch done = menu(53);
		// The export command asks for a file, then confirms with a message answered here.
		chooseFile(dict);
		assertEquals(msg("sheetmodel.exportdictsucc"), answerMessage());
		await(done);
		assertTrue(dict.exists());

		SheetModel other = newModel("dictdst");
		// The second model starts with the defaults, type 12 and city selected, so the import
		// visibly changes them.
		assertEquals(12, field(other, "age").getDataType());
		assertTrue(field(other, "city").isSource());
		done = menu(52);
		chooseFile(dict);
		// The variables that changed are listed.
		DialogMessage changes = awaitWindow(DialogMessage.class, d -> true);
		click(changes, msg("button.ok"));
		await(done);
		assertEquals(11, field(other, "age").getDataType());
		assertFalse(field(other, "city").isSource());
	}

	private static void addVariable(String name, String exp) throws Exception {
		CountDownLatch done = menu(110);
		// The add-variable dialog is found by its title.
		RQDialog d = awaitWindow(RQDialog.class, w -> msg("menu.edit.addrow").equals(w.getTitle()));
		onEdt(() -> {
			// Order matters: the first empty field gets the name; once it is filled, the next
			// empty field is the expression's.
			find(d, JTextField.class, t -> t.getText().isEmpty()).setText(name);
			find(d, JTextField.class, t -> t.getText().isEmpty()).setText(exp);
		});
		click(d, msg("button.ok"));
		await(done);
	}

	private static int rowOf(SheetModel sheet, String name) throws Exception {
		final int[] row = new int[1];
		// getRowByName gives -1 for a name that is not in the table.
		onEdt(() -> row[0] = table(sheet).getRowByName(name));
		return row[0];
	}

	@Test
	public void onlyAddedVariablesThatNoOtherUsesAreRemoved() throws Exception {
		SheetModel sheet = newModel("derive");
		// age4 is built from age2, which is built from age, so age2 is in use.
		addVariable("age2", "age*2");
		addVariable("age4", "age2*2");
		assertTrue(field(sheet, "age4").isComputeCol());

		selectRow(sheet, "age");
		CountDownLatch done = menu(115);
		// Deleting a source variable is refused with a message.
		assertEquals(msg("panelmodel.delsrcvar"), answerMessage());
		await(done);
		selectRow(sheet, "age2");
		done = menu(115);
		// A variable another one uses is refused, naming the user.
		assertEquals(IdeMessage.get().getMessage("panelmodel.varused", "age2", "age4"), answerMessage());
		await(done);
		selectRow(sheet, "age4");
		done = menu(115);
		// A variable nothing uses asks for confirmation; answerMessage accepts it and the row
		// goes.
		assertEquals(IdeMessage.get().getMessage("panelmodel.querydelvar", "age4"), answerMessage());
		await(done);
		assertEquals(-1, rowOf(sheet, "age4"));
		assertTrue(rowOf(sheet, "age2") >= 0);
		assertTrue(rowOf(sheet, "age") >= 0);
	}

	/**
	 * A plain added variable and one whose {env} part reads the whole column through ym_t_ym take
	 * part in the build, are derived again when the saved .mcf is reopened and built after its
	 * data file was made anew from its source, and in the data a prediction reads, as a file and
	 * as a table. A deleted one is no column of the saved data file.
	 */
	@Test
	public void addedVariablesAreBuiltReopenedAndPredicted() throws Exception {
		SheetModel sheet = newModel("added");
		selectRow(sheet, "churn");
		await(menu(105));
		addVariable("age2", "age*2");
		// The part in braces computes v, the skew of the whole age column, and the variable is age
		// minus v.
		addVariable("agec", "{v=ym_t_ym.skew(age)}age-v");
		finishModeling(menu(205));
		File mcf = new File(tmp.getRoot(), "added.mcf");
		CountDownLatch done = menu(20);
		chooseFile(mcf);
		await(done);
		// the rows View>Preview data shows
		ModelConfig saved = DMUtils.readModelConfig(mcf.getAbsolutePath());
		// Computing agec succeeds for all 300 rows of the saved source.
		assertEquals(300, DMService.fetchData(saved.getModelMetaData(), saved.getSrcData(), 0, 300, new String[] { "agec" }, null).length());
		// Closes the table handle read from the file.
		saved.getSrcData().close();
		onEdt(() -> frame.closeSheet(sheet));
		// the source loaded again writes home/data/added.mtx anew, without the added columns
		newModel("added");
		// Closes that new sheet too, so the reopened file is the only one open.
		IdeTestSupport.closeSheets(frame);
		final SheetModel[] reopened = new SheetModel[1];
		onEdt(() -> {
			try {
				reopened[0] = (SheetModel) frame.openSheetFile(mcf.getAbsolutePath());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		finishModeling(menu(205));

		PredictConfig pc = DMUtils.readPredictConfig(IDEUtils.getDataFilePath("added.pcf"));
		try {
			assertTrue(pc.getModelMetaData().getModelFieldNames().containsAll(Arrays.asList("age2", "agec")));
			// The prediction data comes from a csv with the same seed, so its rows equal the
			// model's source.
			DMCTable data = new DMCTable(pc.createTempDataFile().getAbsolutePath(), csvConfig(writeCsv("addednew")).calcCursor());
			// what DialogLoadData does with the data of a prediction, then DialogPredict
			DMService.prepareComputeCol(pc.getModelMetaData(), data, MH);
			assertTrue(PredictImpl.predict(pc, data, MH, new LogInfo(), IDEUtils.getTmpDir().getAbsolutePath()));
			// One P_churn score per input row.
			assertEquals(300, DMUtils.getFixCol(data, "P_churn").length());
			// The table route gets only age and derives agec itself. At row 7 it must match the
			// column computed for the file route.
			Table t = DMUtils.repretreatPredictData(DMUtils.getTableFromDMCTable(data, 300, new String[] { "age" }), pc, MH);
			assertEquals(data.getCol("agec").get(7), t.getRecord(7).getFieldValue("agec"));
		} finally {
			pc.deleteModelDir();
		}

		selectRow(reopened[0], "agec");
		// Deletes agec, which nothing uses; its confirmation is accepted.
		done = menu(115);
		answerMessage();
		await(done);
		// The sheet now has a file, so saving asks no name.
		await(menu(20));
		DMCTable mtx = new DMCTable();
		mtx.load(new File(IDEUtils.getDataDir(), "added.mtx").getAbsolutePath());
		try {
			// The deleted variable's column is no longer in the saved data file, while age2 stays.
			assertNull(mtx.getColumn("agec"));
			assertNotNull(mtx.getColumn("age2"));
		} finally {
			mtx.close();
		}
	}

	/**
	 * Behind the server flag: a sheet on a server's data file, opened as the load dialog's server
	 * card opens it (DialogLoadData.openServerData), builds its model into the .pcf named after the
	 * data file.
	 */
	@Test
	public void serverDataSheetWritesItsPcf() throws Exception {
		// Two free ports, for the data server and its Python server.
		int port = TestServerHome.freePort(), pythonPort = TestServerHome.freePort();
		File home = TestServerHome.create(tmp.getRoot(), "server", port, pythonPort);
		// Writes the data file into the server's data directory before the server starts.
		DMService.createMtx(new File(home, "data/remote.mtx").getAbsolutePath(), csvConfig(writeCsv("remote")).calcCursor(), null);
		Process server = TestServerHome.start(home, port, pythonPort);
		try {
			// The IDE is pointed at this server only; finally resets it to null.
			IDEClient.setServers(Collections.singletonList("http://127.0.0.1:" + port + "/"));
			CountDownLatch done = menu(1);
			DialogLoadData dld = awaitWindow(DialogLoadData.class, d -> true);
			JRadioButton fileRadio = radio(dld, "fileRadio"), serverRadio = radio(dld, "serverRadio");
			onEdt(() -> {
				((DefaultButtonModel) fileRadio.getModel()).getGroup().clearSelection();
				serverRadio.doClick();
			});
			JList<?> files = find(find(dld, PanelServer.class, p -> true), JList.class, l -> true);
			// The file list fills once the server has answered.
			waitFor(() -> files.getModel().getSize() > 0);
			onEdt(() -> files.setSelectedValue("remote.mtx", false));
			AbstractButton ok = find(dld, AbstractButton.class, b -> msg("button.ok").equals(b.getText()));
			// Queued, not run and waited on: OK opens the modal target dialog, which the test
			// thread answers next.
			SwingUtilities.invokeLater(() -> ok.doClick());
			RQDialog target = awaitWindow(RQDialog.class, d -> msg("panelmodel.targettitle").equals(d.getTitle()));
			click(target, msg("button.ok"));
			await(done);
			finishModeling(menu(205));
			// The model file is named after the server data file.
			assertTrue(new File(IDEUtils.getDataFilePath("remote.pcf")).exists());
		} finally {
			IDEClient.setServers(null);
			TestServerHome.stop(home, server);
		}
	}

	private static JRadioButton radio(DialogLoadData dld, String name) throws Exception {
		// Reads the private radio button field of the given name on the dialog.
		Field f = DialogLoadData.class.getDeclaredField(name);
		f.setAccessible(true);
		return (JRadioButton) f.get(dld);
	}

	/////////////////////////////// licence ///////////////////////////////

	/**
	 * A saved model whose metadata has the targets churn and plan, as an edition that allows
	 * several targets saves it.
	 */
	private static File multiTargetModel(String name) throws Exception {
		SheetModel sheet = newModel(name);
		File mcf = new File(tmp.getRoot(), name + ".mcf");
		// Saves the new sheet under a name chosen through the file dialog.
		CountDownLatch done = menu(25);
		chooseFile(mcf);
		await(done);
		// Closed before the file is edited, so the open sheet cannot save over it.
		onEdt(() -> frame.closeSheet(sheet));
		ModelConfig mc = DMUtils.readModelConfig(mcf.getAbsolutePath());
		for (DMField f : mc.getModelMetaData().getFieldList()) {
			// Every field is reset: exactly churn and plan become targets.
			f.setTarget("churn".equals(f.getVarName()) || "plan".equals(f.getVarName()));
		}
		// The edited metadata replaces the saved file, giving a two-target model.
		DMUtils.writeModelConfig(mcf.getAbsolutePath(), mc);
		return mcf;
	}

	@Test
	public void multiTargetModelIsRefusedInFreeEdition() throws Exception {
		File mcf = multiTargetModel("multi");
		onEdt(() -> {
			try {
				frame.openSheetFile(mcf.getAbsolutePath());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		CountDownLatch done = menu(205);
		// Building is refused with the licence message and no model file is written.
		assertEquals(msg("lic.nomultimodel"), answerMessage());
		await(done);
		assertFalse(new File(IDEUtils.getDataFilePath("multi.pcf")).exists());
	}

	/**
	 * Behind the licence check, Run>Modeling builds one model a target into one model file.
	 */
	@Test
	public void multiTargetModelBuildsEveryTargetBehindTheFlag() throws Exception {
		File mcf = multiTargetModel("multib");
		final ModelConfig mc = DMUtils.readModelConfig(mcf.getAbsolutePath());
		final SheetModel[] sheet = new SheetModel[1];
		onEdt(() -> {
			// Opens the sheet directly; no command path checks the licence here.
			sheet[0] = new SheetModel(mcf.getAbsolutePath(), mc);
			frame.openSheet(mcf.getAbsolutePath(), sheet[0]);
		});
		final PanelModel panel = find(sheet[0].getContentPane(), PanelModel.class, p -> true);
		// What SheetModel.showModeling runs once checkModeling has let the model through.
		final CountDownLatch done = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			try {
				// Saves the sheet into its config before the checks, as showModeling does.
				panel.saveModelConfig();
				if (!panel.canModeling()) {
					return;
				}
				// The subclass passes importance back to the panel and does nothing for the change
				// mark and report exports.
				new DialogModeling(mc, mcf.getAbsolutePath()) {
					private static final long serialVersionUID = 1L;

					public void modelingFinished(HashMap<String, Double> imp) {
						panel.modelingFinished(imp);
					}

					public void setChanged() {
					}

					public void exportReportPdf(PredictConfig pc) {
					}

					public void exportReportHtml(PredictConfig pc) {
					}
				}.setVisible(true);
			} finally {
				// Counts down once the modal dialog returns, or right away when canModeling
				// refuses, so finishModeling's await ends either way.
				done.countDown();
			}
		});
		finishModeling(done);

		PredictConfig pc = DMUtils.readPredictConfig(IDEUtils.getDataFilePath("multib.pcf"));
		try {
			// Both targets are in one model file, each with its own model and performance entry.
			assertEquals(2, pc.getModelMetaData().getTargetFields().size());
			assertEquals(2, pc.getMPCount());
			assertTrue(pc.isPTableExists());
			ModelPerformance[] mps = pc.getModelMetaData().getModelPerformance();
			assertEquals(2, mps.length);
			assertNotNull(mps[0]);
			assertNotNull(mps[1]);
		} finally {
			pc.deleteModelDir();
		}
	}
}
