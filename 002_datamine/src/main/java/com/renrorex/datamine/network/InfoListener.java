/*
 * Callback for text messages and BaseRecord objects from network code.
 */
package com.renrorex.datamine.network;

import com.quatafen.dm.BaseRecord;

public interface InfoListener {
    public void infoReceived(String info);
	public void recordReceived(BaseRecord record);
}
