/*
 * Runs as a single background thread that waits until every prediction thread has submitted data
 * to a YMPredictPool, then copies and clears the pool under its lock, runs the prediction on the
 * copy, stores the result back into the pool and wakes the waiting items. run chooses doWork,
 * which calls predictResult and fetches rows from a DMCTable, or doWorkLess, which calls predict
 * directly, according to the bLess flag. The static fields are shared by all workers: m_count adds
 * up result rows, m_bSkip is set on a failure or a null result, and m_bLogPrint lets only the
 * first failure be rethrown until reset clears them. Timing setters must be called before start,
 * because doWork reads them once.
 */
package com.quatafen.lib.ym2;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Table;
import com.quatafen.resources.EngineMessage;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.PredictConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 预测工作任务类
 * 当一次并行的多个线程全部达到预测条件，即可以预测数据到达因子分析所允许的最小预测数量，而且预测队列中已无剩余需要预测的数据后(或时间用完)，对所有的预测数据进行预测，
 *
 */
public class YMPredictWork extends Thread {

	private Table m_table; // 预测数据

	private YMPredict m_predict; // 预测

	private PredictConfig m_pc; // 预测的配置参数
	private YMPredictPool m_pool; // 预测数据缓存区

	/**
	 * doWork resumes these after the pool is reset and before predicting; doWorkLess never uses
	 * them.
	 */
	private List<YMPredict> m_waitList; // 预测结束后，需要继续预测的线程等待列表

	private long m_startTime = 0; // 预测开始时间
	private long m_endTime = 0; // 预测结束时间
	private long m_duration = 0; // 单次预测执行间隔时间
	private boolean m_bLess; // 预测数据是否少量

	/**
	 * Static total of result rows across all workers, updated under the class lock.
	 */
	private static int m_count = 0;

	public static boolean m_bSkip = false; // debug 跳过其它线程执行

	private static boolean m_bLogPrint = false; // debug

	/**
	 * 构造函数
	 * @param predict   所属预测
	 * @param pc        预测配置
	 * @param pool      数据缓存池
	 * @param bLess     预测数据是否少量
	 */
	public YMPredictWork(YMPredict predict, PredictConfig pc, YMPredictPool pool, boolean bLess) {
		m_pc = pc;
		m_pool = pool;
		m_predict = predict;

		m_bLess = bLess;

		m_waitList = new ArrayList();
	}

	/**
	 * 添加等待队列
	 * @param item
	 */
	public void addWaitItem(YMPredict item) {
		m_waitList.add(item);
	}

	/**
	 * 设置预测开始时间
	 * @param start 本次预测开始时间
	 */
	public void setStartTime(long start) {
		m_startTime = start;
	}

	/**
	 * 设置预测结束时间
	 * @param end 本次预测结束时间
	 */
	public void setEndTime(long end) {
		m_endTime = end;
	}

	/**
	 * 设置预测时间信息
	 * @param duration 计时时间
	 * @param start 开始时间
	 */
	public void setTimeInfo(long duration, long start) {
		this.m_startTime = start;
		this.m_duration = duration;
	}

	public void setLogPrint(boolean print) {
		m_bLogPrint = print;
	}

	public boolean getLogPrint() {
		return m_bLogPrint;
	}

	/**
	 * 真正的预测工作函数
	 */
	@Override
	public void run() {
		if (m_bLess) {
			doWorkLess();
		} else {
			doWork();
		}
	}

	/**
	 * 返回预测计数器
	 * @return 计数器
	 */
	protected int count() {
		return m_count;
	}

	public static void reset() {
		m_count = 0;
		m_bSkip = false;
		m_bLogPrint = false;
	}

	/**
	 * 预测所有缓存的数据
	 */
	private void doWork() {
		Table t = null;
		PredictResult pr = null;

		List<YMPredictItem> listItem = null;
		try {
			Object o = null;
			t = null;

			long diff = 0, curTime = 0;

			// diff is the configured window length and curTime is the elapsed time; with duration
			// 100, start 0, end 50 and now 30, both are within range, so the thread sleeps 10 ms
			// once instead of setting waitChange.
			diff = m_endTime - m_startTime;
			curTime = System.currentTimeMillis() - m_startTime;

			// 防止线程在预测该池数据前就把数据读完，导致无法预测
			if (diff <= m_duration && curTime <= m_duration || m_pool.hasItem() == false) {
				sleep(10);
			} else {
				// 进入等待状态，防止接下来再来并行数据
				if (m_predict.getWaitChange() == false) {
					m_predict.setWaitChange(true);
				}
			}

			// Polls every 5 ms until all submitters are counted, then every 10 ms until the pool
			// table has rows.
			while (true) {
				if (m_pool.isFinished()) { // 判断所有线程是否都已提交数据
				} else {
					sleep(5);
					continue;
				}

				t = m_pool.getData(); // 提取该池中数据
				if (t.length() > 0) {
					break;
				} else {
					System.out.println("preTabPool = 0");
					sleep(10);

					continue;
				}
			}

			// 之后保存的数据，会重新进行预测
			Object lock = m_pool.getLock();
			// Holding the pool lock makes addData callers block until the copy and reset finish,
			// so later submissions form the next batch.
			synchronized (lock) {
				listItem = new ArrayList();
				List<YMPredictItem> items = m_pool.getPredictItems();
				for (YMPredictItem item : items) {
					listItem.add(item);
				}

				// Rows are copied because reset clears the very table object that t refers to.
				m_table = new Table(t.dataStruct());
				for (int i = 0; i < t.length(); i++) {
					o = t.getRecord(i + 1);
					m_table.newLast(((BaseRecord) o).getFieldValues());
				}

				t = null;

				m_pool.reset(); // 清空当前保存的数据

				m_predict.reset(); // 重置预测线程状态

				for (YMPredict item : m_waitList) { // 唤醒该预测中的所有线程，并重置所有参数
					item.resumeThread();
				}
			}

			// A null PredictResult sets m_bSkip here and later triggers the license exception
			// after the try block.
			pr = YMPredict.predictResult(m_table, m_pc); // 调用API预测函数
			if (pr == null) {
				m_bSkip = true;
			} else {
				DMCTable dct = pr.getResultDMCTable();
				m_table = null;
				if (dct != null) {
					int size = dct.length();
					// Fetches all rows 1..size, then closes the cursor before the table is stored
					// in the pool.
					t = dct.fetch(1, size); // 提取预测结果
					dct.close();
					m_pool.setResult(t);
					// The class lock guards the static counter that every worker updates.
					synchronized (YMPredictWork.class) {
						m_count += t.length();
					}
				} else {
					DMUtils.info("pref DMCTable is null");
				}
			}

			// Items are resumed only after setResult, so they can read their rows through
			// getResultOfThread.
			for (YMPredictItem item : listItem) { // 唤醒该预测中的所有线程，并重置所有参数
				item.resumeThread();
			}
		} catch (Exception e) {
			// Waiting items are still resumed so they are not left blocked; only the first failure
			// across all workers rethrows, and later ones return quietly.
			m_bSkip = true;

			if (listItem != null) {
				for (YMPredictItem item : listItem) { // 唤醒该预测中的所有线程，并重置所有参数
					item.resumeThread();
				}
			}

			Object lock = m_pool.getLock();
			synchronized (lock) {
				if (m_bLogPrint == false) {
					m_bLogPrint = true;

					throw new RQException("Predict " + e.getMessage());
				}
			}
			return;
		}

		// Reached only without an exception, when the API returned no PredictResult.
		if (pr == null) {
			MessageManager mm = com.quatafen.resources.EngineMessage.get();
			throw new RQException(mm.getMessage("API functionality is not supported in the license. Can't execute prediction."));
		}
	}

	/**
	 * 预测少量缓存的数据
	 */
	private void doWorkLess() {
		Table t = null;

		List<YMPredictItem> listItem = null;

		try {
			long diff = 0;
			// Spins without sleeping until at least 100 ms have passed since start and the pool
			// holds an item.
			do {
				diff = System.currentTimeMillis() - m_startTime;
			} while (diff <= 100 || m_pool.hasItem() == false);

			// 进入等待状态，防止接下来再来并行数据
			if (m_predict.getWaitChange() == false) {
				m_predict.setWaitChange(true);
			}

			// Polls up to six times, then stops waiting and goes on with whatever getData last
			// returned.
			int cnt = 0;
			while (true) {
				if (m_pool.isFinished()) { // 判断所有线程是否都已提交数据
					t = m_pool.getData(); // 提取该池中数据
					if (t.length() > 0) {
						break;
					} else {
						sleep(1000);
					}
				} else {
					sleep(5);
				}

				if (++cnt > 5) {
					System.out.println("preTabPool22 = 0");
					break;
				}
			}

			// 之后保存的数据，会重新进行预测
			Object lock = m_pool.getLock();
			synchronized (lock) {
				listItem = new ArrayList();
				List<YMPredictItem> items = m_pool.getPredictItems();
				for (YMPredictItem item : items) {
					listItem.add(item);
				}

				m_table = new Table(t.dataStruct());
				for (int i = 0; i < t.length(); i++) {
					Object o = t.getRecord(i + 1);
					m_table.newLast(((BaseRecord) o).getFieldValues());
				}

				t = null;

				m_pool.reset(); // 清空当前保存的数据

				m_predict.reset(); // 重置预测线程状态
			}

			// Returns a result table directly, with no DMCTable step in between.
			t = YMPredict.predict(m_table, m_pc, true); // 调用API预测函数
			if (t == null) {
				m_bSkip = true;
			} else {
				m_pool.setResult(t);
				synchronized (YMPredictWork.class) {
					m_count += t.length();
				}
			}

			for (YMPredictItem item : listItem) { // 唤醒该预测中的所有线程，并重置所有参数
				item.resumeThread();
			}
		} catch (Exception e) {
			m_bSkip = true;

			if (listItem != null) {
				for (YMPredictItem item : listItem) { // 唤醒该预测中的所有线程，并重置所有参数
					item.resumeThread();
				}
			}

			Object lock = m_pool.getLock();
			synchronized (lock) {
				if (m_bLogPrint == false) {
					m_bLogPrint = true;

					throw new RQException("Predict " + e.getMessage());
				}
			}
		}

		// Reached when predict returned null, or when an exception was swallowed because another
		// worker had already rethrown.
		if (t == null) {
			throw new RQException("No predict result.");
		}
	}
}
