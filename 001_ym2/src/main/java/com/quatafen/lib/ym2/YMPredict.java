package com.quatafen.lib.ym2;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.MemoryCursor;
import com.quatafen.resources.EngineMessage;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelPerformance;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.config.LogInfo;
import com.renrorex.datamine.server.impl.PredictImpl;
import com.renrorex.datamine.utils.APIConfig;
import com.renrorex.datamine.utils.PredictInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * ym2_predict(pcf, data): predicts data (a record or a sequence of records) with the model of pcf
 * (a .pcf file path or a PredictConfig) and returns its rows with the prediction as first field.
 * Calls that parallel threads make with the same pcf are gathered into one prediction
 * (YMPredictPool, YMPredictWork).
 * Options: l gathers in memory instead of through a temporary .mtx file; r predicts data (a table)
 * at once and returns the PredictResult, for ym2_result.
 * <p>
 * Each call is one instance. The calls of one pcf share an instance of their own (the owner),
 * which holds the pool and the round being gathered.
 */
public class YMPredict extends YMFunction {
	private static final long DURATION = 1000; // ms a round gathers data
	private static final long WAIT_TIME = 10; // ms between looks for the next round

	private static final HashMap<Object, YMPredict> s_owners = new HashMap<Object, YMPredict>();
	private static final AtomicLong s_sid = new AtomicLong();

	// the owner's state
	private PredictConfig m_pc;
	private YMPredictPool m_pool;
	private YMPredictWork m_work; // the round being gathered, null when none
	private volatile boolean m_bWaitChange; // the round takes no more data
	private int m_threadNum; // calls that submitted data to the round
	private int m_users; // calls running

	// a call's state
	private YMPredictWork m_waitWork; // the work whose queue holds the call
	private boolean m_bResumed;

	public Object doQuery(Object[] objs) {
		setName("ym2_predict");
		try {
			MessageManager mm = EngineMessage.get();
			if (objs.length < 2 || objs[0] == null || objs[1] == null) {
				throw new RQException(name + mm.getMessage("function.missingParam"));
			}
			boolean bResult = option != null && option.indexOf('r') > -1;
			if (!(objs[0] instanceof String || objs[0] instanceof PredictConfig)
					|| (bResult ? !(objs[1] instanceof Table) : !isRecords(objs[1]))) {
				throw new RQException(name + mm.getMessage("function.paramTypeError"));
			}

			if (bResult) {
				PredictResult pr = predictResult((Table) objs[1], getPredictConfig(objs[0]));
				if (pr == null) {
					throw new RQException(mm.getMessage("API functionality is not supported in the license. Can't execute prediction."));
				}
				return pr;
			}

			YMPredict owner = join(objs[0]);
			try {
				return owner.predictData(this, objs[1], option != null && option.indexOf('l') > -1);
			} finally {
				leave(objs[0], owner);
			}
		} catch (Exception e) {
			DMUtils.error(e.getMessage());
		}
		return null;
	}

	/**
	 * A record, or a non-empty sequence whose members are records or non-empty sequences of
	 * records: what YMPredictPool.addData takes without failing half way.
	 */
	private static boolean isRecords(Object o) {
		if (o instanceof BaseRecord) {
			return true;
		}
		if (!(o instanceof Sequence) || ((Sequence) o).length() == 0) {
			return false;
		}
		Sequence seq = (Sequence) o;
		for (int i = 1; i <= seq.length(); i++) {
			Object sub = seq.get(i);
			if (sub instanceof Sequence) {
				Sequence subs = (Sequence) sub;
				if (subs.length() == 0) {
					return false;
				}
				for (int j = 1; j <= subs.length(); j++) {
					if (!(subs.get(j) instanceof BaseRecord)) {
						return false;
					}
				}
			} else if (!(sub instanceof BaseRecord)) {
				return false;
			}
		}
		return true;
	}

	private static PredictConfig getPredictConfig(Object pcf) throws Exception {
		if (pcf instanceof PredictConfig) {
			return (PredictConfig) pcf;
		}
		return DMUtils.readPredictConfig(pcf.toString());
	}

	/**
	 * The owner of the calls of pcf. When no call of any pcf is running, a new parallel run
	 * starts, and the failures of the last one are forgotten.
	 */
	private static YMPredict join(Object pcf) throws Exception {
		synchronized (s_owners) {
			if (s_owners.isEmpty()) {
				YMPredictWork.reset();
			}
			YMPredict owner = s_owners.get(pcf);
			if (owner == null) {
				owner = new YMPredict();
				owner.m_pc = getPredictConfig(pcf);
				owner.m_pool = new YMPredictPool();
				s_owners.put(pcf, owner);
			}
			owner.m_users++;
			return owner;
		}
	}

	private static void leave(Object pcf, YMPredict owner) {
		synchronized (s_owners) {
			if (--owner.m_users == 0) {
				s_owners.remove(pcf);
			}
		}
	}

	/**
	 * Submits data to the round being gathered (the first call of a round starts its
	 * YMPredictWork) and waits for its rows. While the round no longer takes data, the caller
	 * waits in the work's queue for the next round.
	 */
	private Table predictData(YMPredict caller, Object data, boolean bLess) throws Exception {
		if (YMPredictWork.m_bSkip) { // a prediction of this run failed
			throw new RQException(IdeMessage.get().getMessage("dialogpredict.noresult"));
		}
		String sid = String.valueOf(s_sid.incrementAndGet());
		YMPredictItem item = new YMPredictItem(m_pool, sid);
		YMPredictWork work;
		while (true) {
			synchronized (m_pool.getLock()) {
				if (!m_bWaitChange) {
					long now = System.currentTimeMillis();
					boolean bStart = m_work == null;
					if (bStart) {
						m_work = new YMPredictWork(this, m_pc, m_pool, bLess);
						m_work.setTimeInfo(DURATION, now);
					}
					work = m_work;
					m_pool.setThreadNum(++m_threadNum);
					m_pool.addData(sid, item, data);
					work.setEndTime(now);
					if (bStart) {
						work.start();
					}
					break;
				}
				if (caller.m_waitWork != m_work) {
					m_work.addWaitItem(caller);
					caller.m_waitWork = m_work;
				}
			}
			// The less work does not resume its queue, so the caller also looks again after a while.
			caller.waitResume();
		}

		Table t = item.waitResult(work);
		if (t == null) {
			throw new RQException(IdeMessage.get().getMessage("dialogpredict.noresult"));
		}
		// Field 2 is the pool's sid.
		int count = t.dataStruct().getFieldCount();
		String[] fields = new String[count - 1];
		fields[0] = "#1";
		for (int i = 3; i <= count; i++) {
			fields[i - 2] = "#" + i;
		}
		return t.fieldsValues(fields);
	}

	public boolean getWaitChange() {
		return m_bWaitChange;
	}

	public void setWaitChange(boolean b) {
		synchronized (m_pool.getLock()) {
			m_bWaitChange = b;
		}
	}

	/**
	 * The next call starts a new round. Called under the pool's lock.
	 */
	public void reset() {
		m_work = null;
		m_bWaitChange = false;
		m_threadNum = 0;
	}

	/**
	 * Wakes a call waiting for the next round.
	 */
	public synchronized void resumeThread() {
		m_bResumed = true;
		notifyAll();
	}

	private synchronized void waitResume() throws InterruptedException {
		if (!m_bResumed) {
			wait(WAIT_TIME);
		}
		m_bResumed = false;
	}

	/**
	 * Predicts data into a temporary .mtx file, prediction column first. pc is not changed.
	 * @return null when the licence does not allow the API
	 */
	static PredictResult predictResult(Table data, PredictConfig pc) throws Exception {
		if (!APIConfig.checkLicense()) {
			return null;
		}
		APIConfig ac = createAPIConfig();
		MessageHandler mh = ac.getMessageHandler();
		File tmpDir = new File(ac.getTempPath());
		File outDir = IDEUtils.createTempDir(tmpDir, "predict_tmp");
		PredictConfig pc1 = pc.deepClone();
		pc1.getModelMetaData().setTempPath(outDir.getAbsolutePath());
		DMCTable dct = new DMCTable(pc1.createTempDataFile(tmpDir).getAbsolutePath(), new MemoryCursor(data));
		DMCTable result;
		try {
			PredictImpl.checkPredictData(pc1, dct, mh);
			boolean isSuccess;
			if (pc1.getClusterInfo() == null) {
				isSuccess = PredictImpl.predict(pc1, dct, mh, new LogInfo(), outDir.getAbsolutePath());
			} else {
				isSuccess = PredictImpl.predictCluster(pc1, dct, mh, new LogInfo(), tmpDir);
			}
			if (!isSuccess) {
				throw new RQException(IdeMessage.get().getMessage("dialogpredict.noresult"));
			}

			// The prediction is appended last. It goes first, as predict(data, pc, true) puts it, so
			// that the pool finds its sid in field 2.
			String[] cns = dct.getColNames();
			ArrayList<String> cols = new ArrayList<String>();
			cols.add(cns[cns.length - 1]);
			for (int i = 0; i < cns.length - 1; i++) {
				cols.add(cns[i]);
			}
			File resultFile = IDEUtils.createTempFile(tmpDir, "predict", "mtx");
			result = dct.createDMCTable(resultFile.getAbsolutePath(), cols, false);
		} finally {
			dct.close();
		}
		return createResult(pc1, ac, result, mh);
	}

	/**
	 * The result of a prediction. When the data holds the target (pc.isCanCalcModel()), the
	 * performance of this prediction is computed and kept in pc, as the IDE keeps it.
	 */
	static PredictResult createResult(PredictConfig pc, APIConfig ac, DMCTable result, MessageHandler mh) {
		if (pc.isCanCalcModel()) {
			try {
				List<DMField> tfs = pc.getModelMetaData().getTargetFields();
				if (tfs.size() > 1) {
					ModelPerformance[] mps = new ModelPerformance[tfs.size()];
					for (int i = 0; i < tfs.size(); i++) {
						ModelPerformance[] tmp = PredictImpl.calcModelPerformances(result, pc, tfs.get(i), mh);
						if (tmp != null) mps[i] = tmp[0];
					}
					pc.setModelPerformance(mps);
				} else {
					pc.setModelPerformance(PredictImpl.calcModelPerformances(result, pc, tfs.get(0), mh));
				}
			} catch (Exception e) {
				mh.output(DMUtils.getThrowableString(e));
			}
		}
		return new PredictResult(pc, ac, result);
	}

	/**
	 * Predicts data in memory (PredictInfo.predict). pc is not changed.
	 * @return null when the licence does not allow the API
	 */
	static Table predict(Table data, PredictConfig pc, boolean targetAhead) throws Exception {
		if (!APIConfig.checkLicense()) {
			return null;
		}
		return new PredictInfo(pc, createAPIConfig()).predict(data, targetAhead);
	}

	/**
	 * The settings of the host are kept: only the temporary folder is given, the host's.
	 */
	private static APIConfig createAPIConfig() throws Exception {
		APIConfig ac = new APIConfig();
		ac.setTempPath(IDEUtils.getTmpDir().getAbsolutePath());
		return ac;
	}
}
