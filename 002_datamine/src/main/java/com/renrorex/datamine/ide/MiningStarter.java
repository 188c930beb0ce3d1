/*
 * Builds and shows the main window on a new thread, off the event-dispatch thread.
 */
package com.renrorex.datamine.ide;

class MiningStarter implements Runnable {
	@Override
	public void run() {
		Thread t = new Thread() {
			public void run() {
				MINING frame = new MINING();
				frame.setVisible(true);
			}

		};
		t.start();
	}
}
