// Stand-in for the engine's com.quatafen.resources.ManageMsg: only the members this project calls.
package com.quatafen.resources;

import com.quatafen.common.MessageManager;

/** Update-manager texts, from com/quatafen/resources/manageMsg.properties. */
public class ManageMsg {
	private static final MessageManager MM = new MessageManager("com.quatafen.resources.manageMsg");

	public static MessageManager get() {
		return MM;
	}
}
