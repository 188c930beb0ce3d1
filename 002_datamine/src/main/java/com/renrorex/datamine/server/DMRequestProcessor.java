/*
 * Handles one incoming request: checks the client IP, finds or creates the session, then runs the
 * request on a ProcessThread and waits for it. While it runs, the action's weight is added to the
 * shared taskWeight and the thread is registered in the session under a random process id; finally
 * removes both, so the totals stay balanced when the run throws.
 */
package com.renrorex.datamine.server;

import com.quatafen.common.RQException;
import com.quatafen.common.UUID;
import com.quatafen.parallel.UnitContext;
import com.renrorex.datamine.resources.IdeMessage;

import java.util.HashMap;
import java.util.Map;

public class DMRequestProcessor {

	/**
	 * Sum of the weights of requests now running, guarded by the DMRequestProcessor class lock.
	 */
	public static Long taskWeight = 0L;
	
	private static final String threadsKey = "KEY_THREADS";
	
	public static DMResponse process(DMRequest req, String ip) throws Throwable {
		checkClientIp(ip);
		String sessionId = req.getSessionId();
		DMSession session = null;
		if (sessionId == null || sessionId.trim().length() == 0) {	//客户端的sessionId为空，服务器新建一个会话
			session = DMSessions.newSession();
			sessionId = session.getId();
		} else {
			session = DMSessions.getSession(sessionId);
		}
		if (session == null) {	//服务器端不存在这个session，也新建一个
			session = DMSessions.newSession();
			sessionId = session.getId();
		}
		DMResponse res = new DMResponse();
		res.setSessionId(sessionId);
		// Overwritten on every request, so it holds the latest caller's address.
		session.setAttribute("IP", ip);
		int action = req.getAction();
		ProcessThread pt = new ProcessThread(req, res, session);
		String processId = UUID.randomUUID().toString();
		
		long activeTaskNumber = ServerUtils.getActionWeight(action);
		try {
			synchronized (DMRequestProcessor.class) {
				taskWeight += activeTaskNumber;
			}
			
			// Locking the session keeps concurrent requests of one session from losing each
			// other's map entries.
			synchronized (session) {
				Map<String, ProcessThread> threads = (Map<String, ProcessThread>)session.getAttribute(threadsKey);
				if (threads == null) {
					threads = new HashMap<String, ProcessThread>();
				}
				threads.put(processId, pt);
				session.setAttribute(threadsKey, threads);
			}
			
			pt.start();
			pt.join(); // wait() alone misses the end of a thread that finished first
			// The answer comes from the thread, which was given res with its session id already
			// set.
			res = pt.getDMResponse();
		} finally {
			synchronized (session) {
				Map<String, ProcessThread> threads = (Map<String, ProcessThread>)session.getAttribute(threadsKey);
				if (threads != null) {
					threads.remove(processId);
				}
			}
			synchronized (DMRequestProcessor.class) {
				taskWeight -= activeTaskNumber;
			}
		}
		return res;
	}

	/**
	 * Returns at once when IP checking is off in the config; otherwise an address outside the
	 * configured ranges raises an exception before any session is touched.
	 */
	private static void checkClientIp(String ip) throws Exception {
		if (!ServerVariables.config.isCheckIP()) {
			return;
		}
		if (!UnitContext.checkClientIP(ip, ServerVariables.config.getStartIPs(), ServerVariables.config.getEndIPs())) {
			throw new RQException(IdeMessage.get().getMessage("dmrequestprocessor.notvalidip", ip));
		}
	}
	
	/**
	 * Returns null until a request of this session has registered a thread; process changes this
	 * map under the session's lock.
	 */
	public static Map<String, ProcessThread> getSessionThreads(DMSession session) {
		return (Map<String, ProcessThread>)session.getAttribute(threadsKey);
	}
}
