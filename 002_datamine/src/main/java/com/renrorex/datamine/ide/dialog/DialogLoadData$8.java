/*
 * Message handler that appends each output message to the StringBuffer given at construction, with
 * no separator added, so the caller can read all collected text afterwards.
 */
package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.server.MessageHandler;

class DialogLoadData$8 implements MessageHandler
{
    final DialogLoadData dialog;
    private final StringBuffer buffer;
    
    DialogLoadData$8(final DialogLoadData dialog, final StringBuffer buffer) {
        this.dialog = dialog;
        this.buffer = buffer;
    }
    
    @Override
    public void output(final String message) {
        this.buffer.append(message);
    }
}
