/*
 * Declares one callback that receives a text message for output.
 */
package com.renrorex.datamine.server;

public interface MessageHandler {
    public void output(String msg);
}
