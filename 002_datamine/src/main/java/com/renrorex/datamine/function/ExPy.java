/*
 * Expression function that runs a Python script in a child process and returns its exit code.
 * calculate evaluates its single argument as the script path and passes it to python, which takes
 * the interpreter from the shared static path, or the bare command python when none is valid. It
 * starts the process and two watcher threads that print its output and error lines while the
 * caller waits, and tells them to stop once the process ends. A second python overload takes a
 * full command array and records the process in a caller's list so it can be ended from outside.
 */
package com.renrorex.datamine.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.common.Types;
import com.quatafen.dm.Context;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.resources.EngineMessage;

import java.io.File;
import java.util.List;
import java.util.Scanner;

public class ExPy extends Function {
	
	//将PythonHome设置为静态，可以一次配置，到处使用，用于执行python程序
	public static String pythonPath = "D:/tools/Python/Python36";
	
	//静态存储路径
	private static String filePath = "D:/files/datamineFiles/model/Demo2";
	
	//参数是py文件路径
	public Object calculate(Context ctx) {
		// Only a single plain argument is accepted; a missing or composite parameter raises an
		// invalid-parameter error.
		if(param!=null && param.isLeaf()) {
			Expression param1 = this.param.getLeafExpression();			
			Object result1 = param1.calculate(ctx);
			// A null path yields null without starting a process, and a non-String raises a type
			// error.
			if(result1== null) {
				return null;
			}else if(!(result1 instanceof String)){
				MessageManager mm = EngineMessage.get();
				throw new RQException("execute python" + mm.getMessage("function.paramTypeError"));
			}
			try {
				int res = python((String)result1);
				return new Integer(res);
			} catch (Exception e) {
				e.printStackTrace();
				return Boolean.FALSE;
			}
		}else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("execute python" + mm.getMessage("function.invalidParam"));
		}
	}
	/**
	 * 调用python的py脚本
	 * @param cmd 命令语句
	 * @return
	 */
	protected int python(String cmd) {  		
		String pythonPath;
		if(!StringUtils.isValidString(getPythonPath())) {
			pythonPath = "python";			
		}else{
			File pythonFile = new File(getPythonPath());
			pythonPath = pythonFile.getAbsolutePath();
		}
		// Each array element is passed as one argument, so a script path containing spaces is not
		// split.
		String[] cmds = { pythonPath, cmd }; //第一个参数指定python解释器程序，其后是python脚本参数
		WatchThread wt = null;
		try {
			Process proc = Runtime.getRuntime().exec(cmds);
			//启动读输出流进程
			wt = new WatchThread(proc);
			wt.start();
			WatchErrorThread wt1 = new WatchErrorThread(proc);
			wt1.start();
			
			int res = proc.waitFor();
			// setOver only ends the watchers' outer loop; each stays in hasNextLine until its
			// stream reaches its end.
			wt.setOver(true); //试图关闭读线程
			wt1.setOver(true);
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			return -1; //异常时给出一个结果
		}
	}
	/**
	 * 调用python的py脚本
	 * @param cmds 命令数组
	 * @param procs 进程列表，为了能强行终止
	 * @return
	 */
	public int python(String[] cmds, List<Process> procs) {  			
		String pythonPath;
		if(!StringUtils.isValidString(getPythonPath())) {
			pythonPath = "python";			
		}else{
			pythonPath = getPythonPath();
		}
		// cmds[0] is overwritten with the interpreter, so callers put the script and its arguments
		// from index 1; unlike the one-argument form, the path is not made absolute.
		cmds[0] = pythonPath;
		WatchThread wt = null;
		try {
			Process proc = Runtime.getRuntime().exec(cmds);
			// The process is added before waiting, so another thread holding procs can destroy it
			// while this call blocks.
			if(procs!=null) procs.add(proc);//可以结束
			//启动读输出流进程
			wt = new WatchThread(proc);
			wt.start();
			
			WatchErrorThread wt1 = new WatchErrorThread(proc);
			wt1.start();
			
			int res = proc.waitFor();
			wt.setOver(true); //试图关闭读线程
			wt1.setOver(true);
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			return -1; //异常时给出一个结果
		}
	}	
	public static void setPythonPath(String path) {
		pythonPath = path;
	}
	public static String getPythonPath() {
		return pythonPath;
	}
	public static void setFilePath(String path) {
		filePath = path;
	}
	public static String getFilePath() {
		return filePath;
	}
	/**
	 * 监视过程信息并输出到控制台
	 */
	protected class WatchThread extends Thread {
		Process process;
		/**
		 * volatile because setOver is called from the thread running python while this thread
		 * reads the flag.
		 */
		volatile boolean over;
		public WatchThread(Process p){
			process = p;
			over = false;			
		}
		public void run(){
			if(process == null) return;
			Scanner br = null;
			try {
				br = new Scanner(process.getInputStream());
				while (process!=null && !over) {
					while(br.hasNextLine()) {
						String tempStream = br.nextLine();
						// Blank lines are skipped; the rest are printed as they arrive.
						if(tempStream.trim()!=null && !tempStream.trim().equals("")) {
							System.out.println(tempStream);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				if(br!=null) br.close();
			}
		}
		
		public void setOver(boolean over) {
			this.over = over;
		}
	}

	/**
	 * 监视错误流信息并输出到控制台
	 */
	protected class WatchErrorThread extends Thread {
		Process process;
		volatile boolean over;
		public WatchErrorThread(Process p){
			process = p;
			over = false;			
		}
		public void run(){
			if(process == null) return;
			Scanner br = null;
			try {
				// Error lines are also printed to standard output, not to standard error.
				br = new Scanner(process.getErrorStream());
				while (process!=null && !over) {
					while(br.hasNextLine()) {
						String tempStream = br.nextLine();
						if(tempStream.trim()!=null && !tempStream.trim().equals("")) {
							System.out.println(tempStream);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				if(br!=null) br.close();
			}
		}
		
		public void setOver(boolean over) {
			this.over = over;
		}
	}

	public static void main(String[] args) {	
		try {
			Object n = Types.getProperData((byte) 61, "a,b,c,43");
			System.out.println(n);
		} catch (Exception e) {
		}
	}
}
