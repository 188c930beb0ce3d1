package com.renrorex.datamine.server;

import com.quatafen.common.StringUtils;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.ServerConfig;
import com.renrorex.datamine.metadata.DMUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Descriptor of a remote mining server for the client: its address, its title and, when it was
 * asked, the number of tasks it is running. The servers come from ConfigOptions.recentServers.
 */
public class DMServer {
	private String url;
	private String title;
	/** Task count reported by the server; -1 when it was not asked */
	private long taskNumber = -1;

	public DMServer(String url) {
		this(url, null);
	}

	public DMServer(String url, String title) {
		this.url = url;
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public long getTaskNumber() {
		return taskNumber;
	}

	/**
	 * The title, or the address when there is no title.
	 */
	public String toString() {
		if (StringUtils.isValidString(title)) {
			return title;
		}
		return url;
	}

	/**
	 * Servers that hold data: every configured server, in the configured order. Entries without an
	 * address are left out.
	 */
	public static DMServer[] getAvailableDMServer() {
		List<DMServer> list = new ArrayList<DMServer>();
		List<ServerConfig> servers = ConfigOptions.recentServers;
		if (servers != null) {
			for (ServerConfig sc : servers) {
				if (sc != null && StringUtils.isValidString(sc.getUrl())) {
					list.add(new DMServer(sc.getUrl().trim(), sc.getTitle()));
				}
			}
		}
		return list.toArray(new DMServer[list.size()]);
	}

	/**
	 * Servers that can take a task now: the configured servers that answer the task-number request,
	 * the least loaded first (the configured order on a tie). A server that fails to answer is left
	 * out.
	 */
	public static DMServer[] getAvailableDMServerOfTask() {
		DMServer[] servers = getAvailableDMServer();
		List<DMServer> list = new ArrayList<DMServer>();
		for (DMServer server : servers) {
			try {
				long n = IDEClient.getTaskNumber(server.url);
				if (n < 0) {
					continue;
				}
				server.taskNumber = n;
				list.add(server);
			} catch (Throwable t) {
				DMUtils.error(t);
			}
		}
		// Collections.sort is stable, so equal loads keep the configured order.
		Collections.sort(list, new Comparator<DMServer>() {
			public int compare(DMServer s1, DMServer s2) {
				return s1.taskNumber < s2.taskNumber ? -1 : (s1.taskNumber == s2.taskNumber ? 0 : 1);
			}
		});
		return list.toArray(new DMServer[list.size()]);
	}
}
