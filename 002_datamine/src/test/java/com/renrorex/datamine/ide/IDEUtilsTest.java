package com.renrorex.datamine.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.renrorex.datamine.resources.IdeMessage;

import org.junit.Test;

public class IDEUtilsTest {
	@Test
	public void serialNumberIsRefused() {
		try {
			IDEUtils.updateSerialNo("ABCD-1234-EFGH-5678");
			fail("a serial number was accepted");
		} catch (Exception e) {
			assertEquals(IdeMessage.get().getMessage("ideutils.invalidserialno"), e.getMessage());
		}
	}
}
