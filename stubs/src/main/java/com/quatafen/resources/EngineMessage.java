// Stand-in for the engine's com.quatafen.resources.EngineMessage: only the members this project calls.
package com.quatafen.resources;

import com.quatafen.common.MessageManager;

/** Engine texts, from com/quatafen/resources/engineMessage.properties. */
public class EngineMessage {
	private static final MessageManager MM = new MessageManager("com.quatafen.resources.engineMessage");

	public static MessageManager get() {
		return MM;
	}
}
