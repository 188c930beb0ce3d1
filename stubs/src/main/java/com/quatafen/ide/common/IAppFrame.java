// Stand-in for the engine's com.quatafen.ide.common.IAppFrame: only the members this project calls.
package com.quatafen.ide.common;

/** The application's main window (the project's MINING); nothing is called through this type. */
public interface IAppFrame {
}
