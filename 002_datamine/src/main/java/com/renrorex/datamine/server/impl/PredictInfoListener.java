/*
 * Passes each text message received from an InfoListener source to a MessageHandler and ignores
 * record callbacks.
 */
package com.renrorex.datamine.server.impl;

import com.quatafen.dm.BaseRecord;
import com.renrorex.datamine.network.InfoListener;
import com.renrorex.datamine.server.MessageHandler;

/**
 * Model prediction information text listener
 *
 */
class PredictInfoListener implements InfoListener {
	private final MessageHandler mh;

	PredictInfoListener(MessageHandler handler) {
		mh = handler;
	}

	@Override
	public void infoReceived(String info) {
		mh.output(info);
	}

	@Override
	public void recordReceived(BaseRecord r) {
	}

}
