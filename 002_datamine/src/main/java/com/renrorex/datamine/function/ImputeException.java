/*
 * A checked exception whose getMessage returns its own message field, which can be replaced later
 * through setMessage.
 */
package com.renrorex.datamine.function;

public class ImputeException extends Exception {

	private static final long serialVersionUID = 6501673089684947238L;

	private String message;

	public ImputeException() {
	}

	public ImputeException(String msg) {
		super(msg);
		message = msg;
	}

	public ImputeException(String msg, Throwable cause) {
		super(msg, cause);
		message = msg;
	}

	/**
	 * Leaves message null, so getMessage returns null even though a cause is given.
	 */
	public ImputeException(Throwable cause) {
		super(cause);
	}

	@Override
	public String getMessage() {
		return this.message;
	}

	public void setMessage(String msg) {
		message = msg;
	}

}
