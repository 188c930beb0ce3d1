/*
 * Command-line entry point for the data mining server. With no flag it checks the expiration and
 * opens the console window; -d starts the services without a window; -x stops running services and
 * exits first. startHttpServer loads the config, empties the temp directory, then launches the
 * Python server without waiting and starts the mining server. stopHttpServer works in the reverse
 * order: it sends the Python quit request, stops the mining server, terminates the process threads
 * of every session, clears the temp directory and optionally exits.
 */
package com.renrorex.datamine.server;

import com.quatafen.app.common.Section;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.dialog.DialogCheckExpiration;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.server.config.ConfigUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

public class ServerConsole {

	public static void main(String[] args) {
		// A single argument holding several space-separated options is split up, unless it is a drive path
		if(args.length == 1){
			String arg = args[0].trim();
			// Skipped when the second character is a colon, so "C:\Program Files\x" stays one path
			// while "-d extra" becomes ["-d", "extra"].
			if(arg.trim().indexOf(" ")>0 && arg.charAt(1)!=':'){
				Section st = new Section(arg, ' ');
				args = st.toStringArray();
			}
		}
		
		boolean isD = false;
		boolean isX = false;
		if(args.length>0){
			for(int i=0; i<args.length; i++){
				String arg = args[i].toLowerCase();
				// The class name is ignored when it is passed as an argument.
				if(arg.equalsIgnoreCase("com.renrorex.datamine.server.ServerConsole")) continue;
				
				if(arg.equals("-d")){
					isD = true;
					// The first -d or -x found wins and ends the scan.
					break;
				}else if(arg.equals("-x")){
					/**
					 * -x stops the data mining services.
					 */
					isX = true;
					break;
				}
			}
		}
		
		if(isX){
			// This call exits the JVM, so with -x neither branch below runs.
			stopHttpServer();
		}
		
		if(!isD){
			try {
				try{
					DMUtils.checkExpirationException();
				}catch(Exception e){
					ImageIcon ii = IDEUtils.getLogoIcon();
					DialogCheckExpiration dcl = new DialogCheckExpiration(MINING.getInstance(), e.getMessage(), ii==null ? null :ii.getImage());
					dcl.setVisible(true);
					// Option 99 opens the download page; the program exits in every case.
					if(dcl.getOption() == 99){
						try{
							String downloadUrl = IDEUtils.getDownloadUrl();
							IDEUtils.browse(downloadUrl);
						}catch(Exception e1){
							IDEUtils.showException(e1);
						}
					}
					
					System.exit(0);
				}
				
				try {					
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				}catch (Exception e){					
				}
					
				try{
					ServerVariables.config = ConfigUtil.load(false);
				}catch(Throwable t){
					IDEUtils.showException(t);
				}	
				
				MINING.initGlobalFontSetting();
				
				FrameServerConsole dsc = new FrameServerConsole();				
				dsc.setVisible(true);								
			} catch (Throwable t) {
				IDEUtils.showException(t);
				System.exit(0);
			}
		}else {
			/**
			 * -d starts the data process services without the console window.
			 */
			try{
				DMUtils.checkExpirationException();
			}catch(Exception e){
				e.printStackTrace();
				System.exit(0);
			}
	
			// Only the Python launch runs in the background, so the mining server may start before
			// the Python port accepts connections.
			startHttpServer();
		}
	}
	
	public static boolean startHttpServer(){
		try{
			ServerVariables.config = ConfigUtil.load();
			ServerUtils.clearTmpDir(ServerVariables.tempPath);
			
			PythonServerManager.startPythonServer(ServerVariables.logPath);
			
			MiningServer.startServer();
			
			return true;
		}catch(Exception e){
			DMUtils.error(e);
			return false;
		}
	}
	
	public static boolean stopHttpServer(){
		return stopHttpServer(true, true);
	}
	
	public static boolean stopHttpServer(boolean loadConfig, boolean exit){
		try{
			if(loadConfig){
				ConfigUtil.load();
			}
		}catch(Throwable t){
			DMUtils.error(t);
		}
		
		try{
			// Passing false sends only the quit request, with no kill by port.
			PythonServerManager.stopPythonServer(false);
		}catch(Throwable e){
			DMUtils.error(e);
		}
		
		boolean isStopped;
		try{
			MiningServer.stopServer();
			// The return value reflects only the mining server stop.
			isStopped = true;
		}catch(Throwable e){
			DMUtils.error(e);
			isStopped = false;
		}		
		
		//Stop all running threads 
		HashMap<String, DMSession> sessionMap = DMSessions.getSessions();	
		if(sessionMap != null){
			Iterator<String> ids = sessionMap.keySet().iterator();
			while(ids.hasNext()){
				String id = ids.next();
				DMSession session = sessionMap.get(id);
				if(session != null){
					Map<String, ProcessThread> threadMap = DMRequestProcessor.getSessionThreads(session);
					if(threadMap != null){
						Iterator<String> tns = threadMap.keySet().iterator();
						while(tns.hasNext()){
							String tn = tns.next();
							ProcessThread pt = threadMap.get(tn);
							if(pt != null){
								try{
									// A failure on one thread is ignored so that the remaining
									// threads are still terminated.
									DMUtils.terminateThread(pt);
								}catch(Throwable t){}
							}
						}
					}
				}
			}
		}
		
		ServerUtils.clearTmpDir(ServerVariables.tempPath);
		
		if(exit){
			System.exit(0);
		}
		
		return isStopped;
	}

}
