package com.renrorex.datamine.ide.control;

import static com.renrorex.datamine.ide.IdeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.IdeTestSupport;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.DSConfigTxt;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.dialog.DialogAdvise;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.config.LogInfo;
import com.renrorex.datamine.server.impl.BuildModelImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Run>Support / Lift and View>Model report of the modelling sheet, which the free edition hides
 * (DMUtils.isAdviseEnabled / isModelReportEnabled are false): called on PanelModel as the menu
 * does, the dialogs they open answered from the test thread.
 */
public class AdviseReportTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startPython() throws Exception {
		File home = home(tmp.getRoot());
		ConfigOptions.sLastDirectory = tmp.newFolder("export").getAbsolutePath();
		IdeTestSupport.startPython(home);
	}

	@AfterClass
	public static void stopPython() {
		IdeTestSupport.stopPython();
	}

	@After
	public void closeWindows() throws Exception {
		closeDialogs();
		onEdt(() -> {
		});
	}

	/////////////////////////////// fixture ///////////////////////////////

	/**
	 * The model config of a csv file of these lines (the header first), as File>New model makes
	 * it.
	 */
	private static ModelConfig config(String name, List<String> lines) throws Exception {
		File csv = tmp.newFile(name + ".csv");
		Files.write(csv.toPath(), lines);
		DSConfigTxt dsc = csvConfig(csv);
		ModelConfig mc = new ModelConfig();
		mc.setSrcData(new DMCTable(IDEUtils.getDataFilePath(name + ".mtx"), dsc.calcCursor()));
		mc.setSrcFilePath(name + ".mtx");
		mc.getModelMetaData().setDSConfig(dsc);
		mc.getModelMetaData().setModelFile(name + ".pcf");
		mc.getModelMetaData().setTempPath(tmp.newFolder().getAbsolutePath());
		return mc;
	}

	/**
	 * The modelling sheet's panel on the config, which makes a variable of each column, the last
	 * one the target.
	 */
	private static PanelModel panel(final ModelConfig mc) throws Exception {
		final PanelModel[] panel = new PanelModel[1];
		onEdt(() -> {
			panel[0] = new PanelModel() {
				private static final long serialVersionUID = 1L;

				public void isDataChanged() {
				}

				public void setMenuEnabled(boolean b) {
				}

				public void resetModelMenu() {
				}
			};
			panel[0].setModelConfig(mc, mc.getModelMetaData().getDSConfig(), false);
		});
		return panel[0];
	}

	private static void repeat(List<String> lines, int times, String line) {
		lines.addAll(Collections.nCopies(times, line));
	}

	/////////////////////////////// driving the panels ///////////////////////////////

	/**
	 * Runs the advice of the open tab for the target value and returns the rules it lists, each
	 * as "var=range ...: measure", best first; the advice dialog is closed after the run.
	 */
	private static List<String> runAdvice(PanelModel panel, Object targetValue) throws Exception {
		PanelAdvise pa = (PanelAdvise) find(panel, JTabbedPane.class, t -> t.getSelectedComponent() instanceof PanelAdvise)
				.getSelectedComponent();
		final JComboBoxEx values = find(pa, JComboBoxEx.class, c -> true);
		final AbstractButton run = find(pa, AbstractButton.class, b -> msg("paneladvise.run").equals(b.getText()));
		onEdt(() -> values.x_setSelectedCodeItem(targetValue));
		SwingUtilities.invokeLater(() -> run.doClick());
		DialogAdvise dialog = awaitWindow(DialogAdvise.class, d -> true);
		// The close button reads Finish once the run has ended well.
		long end = System.currentTimeMillis() + WAIT;
		AbstractButton finish;
		while ((finish = find(dialog, AbstractButton.class, b -> msg("public.finish").equals(b.getText()))) == null) {
			assertTrue(String.valueOf(find(dialog, JTextArea.class, a -> true).getText()),
					System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		final AbstractButton close = finish;
		onEdt(() -> close.doClick());
		onEdt(() -> {
		});
		JTableEx table = find(pa, JTableEx.class, t -> true);
		List<String> rules = new ArrayList<String>();
		for (int r = 0; r < table.getRowCount(); r++) {
			List<String> items = new ArrayList<String>();
			for (int c = 1; c + 1 < table.getColumnCount() - 1; c += 2) {
				items.add(table.getValueAt(r, c) + "=" + table.getValueAt(r, c + 1));
			}
			Collections.sort(items);
			rules.add(String.join(" ", items) + ": " + table.getValueAt(r, table.getColumnCount() - 1));
		}
		return rules;
	}

	/////////////////////////////// jobs ///////////////////////////////

	/**
	 * 500 baskets of milk, bread, eggs, beer and the target nappies, each value at least 100
	 * times (rarer values would join "others"): {y,y,y,y} 200 times with nappies, 50 times
	 * without; {y,y,y,n} 100 times with; {n,n,n,n} 150 times without. Rules of four items in
	 * baskets with nappies: {y,y,y,y} support 200/500, lift (200/250)/(300/500); {y,y,y,n}
	 * support 100/500, lift (100/100)/(300/500). The lift runs second on the same sheet, so it
	 * also finds the sheet's data as the first run left it.
	 */
	@Test
	public void adviseListsTheRulesWithTheirSupportOrLift() throws Exception {
		List<String> lines = new ArrayList<String>();
		lines.add("milk,bread,eggs,beer,nappies");
		repeat(lines, 200, "y,y,y,y,yes");
		repeat(lines, 50, "y,y,y,y,no");
		repeat(lines, 100, "y,y,y,n,yes");
		repeat(lines, 150, "n,n,n,n,no");
		final PanelModel panel = panel(config("basket", lines));
		onEdt(() -> panel.advise(true));
		List<String> support = runAdvice(panel, "yes");
		assertEquals(2, support.size());
		assertEquals("beer=y bread=y eggs=y milk=y: 0.4", support.get(0));
		assertEquals("beer=n bread=y eggs=y milk=y: 0.2", support.get(1));

		onEdt(() -> panel.advise(false));
		List<String> lift = runAdvice(panel, "yes");
		assertEquals(2, lift.size());
		assertTrue(lift.get(0), lift.get(0).startsWith("beer=n bread=y eggs=y milk=y: 1.66666"));
		assertTrue(lift.get(1), lift.get(1).startsWith("beer=y bread=y eggs=y milk=y: 1.33333"));
	}

	/**
	 * The basket table with the amount spent for beer: 40.5 with {y,y,y} (250 baskets), 10.5 with
	 * {y,y,y} and nappies (100), 20.5 with {n,n,n} (150). The quarter cuts of the 500 sorted
	 * amounts (the 125th, 250th and 375th) are 20.5, 20.5 and 40.5, so 40.5 falls in (20.5, 40.5]
	 * and 10.5 in <=20.5.
	 */
	@Test
	public void adviseListsANumericalVariableByItsQuarter() throws Exception {
		List<String> lines = new ArrayList<String>();
		lines.add("milk,bread,eggs,amount,nappies");
		repeat(lines, 200, "y,y,y,40.5,yes");
		repeat(lines, 50, "y,y,y,40.5,no");
		repeat(lines, 100, "y,y,y,10.5,yes");
		repeat(lines, 150, "n,n,n,20.5,no");
		final PanelModel panel = panel(config("amount", lines));
		onEdt(() -> panel.advise(true));
		List<String> support = runAdvice(panel, "yes");
		assertEquals(2, support.size());
		assertEquals("amount=(20.5, 40.5] bread=y eggs=y milk=y: 0.4", support.get(0));
		assertEquals("amount=<=20.5 bread=y eggs=y milk=y: 0.2", support.get(1));
	}

	/**
	 * 300 rows of x1, x2, a class column c and the 0/1 target churned that follows x1.
	 */
	@Test
	public void modelReportIsWrittenAsPdfAndHtmlWithTheTarget() throws Exception {
		Random r = new Random(7);
		List<String> lines = new ArrayList<String>();
		lines.add("x1,x2,c,churned");
		for (int i = 0; i < 300; i++) {
			double x1 = r.nextGaussian();
			lines.add(String.format(Locale.ROOT, "%.4f,%.4f,%s,%d", x1, r.nextGaussian(), "abc".substring(i % 3, i % 3 + 1),
					x1 + 0.5 * r.nextGaussian() > 0 ? 1 : 0));
		}
		ModelConfig mc = config("report", lines);
		final PanelModel panel = panel(mc);
		// built as DialogModeling builds it, the pcf written where the sheet keeps it
		mc.setMessageHandler(new MessageHandler() {
			public void output(String message) {
			}
		});
		PredictConfig pc = BuildModelImpl.buildModel(mc, "buildmodel_ide", new LogInfo(), false);
		assertNotNull(pc);
		pc.getModelMetaData().resetMapValues();
		BuildModelImpl.createPcfFile(pc, null, IDEUtils.getDataFilePath("report.pcf"), mc.getMessageHandler());

		File pdf = export(panel, "pdf");
		PdfReader reader = new PdfReader(pdf.getAbsolutePath());
		StringBuilder text = new StringBuilder();
		for (int p = 1; p <= reader.getNumberOfPages(); p++) {
			text.append(PdfTextExtractor.getTextFromPage(reader, p));
		}
		reader.close();
		assertTrue(text.toString(), text.indexOf("churned") >= 0);

		File html = export(panel, "html");
		String page = new String(Files.readAllBytes(html.toPath()), "UTF-8");
		assertTrue(page, page.contains("churned"));
	}

	/**
	 * View>Model report>PDF or HTML: the proposed file (the model's name with the extension, in
	 * the last directory) taken in the file dialog; the file written.
	 */
	private static File export(final PanelModel panel, final String ext) throws Exception {
		SwingUtilities.invokeLater(() -> {
			if ("pdf".equals(ext)) {
				panel.exportPdf();
			} else {
				panel.exportHtml();
			}
		});
		chooseFile(null);
		File f = new File(ConfigOptions.sLastDirectory, "report." + ext);
		assertEquals(msg("sheetmodel.exportfile").replace("{0}", f.getAbsolutePath()), answerMessage());
		assertTrue(f.length() > 0);
		return f;
	}
}
