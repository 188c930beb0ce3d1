/*
 * Spreads per-column work over a bounded set of ColThread workers that all pull from one shared
 * column cursor. The constructor clamps the worker count and creates at most one worker per
 * column, giving each the next pending column. prepare() starts the workers and then blocks on a
 * latch that every worker is handed. Each worker then calls the synchronized nextJob to claim the
 * following column into its own ColProcessor. nextJob also reports progress through Prepare3 or
 * RePrepare3, depending on the mode. The cursor current and the counter lastStep are shared, so
 * they are only changed inside the constructor or under nextJob's lock.
 */
package com.renrorex.datamine.function;

import com.renrorex.datamine.function.prec.VarRec;
import com.renrorex.datamine.resources.EngineMessage;
import com.renrorex.datamine.resources.MessageManager;
import com.renrorex.datamine.server.MessageHandler;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class MulThread {
	/**
	 * Upper bound for the worker count; setThread clamps any larger request to this value.
	 */
	private static int maxThreads = 8;
	/**
	 * Default worker count, kept when setThread receives a value below 1.
	 */
	private int threadCount = 4;
	private ColThread threads[];
	private int jobCount;
	private byte mode;
	private int end;
	private byte[] types;
	private ArrayList<String> colNames;
	private int[] colIndexes;
	private PrepRecord prepRecord;
	/**
	 * Per instance, so each MulThread waits only on its own workers; a count of zero when no workers are started.
	 */
	private CountDownLatch latch = new CountDownLatch(0);
	private MessageHandler messageHandler;
	private double scale;
	private int part;
	private int current;

	protected MulThread(byte[] vts, ArrayList<String> cns, int[] cis, int start, int end, byte mode, PrepRecord pr, MessageHandler mh, double scale, int part, int threads) {
		// An empty range returns early, leaving threads null and the zero-count latch, so
		// prepare() starts nothing and returns at once.
		if (start >= end) return;
		this.mode = mode;
		this.current = start;
		this.end = end;
		this.types = vts;
		this.colNames = cns;
		this.colIndexes = cis;
		this.prepRecord = pr;
		// Must run before threadCount is read into tsize, or the requested count would be ignored.
		this.setThread(threads);
		int tsize = this.threadCount;
		this.messageHandler = mh;
		this.scale = scale;
		this.part = part;
		this.jobCount = end - start;
		// Never more workers than columns: for example 8 threads over 3 columns gives 3 workers.
		if(tsize > this.jobCount) {
			tsize = this.jobCount;
		}
		this.threads = new ColThread[tsize];
		this.latch = new CountDownLatch(tsize);
		for(int i=0; i<tsize; i++) {
			// With no type vector, every column is treated as type 1.
			byte ctype = vts == null?(byte)1:vts[this.current];
			String cn = cns.get(this.current);
			int ci = cis[this.current];
			ColProcessor cp = new ColProcessor(ci, cn, ctype);
			// The VarRec is taken from the same index as the column, so the record lists must line
			// up with colNames and colIndexes.
			VarRec vr = prepRecord.getVRs()==null?null:(VarRec)prepRecord.getVRs().get(this.current);
			ColThread ct = new ColThread(this, cp, mode, prepRecord, vr, latch);
			ct.setVarRec(current, vr);
			this.threads[i] = ct;

			// After the loop current equals start + tsize, which is where nextJob continues
			// handing out columns.
			current++;
		}
	}
	
	/**
	 * Clamps to 1..maxThreads, so a request of 20 gives 8; zero or negative keeps the previous
	 * count.
	 */
	protected void setThread(int threads) {
		if(threads < 1) return;
		if(threads <= maxThreads) {
			this.threadCount = threads;
		}else {
			this.threadCount = maxThreads;
		}
	}

	/**
	 * Starts every worker, then waits until the latch reaches zero; an interrupt propagates to the
	 * caller.
	 */
	protected void prepare() throws InterruptedException {
		int size = (this.threads == null?0:this.threads.length);
		for(int i=0; i<size; i++) {
			this.threads[i].start();
		}
		this.latch.await();
	}
	
	/**
	 * Number of progress steps already reported; shared by all workers and changed only under
	 * nextJob's lock.
	 */
	private int lastStep = 0;
	/**
	 * Synchronized so that reading current, advancing it and bumping lastStep are atomic across
	 * workers; returns false once every column has been claimed.
	 */
	protected synchronized boolean nextJob(ColProcessor cp, ColThread ct) {
		MessageManager mm = EngineMessage.get();
		if(this.current < this.end) {
			if(mode == (byte)1) {
				// current - end + jobCount equals the number of columns already claimed. The
				// product is computed in int and floored before widening, so with jobCount 14 and
				// 4 claimed, 28/14 gives 2, and lastStep moves 0 to 1, reporting 20. At most one
				// step is reported per call.
				double percent = 7*(this.current - this.end + this.jobCount)/this.jobCount;
				if(percent > this.lastStep){
					this.lastStep++;
					Prepare3.outPercent(messageHandler, mm, this.lastStep*10+10, scale, part);
				}
			}else if(mode == (byte)11) {
				double percent = 3*(this.current - this.end + this.jobCount)/this.jobCount;
				if(percent > this.lastStep){
					this.lastStep++;
					Prepare3.outPercent(messageHandler, mm, this.lastStep*10+10, scale, part);
				}
			}else if(mode == (byte)12) {
				// 2.5 is a double, so this ratio is not floored. It stays below 2.5, giving
				// reports of 60 and 70 at most.
				double percent = 2.5*(this.current - this.end + this.jobCount)/this.jobCount;
				if(percent > this.lastStep){
					this.lastStep++;
					Prepare3.outPercent(messageHandler, mm, this.lastStep*10+50, scale, part);
				}
			}else if(mode == (byte)21) {
				double percent = 7*(this.current - this.end + this.jobCount)/this.jobCount;
				if(percent > this.lastStep){
					this.lastStep++;
					RePrepare3.outPercent(messageHandler, mm, this.lastStep*10+10, scale, part);
				}
			}else if(mode == (byte)31) {
				double percent = 2*(this.current - this.end + this.jobCount)/this.jobCount;
				if(percent > this.lastStep){
					this.lastStep++;
					Prepare3.outPercent(messageHandler, mm, this.lastStep*10+10, scale, part);
				}
			}else if(mode == (byte)32) {
				double percent = 4*(this.current - this.end + this.jobCount)/this.jobCount;
				if(percent > this.lastStep){
					this.lastStep++;
					Prepare3.outPercent(messageHandler, mm, this.lastStep*10+40, scale, part);
				}
			}

			byte ctype = this.types == null?(byte)1:this.types[this.current];
			String cn = this.colNames.get(this.current);
			int ci = this.colIndexes[this.current];
			VarRec vr = this.prepRecord.getVRs()==null?null:(VarRec)this.prepRecord.getVRs().get(this.current);
			// Reuses the caller's ColProcessor instead of creating a new one for each column.
			cp.set(ci, cn, ctype);
			ct.setVarRec(this.current, vr);
			// Incremented only after all lookups, so each index is handed to exactly one worker.
			this.current++;
			return true;
		}else {
			return false;
		}
	}
			
	
}
