/*
 * Starts an external Python socket server script as a detached OS process, checks whether it is up
 * by connecting to its TCP port, and stops it with a quit request plus an optional kill by port.
 * startPythonServer runs python() on a background thread, and python() stores the configured port
 * in the shared static serverPort, which isPythonServerStarted and stopPythonServer read. The
 * static initializer also fills serverPort from the config, so probing or stopping works even if
 * nothing was started in this run. The result of a model check is cached after the first success.
 * The nested watch threads log every non-blank line of a process stream until setOver(true) is
 * called.
 */
package com.renrorex.datamine.server;

import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.renrorex.datamine.function.ExPy;
import com.renrorex.datamine.function.ImVerifyModel;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.network.ImHelpThread;
import com.renrorex.datamine.network.InfoListener;
import com.renrorex.datamine.network.ModelBuilder;
import com.renrorex.datamine.network.SocketClient;

import java.io.File;
import java.util.Scanner;

public class PythonServerManager {
	/**
	 * Holds the last process launched; on Windows without console debug it is replaced by the
	 * consoleApp.exe process.
	 */
	private static Process process = null;
	private static final String PYTHON = "python";
	/**
	 * Null means the model check has not yet succeeded; any non-null value is returned from then
	 * on without checking again.
	 */
	private static Boolean tensorFlowSupported;
	private static int serverPort;
	static{
		try{
			ModelBuilder.preInitMessagePack();
		}catch(Throwable t){
			DMUtils.error(t);
		}
		tensorFlowSupported = null;
		serverPort = ConfigOptions.iPythonServerPort;
	}
	
	public static void startPythonServer(String logDir){
		startPythonServer(logDir, false);
	}

	public static void startPythonServer(final String logDir,
			boolean waitForStart) {

		// The launch runs on its own thread because python() blocks in waitFor until the launched
		// process exits.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					String pyPath = IDEUtils.getAbsolutePath("python/MainSocketServer.py");
					int res = python(pyPath, logDir);
					// The shell wrapper exits once it has detached the server, so res is the
					// wrapper's exit code; -1 means the launch threw.
					if(res>=0){
						DMUtils.debug("Start MainSocketServer.");
					}												
					
				} catch (Exception e) {
					DMUtils.error(e);
				}
			}
		};
		t.start();

		if (waitForStart) {
			long startTime = System.currentTimeMillis();
			// The deadline is fixed at 60 s after the start, while the interval grows to 60 s
			// after the first message at 10 s, so at most one waiting message is printed.
			long deadline = startTime + 60000L;
			long TIME_INTERVAL = 10000;// 10 seconds
			// Polls with no sleep until the port accepts a connection, at most 60 seconds (a missing
			// interpreter never opens the port). The first message comes after 10 s.
			while (!isPythonServerStarted() && System.currentTimeMillis() < deadline) {
				long curTime = System.currentTimeMillis();
				if (curTime - startTime > TIME_INTERVAL) {
					DMUtils.info("Waiting for MainSocketServer to start.");
					
					startTime = curTime;
					TIME_INTERVAL = 60000;
				}
			}
			// Logged even when the loop ended because the deadline passed without a connection.
			DMUtils.debug("MainSocketServer started.");
		}
	}
	
	public static int python(String pyFile, String slogDir){
		String pythonExe;
		// Falls back to "python" from the PATH when no usable interpreter path is configured.
		if(!StringUtils.isValidString(ExPy.getPythonPath())){
			pythonExe = PYTHON;
		}else{
			pythonExe = ExPy.getPythonPath();
		}
		
		File logDir = new File(slogDir);
		File pythonLogDir = new File(logDir, "python");
		// mkdir creates only this last level, so the log directory itself must already exist.
		if (!pythonLogDir.exists())
			pythonLogDir.mkdir();

		// Refreshed here so that later probes and stops use the same port that is passed to the
		// script.
		serverPort = ConfigOptions.iPythonServerPort;		
		boolean isWindows = IDEUtils.isWindowsOS();
		String []cmds = null;
		if(isWindows){
			// The first quoted argument to start is taken as the window title, and /min opens the
			// window minimized; start returns without waiting for the script.
			cmds = new String [10];
			cmds[0] = "cmd";
			cmds[1] = "/C";
			cmds[2] = "start";
			cmds[3] = "\"py_cmd_ymodel\"";

			cmds[4] = "/min";

			cmds[5] = pythonExe;
			cmds[6] = pyFile;			
			cmds[7] = pythonLogDir.getAbsolutePath();
			cmds[8] = ConfigOptions.iPythonServerPort + "";
			cmds[9] = ConfigOptions.iPythonProcessNumber + "";
		}else { //for mac os or linux
			// Under sh -c the word after the command string becomes $0, so "nohup" fills $0 and
			// "$@" expands to the interpreter, script and its arguments, which run detached with
			// output in nohup.log.
			cmds = new String [9];
			cmds[0] = "sh";
			cmds[1] = "-c";
			cmds[2] = "nohup \"$@\" > nohup.log 2>&1 &";
			cmds[3] = "nohup";
			cmds[4] = pythonExe;
			cmds[5] = pyFile;
			cmds[6] = pythonLogDir.getAbsolutePath();
			cmds[7] = ConfigOptions.iPythonServerPort + "";
			cmds[8] = ConfigOptions.iPythonProcessNumber + "";
		}	
		// The logged command leaves out the process count argument.
		Logger.debug("\"" + pythonExe + "\" \"" + pyFile + "\" \"" + pythonLogDir.getAbsolutePath() + "\" "
				+ ConfigOptions.iPythonServerPort);
		
		try{ 
			process = Runtime.getRuntime().exec(cmds);	
			
			boolean bDebug = ConfigOptions.bConsoleDebug;		
			if(isWindows && !bDebug){
				// consoleApp.exe is expected in the same folder as the script; the waitFor below
				// then waits on this process instead of the launcher.
				String sApp = pyFile.replace("MainSocketServer.py", "consoleApp.exe");
				cmds = new String [3];
				cmds[0] = "cmd";
				cmds[1] = "/C";
				cmds[2] = sApp;		
				process = Runtime.getRuntime().exec(cmds);
			} 			
			
			int res = process.waitFor();
			
			return res;
		}catch(Exception e){
			DMUtils.error(e);
			return -1;
		}
	}

	public static void stopPythonServer() {
		stopPythonServer(true);
	}

	public static void stopPythonServer(boolean doKill) {
		// The 200 ms pause gives the server time to handle the quit request before the kill by
		// port; all failures are swallowed, so stopping never throws.
		try{ImHelpThread.doQuit(ConfigOptions.sPythonHost, serverPort);
		Thread.sleep(200);
		}catch(Throwable e){
			
		}
		
		if(doKill){
			try{ImHelpThread.doKillProcessWithPort(serverPort);
			}catch(Throwable e){
				
			}
		}
	}
	
	

	/**
	 * True only when a connection to the configured host on serverPort succeeds.
	 */
	public static boolean isPythonServerStarted() {
		return SocketClient.isNetworkConnect(ConfigOptions.sPythonHost,
				serverPort);
	}
	
	public static boolean isTensorFlowSupport(){
		if(tensorFlowSupported!=null) return tensorFlowSupported;
		
		try{
			// Records from the check are ignored and only its info messages are logged.
			tensorFlowSupported = ImVerifyModel.verifyModel(new InfoListener(){

				@Override
				public void recordReceived(BaseRecord r) {
				}

				@Override
				public void infoReceived(String info) {
					DMUtils.info(info);
				}
			});
			
			return tensorFlowSupported;
		}catch(Exception e){
			DMUtils.error(e);
			// Failure is not cached, so the next call runs the check again.
			return false;
		}
	}

	/**
	 * Logs the process's standard output; after the stream ends the outer loop keeps checking the
	 * flag until setOver(true) is called.
	 */
	static class WatchThread extends Thread { 
		Process p; 
		boolean over;  
	
		public WatchThread(Process p) {	
			this.p = p;
			this.over = false;
		}
	
		public void run() {
			if (p == null)
				return;
			Scanner br = null;
	
			try {
				br = new Scanner(p.getInputStream());
				while (p != null && !this.over) {
					while (br.hasNextLine()) {
						String tempStream = br.nextLine();
						// Blank or whitespace-only lines are skipped.
						if (tempStream.trim() != null && !tempStream.trim().equals("")) {
							DMUtils.info(tempStream);
						}
					}
				}
			} catch (Exception e) {
				DMUtils.error(e);
			} finally {
				if (br != null) {
					br.close();
				}
			}
		}
	
		public void setOver(boolean over) {
			this.over = over;
		}

	}
	
	/**
	 * Does the same as WatchThread on standard output, with the process held in a field named
	 * process.
	 */
	static class WatchThread_2 extends Thread {
		Process process;
		boolean over;
	
		public WatchThread_2(Process p) {
			this.process = p;
			this.over = false;
		}
	
		public void run() {
			if (process == null)
				return;
			Scanner br = null;
	
			try {
				br = new Scanner(process.getInputStream());
				while (process != null && !this.over) {
					while (br.hasNextLine()) {
						String tempStream = br.nextLine();
						if (tempStream.trim() != null &&!tempStream.trim().equals("")) {
							DMUtils.info(tempStream);
						}
					}
				}
			} catch (Exception e) {
				DMUtils.error(e);
			} finally {
				if (br != null) {
					br.close();
				}
			}
		}
	
		public void setOver(boolean over) {
			this.over = over;
		}
	}
	
	/**
	 * Does the same as WatchThread, but on the process's error stream, logging at info level.
	 */
	static class WatchErrorThread extends Thread { 
		Process p; 
		boolean over;  
	
		public WatchErrorThread(Process p) {	
			this.p = p;
			this.over = false;
		}
	
		public void run() {
			if (p == null)
				return;
			Scanner br = null;
	
			try {
				br = new Scanner(p.getErrorStream());
				while (p != null && !this.over) {
					while (br.hasNextLine()) {
						String tempStream = br.nextLine();
						if (tempStream.trim() != null && !tempStream.trim().equals("")) {
							DMUtils.info(tempStream);
						}
					}
				}
			} catch (Exception e) {
				DMUtils.error(e);
			} finally {
				if (br != null) {
					br.close();
				}
			}
		}
	
		public void setOver(boolean over) {
			this.over = over;
		}

	}
	
	static class WatchErrorThread_2 extends Thread {
		Process process;
		boolean over;
	
		public WatchErrorThread_2(Process p) {
			this.process = p;
			this.over = false;
		}
	
		public void run() {
			if (process == null)
				return;
			Scanner br = null;
	
			try {
				br = new Scanner(process.getErrorStream());
				while (process != null && !this.over) {
					while (br.hasNextLine()) {
						String tempStream = br.nextLine();
						if (tempStream.trim() != null &&!tempStream.trim().equals("")) {
							DMUtils.info(tempStream);
						}
					}
				}
			} catch (Exception e) {
				DMUtils.error(e);
			} finally {
				if (br != null) {
					br.close();
				}
			}
		}
	
		public void setOver(boolean over) {
			this.over = over;
		}
	}
}
