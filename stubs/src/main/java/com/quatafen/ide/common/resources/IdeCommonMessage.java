// Stand-in for the engine's com.quatafen.ide.common.resources.IdeCommonMessage: only the members this project calls.
package com.quatafen.ide.common.resources;

import com.quatafen.common.MessageManager;

/** Common IDE texts, from com/quatafen/ide/common/resources/ideCommonMessage.properties. */
public class IdeCommonMessage {
	private static final MessageManager MM = new MessageManager("com.quatafen.ide.common.resources.ideCommonMessage");

	public static MessageManager get() {
		return MM;
	}
}
