// Stand-in for the engine's com.quatafen.common.UUID: only the members this project calls.
package com.quatafen.common;

public class UUID {
	public static java.util.UUID randomUUID() {
		return java.util.UUID.randomUUID();
	}
}
