// Stand-in for the engine's com.quatafen.util.EnvUtil: only the members this project calls.
package com.quatafen.util;

public class EnvUtil {
	/** Asks the runtime to collect garbage and finalize unreachable objects. */
	public static void runGC(Runtime rt) {
		rt.gc();
		rt.runFinalization();
	}
}
