/*
 * Writes a ModelConfig with writeModelConfig and reads it back with readModelConfig, checking that
 * its settings and fields are unchanged. A second test checks that with no serial number DMUtils
 * reports the free edition, with every paid feature switched off.
 */
package com.renrorex.datamine.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DMUtilsTest {
	/**
	 * A method rule, so each test gets a fresh folder of its own.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void modelConfigReadsBackAsWritten() throws Exception {
		ModelConfig mc = new ModelConfig();
		mc.setModelType(ModelConfig.TYPE_LOCAL);
		mc.setSrcFilePath("bank.mtx");
		mc.setRowCount(1200);
		// The column count matches the two fields added below.
		mc.setColCount(2);
		ArrayList<DMField> fields = new ArrayList<DMField>();
		fields.add(newField("age", (byte) 11, false));
		fields.add(newField("default", (byte) 1, true));
		mc.getModelMetaData().setFieldList(fields);
		mc.getModelMetaData().setModelFile("bank.pcf");
		File f = new File(tmp.getRoot(), "bank.mcf");

		DMUtils.writeModelConfig(f.getAbsolutePath(), mc);
		// the source data is not loaded: there is no bank.mtx
		ModelConfig read = DMUtils.readModelConfig(f.getAbsolutePath(), false);

		assertEquals(ModelConfig.TYPE_LOCAL, read.getModelType());
		assertEquals("bank.mtx", read.getSrcFilePath());
		assertEquals(1200, read.getRowCount());
		assertEquals(2, read.getColCount());
		// The second argument of readModelConfig is false, so no source data is attached.
		assertNull(read.getSrcData());
		ModelMetaData mmd = read.getModelMetaData();
		assertEquals("bank.pcf", mmd.getModelFile());
		List<DMField> readFields = mmd.getFieldList();
		assertEquals(2, readFields.size());
		assertEquals("age", readFields.get(0).getVarName());
		assertEquals(11, readFields.get(0).getDataType());
		assertFalse(readFields.get(0).isTarget());
		assertEquals("default", readFields.get(1).getVarName());
		assertEquals(1, readFields.get(1).getDataType());
		assertTrue(readFields.get(1).isTarget());
	}

	@Test
	public void noSerialNumberIsValidAndTheFreeEditionApplies() throws Exception {
		// fail throws an AssertionError, which is not an Exception, so the catch cannot hide a
		// serial number that was accepted.
		try {
			DMUtils.checkSerialNoIDE();
			fail("a serial number was accepted");
		} catch (Exception e) {
			assertNotNull(e.getMessage());
		}
		assertTrue(DMUtils.isFree());
		assertFalse(DMUtils.isSale());
		assertFalse(DMUtils.isSubs());
		// The expiration is 0, yet checkExpiration passes and checkExpirationException must not
		// throw.
		assertEquals(0L, DMUtils.getExpiration());
		assertTrue(DMUtils.checkExpiration());
		DMUtils.checkExpirationException();
		assertFalse(DMUtils.forceUpdate());
		assertFalse(DMUtils.isServer());
		assertFalse(DMUtils.isBigData());
		assertFalse(DMUtils.isMultiTargetEnabled());
		assertFalse(DMUtils.isOptimalParamEnabled());
		assertFalse(DMUtils.isModelReportEnabled());
		assertFalse(DMUtils.isAdviseEnabled());
		assertFalse(DMUtils.isAdditionalModel(DMConsts.CLASS_XGB));
	}

	/**
	 * Every field built here is marked as a source field; only the name, type and target flag
	 * vary.
	 */
	private static DMField newField(String name, byte type, boolean isTarget) {
		DMField field = new DMField();
		field.setVarName(name);
		field.setDataType(type);
		field.setSource(true);
		field.setTarget(isTarget);
		return field;
	}
}
