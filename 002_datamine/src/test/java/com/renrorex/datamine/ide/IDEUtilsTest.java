/*
 * Checks that IDEUtils.updateSerialNo rejects a serial number with the localised invalidserialno
 * message, and that the serial-number dialog reports prompting while ConfigOptions.bSNPrompt is
 * set.
 */
package com.renrorex.datamine.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.dialog.DialogSerialNo;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.Frame;

import org.junit.Test;

public class IDEUtilsTest {
	@Test
	public void serialNumberIsRefused() {
		try {
			IDEUtils.updateSerialNo("ABCD-1234-EFGH-5678");
			// fail throws an AssertionError, which is an Error rather than an Exception, so the
			// catch below does not absorb it.
			fail("a serial number was accepted");
		} catch (Exception e) {
			assertEquals(IdeMessage.get().getMessage("ideutils.invalidserialno"), e.getMessage());
		}
		// while prompting is on, the prompt starts with "do not show again" unticked
		assertTrue(ConfigOptions.bSNPrompt);
		assertTrue(new DialogSerialNo((Frame) null, "", null).isSNPrompt());
	}
}
