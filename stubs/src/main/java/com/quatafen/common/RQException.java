// Stand-in for the engine's com.quatafen.common.RQException: only the members this project calls.
package com.quatafen.common;

public class RQException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RQException(String msg) {
		super(msg);
	}

	public RQException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
