package com.renrorex.datamine.resources;

/** Texts of the IDE, the server console and the services, from ideMessage.properties. */
public class IdeMessage {
	private static final MessageManager MM = new MessageManager("com.renrorex.datamine.resources.ideMessage");

	public static MessageManager get() {
		return MM;
	}
}
