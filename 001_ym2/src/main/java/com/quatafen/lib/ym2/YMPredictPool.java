/*
 * Gathers the records that several prediction threads submit into one shared table, putting the
 * submitting thread id in front of each row, and also holds the predicted result table so that
 * each thread can look up its own rows. addData runs under the shared lock: the first call sets
 * the table's columns from the first record it sees, and every call appends flattened rows and one
 * predict item. isFinished turns true once the number of items equals the count given to
 * setThreadNum. A worker takes the lock from getLock, copies getData and getPredictItems, and then
 * calls reset.
 */
package com.quatafen.lib.ym2;

import com.quatafen.common.Logger;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.metadata.DMUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存预测线程运行中的数据，结果，变量等
 *
 */
public class YMPredictPool {

	/**
	 * Column 0 is "sid" and the rest are the fields of the first record seen; the table is built
	 * lazily by createTable.
	 */
	private Table m_table; // 预测数据（合格）
	private Table m_result; // 预测结果（合格）

	/**
	 * Expected number of submitters; isFinished compares the item count against it.
	 */
	private int m_cnt; // 预测线程个数（记录开始预测线程个数，计数）
	private List<YMPredictItem> m_listItem; // 已提交数据的预测项
	/**
	 * The same object is handed to worker threads through getLock, so addData and a worker's
	 * copy-and-reset never overlap.
	 */
	private Object m_lock = new Object(); // 锁，子线程进行预测时锁住整个空间

	/**
	 * 构造函数
	 */
	public YMPredictPool() {
		m_listItem = new ArrayList();
	}

	/**
	 * 设置线程数
	 * @param n 线程数
	 */
	public void setThreadNum(int n) {
		m_cnt = n;
	}

	/**
	 * 重置所有标记位，使下一次预测时重新使用
	 */
	public void reset() {
		m_cnt = 0;
		m_listItem.clear();
		// The table object is cleared but not dropped, so m_table stays non-null and later addData
		// calls reuse its columns instead of calling createTable again.
		m_table.clear();
	}

	/**
	 * 返回当前保存的预测项
	 * @return 当前保存的预测项列表
	 */
	public List<YMPredictItem> getPredictItems() {
		return m_listItem;
	}

	/**
	 * 返回锁
	 * @return 锁
	 */
	public Object getLock() {
		return m_lock;
	}

	/**
	 * 设置预测结果
	 * @param table Table
	 */
	public void setResult(Table table) {
		m_result = table;
	}

	/**
	 * 返回预测结果
	 * @return 所有预测结果
	 */
	public Table getResult() {
		return m_result;
	}

	/**
	 * 返回预测数据
	 * @return 所有预测数据
	 */
	public Table getData() {
		return m_table;
	}

	/**
	 * 返回某个线程的结果
	 * @param sid 预测所属线程
	 * @return 某个线程的结果
	 */
	public Table getResultOfThread(String sid) {
		// The returned table shares m_result's structure and holds only the matching rows.
		Table result = new Table(m_result.dataStruct());

		for (int i = 0; i < m_result.length(); i++) {
			Object[] objs = m_result.getRecord(i + 1).getFieldValues();
			// Matches on the second field value; rows are read 1-based through getRecord(i + 1).
			if (sid.equals((String) objs[1])) {
				result.newLast(m_result.getRecord(i + 1).getFieldValues());
			}
		}

		return result;
	}

	/**
	 * 保存需要预测的数据
	 *
	 * 形式为：
	 * 1     销售额    条码      商品名称     进价
	 * t1     0        1         1           1
	 * t2     0        1         1           1
	 * t3     1        1         1           1
	 * t1     1        1         1           1
	 * t2     1        1         1           1
	 * t3     0        1         1           1
	 *
	 * @param sid 所属线程ID
	 * @param item 预测项
	 * @param obj 需要预测的数据
	 */
	public void addData(String sid, YMPredictItem item, Object obj) {
		synchronized (m_lock) {
			// Only the first submission decides the column layout for the whole batch.
			if (m_table == null) {
				createTable(obj);
			}

			// One item is added per call however many records obj holds, so each submitting thread
			// counts once toward isFinished.
			m_listItem.add(item);

			if (obj instanceof BaseRecord) {
				addRecord(sid, (BaseRecord) obj);
			} else if (obj instanceof Sequence) {
				Sequence seq = (Sequence) obj;

				Object sub = null;
				BaseRecord r = null;
				// Nested sequences are flattened one level: for [[r1, r2], r3], three rows tagged
				// sid are appended; any other element is logged and skipped.
				for (int i = 0; i < seq.length(); i++) {
					sub = seq.get(i + 1);
					if (sub instanceof Sequence) {
						Sequence subs = (Sequence) sub;

						for (int j = 0; j < subs.length(); j++) {
							r = (BaseRecord) ((Sequence) sub).get(j + 1);
							addRecord(sid, r);
						}
					} else if (sub instanceof BaseRecord) {
						addRecord(sid, (BaseRecord) sub);
					} else {
						Logger.error("YMPredictPool::addData isn't record");
					}
				}
			}
		}
	}

	private void createTable(Object obj) {
		BaseRecord r = null;

		if (obj instanceof BaseRecord) {
			r = (BaseRecord) obj;
		} else if (obj instanceof Sequence) {
			Sequence seq = (Sequence) obj;

			if (seq.length() > 0) {
				// Columns come from the first element, or from the first record inside it when
				// that element is itself a sequence.
				Object sub = (Object) seq.get(1);
				if (sub instanceof Sequence) {
					r = (BaseRecord) ((Sequence) sub).get(1);
				} else if (sub instanceof BaseRecord) {
					r = (BaseRecord) sub;
				} else {
					Logger.error("YMPredictPool::createTable isn't record");
				}
			} else {
				DMUtils.error(("data is null"));
			}
		}

		String[] oldCol = r.getFieldNames();

		// For fields [销售额, 条码] the columns become [sid, 销售额, 条码].
		String[] cols = new String[oldCol.length + 1];
		cols[0] = ("sid");
		for (int i = 0; i < oldCol.length; i++) {
			cols[i + 1] = oldCol[i];
		}
		m_table = new Table(cols);
	}

	private void addRecord(String sid, BaseRecord r) {
		Object[] vals = r.getFieldValues();

		// Each row is one wider than the record, with sid in slot 0 to line up with the "sid"
		// column.
		Object[] line = new Object[vals.length + 1];
		line[0] = sid;

		int i = 1;
		for (Object o : vals) {
			line[i++] = o;
		}

		m_table.newLast(line);
	}

	/**
	 * 判断多线程是否都已经完成
	 * @return 已完成返回true，否则返回false
	 */
	public boolean isFinished() {
		boolean b = false;

		// With m_cnt = 3, this turns true after the third addData call.
		if (m_listItem.size() == m_cnt) {
			b = true;
		}

		return b;
	}

	/**
	 * 判断是否有预测数据
	 * @return 有数据返回true，否则返回false
	 */
	public boolean hasItem() {
		boolean b = false;

		if (m_listItem.size() > 0) {
			b = true;
		}

		return b;
	}
}
