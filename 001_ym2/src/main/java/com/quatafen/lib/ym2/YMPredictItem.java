package com.quatafen.lib.ym2;

import com.quatafen.dm.Table;

/**
 * The data one call submitted to the pool: the calling thread waits here for its rows.
 */
public class YMPredictItem {
	private static final long WAIT_TIME = 100; // ms between checks that the work still runs

	private YMPredictPool m_pool;
	private String m_sid; // id of the call in the pool
	private Table m_result;
	private boolean m_bResumed;

	public YMPredictItem(YMPredictPool pool, String sid) {
		m_pool = pool;
		m_sid = sid;
	}

	/**
	 * Wakes the caller. After a prediction its rows are taken first, before a later round can
	 * replace the pool's result.
	 */
	public synchronized void resumeThread() {
		if (!YMPredictWork.m_bSkip && m_pool.getResult() != null) {
			m_result = m_pool.getResultOfThread(m_sid);
		}
		m_bResumed = true;
		notifyAll();
	}

	/**
	 * Waits until the item is resumed, or until work ends without resuming it.
	 * @return the rows of this item, null when there are none
	 */
	synchronized Table waitResult(Thread work) throws InterruptedException {
		while (!m_bResumed && work.isAlive()) {
			wait(WAIT_TIME);
		}
		return m_result;
	}
}
