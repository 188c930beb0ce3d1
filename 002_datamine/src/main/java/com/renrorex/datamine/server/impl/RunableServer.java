/*
 * Pairs a partition index with a server name to track work that is running or has failed.
 */
package com.renrorex.datamine.server.impl;

public class RunableServer {
	int index;
	String server;

	public RunableServer(int index, String server) {
		this.index = index;
		this.server = server;
	}
}
