package com.renrorex.datamine.ide;

/**
 * Thrown when a request to a remote mining server fails and is not sent again, i.e. the server
 * cannot be reached.
 */
public class ServerDownException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerDownException(String message) {
		super(message);
	}

	public ServerDownException(String message, Throwable cause) {
		super(message, cause);
	}
}
