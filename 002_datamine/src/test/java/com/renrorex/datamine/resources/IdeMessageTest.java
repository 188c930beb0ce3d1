/*
 * Checks that IdeMessage puts integer and string arguments into their places in the expected
 * English messages.
 */
package com.renrorex.datamine.resources;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IdeMessageTest {
	@Test
	public void argumentsFillTheirPlaces() {
		assertEquals("Variables: 10, selected: 3.", IdeMessage.get().getMessage("dialogmodeling.selectvarcount", 10, 3));
		assertEquals("The mining server is listening on port 7077.", IdeMessage.get().getMessage("miningserver.startonport", "7077"));
	}
}
