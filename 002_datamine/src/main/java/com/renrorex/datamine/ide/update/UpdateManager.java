/*
 * Checks for a newer release and offers its download page. The local version comes from the
 * "version" entry of a key=value file at start.home/update/server.txt, read by loadUpdateConfig
 * through readProperties. The server version comes from ServiceUtil. checkUpdate compares the two
 * and either hands off to showUpdateDialog or reports that the install is current. The isStarting
 * flag suppresses the "already latest" message and is the only case in which a forced update is
 * possible.
 */
package com.renrorex.datamine.ide.update;

import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.resources.ManageMsg;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.ServiceUtil;
import com.renrorex.datamine.ide.dialog.DialogCheckUpdate;
import com.renrorex.datamine.metadata.DMUtils;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.swing.JOptionPane;

public class UpdateManager {
	/**
	 * Returns true only when the install is up to date. It returns false when the config is
	 * absent, when the server call fails, or when an update was offered. Versions compare as
	 * strings, character by character: "2.1" is newer than "2.0" because '1' > '0'.
	 */
	public static boolean checkUpdate(boolean isStarting) throws Exception{
		HashMap<String, String> map = loadUpdateConfig();
		if (map == null) return false;
		String localVersion = map.get("version");
		String serverVersion;
		try{
			serverVersion = getServerVersion();
		}catch(Exception e){
			// An RQException is shown with its own detail under a prefix message; any other
			// failure is replaced by a generic error text.
			if (e!=null && e instanceof RQException){
				GM.showException(MINING.getInstance(), e, true, 
						IDEUtils.getLogoIcon(), 
						IdeCommonMessage.get().getMessage("updatemanager.premessage"));
			}else{
				GM.showException(MINING.getInstance(), 
						IdeCommonMessage.get().getMessage("updatemanager.errormsg"), 
						true, IDEUtils.getLogoIcon(), null);
			}
			return false;
		}
		if (serverVersion.compareTo(localVersion)>0){
			// The URL comes from IDEUtils.getDownloadUrl, not from this class's getDownloadUrl,
			// which reads server.txt.
			String downloadUrl = IDEUtils.getDownloadUrl();
			showUpdateDialog(isStarting, downloadUrl);
		}else{
			if (!isStarting)
				JOptionPane.showMessageDialog(MINING.getInstance(), 
						ManageMsg.get().getMessage("update.islatest"));
			return true;
		}
		return false;
	}
	
	public static String getServerVersion() throws Exception{
		String serverVersion = ServiceUtil.getVersion("mining");
		return serverVersion;
	}
	
	/**
	 * Returns null when server.txt cannot be located or has no downloadUrl entry.
	 */
	public static String getDownloadUrl() throws Exception{
		HashMap<String, String> map = loadUpdateConfig();
		if (map == null) return null;
		String downloadUrl = map.get("downloadUrl");
		return downloadUrl;
	}
	
	/**
	 * Returns null as soon as start.home is unset or invalid, the update folder is missing, or
	 * server.txt is missing, so callers treat all three cases as "no update configuration".
	 */
	private static HashMap<String, String> loadUpdateConfig() throws Exception{
		String installPath = System.getProperty("start.home");
		if (!StringUtils.isValidString(installPath)) return null;
		File updateDir = new File(installPath, "update");
		if (!updateDir.exists()) return null;
		File updateFile = new File(updateDir, "server.txt");
		if (!updateFile.exists()) return null;
		HashMap<String, String> map = readProperties(new FileInputStream(updateFile));
		return map;
	}
	
	private static void showUpdateDialog(boolean isStarting, String downloadUrl){
		// A forced dialog is possible only during startup, and only when DMUtils.forceUpdate
		// agrees.
		boolean forceUpdate = isStarting && DMUtils.forceUpdate();
		DialogCheckUpdate dcu = new DialogCheckUpdate(forceUpdate, MINING.getRealTitle());
		// With no main window to inherit from, the dialog sets the logo itself when one is
		// available.
		if (MINING.getInstance() == null){
			Image image = IDEUtils.getLogoImage();
			if (image != null) dcu.setIconImage(image);
		}
		dcu.setVisible(true);
		int option = dcu.getOption();
		// Option 0 opens the download page in the browser. Browse failures are shown to the user
		// rather than thrown to the caller.
		if (option == 0){
			try {
				GM.browse(downloadUrl);
			} catch (Throwable t) {
				IDEUtils.showException(t);
			}
		}
	}
	
	/**
	 * Splits each line at its first '=' and trims both sides, so "url = a=b" yields key "url" and
	 * value "a=b". Blank lines and lines without '=' are skipped, and a repeated key keeps its
	 * last value. Text is decoded with the platform default charset.
	 */
	public static HashMap<String, String> readProperties(InputStream is) throws IOException {
		HashMap<String, String> map = new HashMap<String, String>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.trim().length() == 0)
					continue;
				int pos = line.indexOf("=");
				if (pos < 0) continue;
				String key = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();
				map.put(key, value);
			}
		} finally {
			// The finally block closes the input stream and reader, and any exception raised while
			// closing is swallowed.
			try {
				is.close();
				br.close();
			} catch (Exception e) {
			}
		}
		return map;
	}
}
