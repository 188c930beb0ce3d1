/*
 * Sends one serialized DMRequest per call over a fresh URL connection to serverUrl and reads back
 * either a DMResponse object or raw file bytes. The static sessionId is stamped on every outgoing
 * request and replaced from every response, so all callers in the JVM share one server session;
 * setServerUrl must run before the first call.
 */
package com.renrorex.datamine.server;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DMClient {
	private static String sessionId;
	public static String serverUrl;
	public static void setServerUrl(String url) {
		serverUrl = url;
	}
	public static DMResponse getResponse(DMRequest req) throws Exception {
		OutputStream os = null;
		InputStream is = null;
		try {
			URL url = new URL(serverUrl);
			URLConnection uc = url.openConnection();
			// Zero disables both timeouts, so a call waits as long as the server takes.
			uc.setConnectTimeout(0);
			uc.setReadTimeout(0);
			uc.setDoInput(true);
			uc.setDoOutput(true);
			os = uc.getOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(os);
			req.setSessionId(sessionId);
			oos.writeObject(req);
			is = uc.getInputStream();
			ObjectInputStream ois = new ObjectInputStream(is);
			DMResponse res = (DMResponse) ois.readObject();
			// Saved before the error check, so an id issued by the server survives a failed
			// request.
			sessionId = res.getSessionId();
			String error = res.getError();
			// A null or whitespace-only error counts as success.
			if (error != null && error.trim().length() > 0) {
				throw new Exception(error);
			}
			return res;
		} finally {
			try {
				os.close();
			} catch (Throwable t) {
			}
			try {
				is.close();
			} catch (Throwable t) {
			}
		}
	}

	public static void getFile(DMRequest req) throws Exception {
		OutputStream os = null;
		InputStream is = null;
		try {
			URL url = new URL(serverUrl);
			URLConnection uc = url.openConnection();
			uc.setConnectTimeout(0);
			uc.setReadTimeout(0);
			uc.setDoInput(true);
			uc.setDoOutput(true);
			os = uc.getOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(os);
			req.setSessionId(sessionId);
			oos.writeObject(req);
			// This is the local path to write to; the body is copied there in 10 KB chunks instead
			// of being deserialized.
			String saveName = (String) req.getParam("saveName");
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(saveName);
				is = uc.getInputStream();
				byte[] buf = new byte[1024 * 10];
				int l;
				while ((l = is.read(buf)) != -1) {
					fos.write(buf, 0, l);
				}
			} finally {
				try {
					fos.close();
				} catch (Throwable t) {

				}
			}
		} finally {
			try {
				os.close();
			} catch (Throwable t) {
			}
			try {
				is.close();
			} catch (Throwable t) {
			}
		}
	}
}
