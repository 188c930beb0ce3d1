/*
 * Worker thread that repeatedly runs one preparation step of a ColProcessor, chosen by its mode,
 * then asks MulThread for the next job until nextJob returns false. Results of the prepare and
 * prepare1 steps are stored in the shared PrepRecord under this thread's column number; the other
 * modes use the VarRec given by the constructor or setVarRec. The latch is counted down when the
 * loop ends, also after an exception, so a thread waiting on it is released.
 */
package com.renrorex.datamine.function;

import com.renrorex.datamine.function.prec.VarRec;

import java.util.concurrent.CountDownLatch;

public  class ColThread extends Thread{
	private boolean running = true;
	private MulThread mulThread;
	private ColProcessor processor;//数据处理程序
	
	/**
	 * Column number under which prepare results are stored; it stays 1 until setVarRec changes it.
	 */
	private int col=1;//列号
	private PrepRecord prepRecord;//准备阶段的采集信息
	private CountDownLatch latch;//全局latch
	private VarRec varRec;//变量记录
	private byte mode = MODE_PREP;//模式

	protected static final byte MODE_PREP = 1;
	protected static final byte MODE_PREP1 = 11;
	protected static final byte MODE_PREP2 = 12;
	protected static final byte MODE_REPREP = 21;
	protected static final byte MODE_REPREP1 = 31;
	protected static final byte MODE_REPREP2 = 32;
	
	protected ColThread(MulThread mt,ColProcessor proc, byte mode, PrepRecord pr,VarRec vr,CountDownLatch cdl){
		mulThread = mt;
		processor = proc;
		this.mode = mode;
		prepRecord = pr;
		this.running = true;
		this.latch = cdl;
		varRec = vr;
	}
	protected void setVarRec(int c,VarRec vr){
		col = c;
		varRec = vr;
	}
	@Override
	public void run() {
		try{
			while(running){
				if(mode == MODE_PREP){
					VarRec vr = processor.prepare(prepRecord);
					prepRecord.setVR(col, vr);
				}else if(mode == MODE_PREP1){
					VarRec vr = processor.prepare1(prepRecord);
					prepRecord.setVR(col, vr);
				}else if(mode == MODE_PREP2){
					processor.prepare2(prepRecord,varRec);
				}else if(mode == MODE_REPREP){
					processor.reprepare(prepRecord,varRec);
				}else if(mode == MODE_REPREP1){
					processor.reprepare1(prepRecord,varRec);
				}else if(mode == MODE_REPREP2){
					processor.reprepare2(prepRecord,varRec);
				}
				running = mulThread.nextJob(this.processor,this);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			this.latch.countDown();
		}
		
	}
}
