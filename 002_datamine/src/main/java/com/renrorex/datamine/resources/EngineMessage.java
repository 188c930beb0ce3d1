package com.renrorex.datamine.resources;

/** Texts of data preparation and model reports, from engineMessage.properties. */
public class EngineMessage {
	private static final MessageManager MM = new MessageManager("com.renrorex.datamine.resources.engineMessage");

	public static MessageManager get() {
		return MM;
	}
}
