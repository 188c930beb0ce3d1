// Stand-in for the engine's com.quatafen.parallel.UnitContext: only the members this project calls.
package com.quatafen.parallel;

import java.util.List;

public class UnitContext {
	/**
	 * Whether ip lies in one of the ranges startIPs[i]..endIPs[i] (the lists are parallel). A null
	 * or blank end means the single address start. IPv4 addresses are compared part by part, and
	 * a '*' part matches any value; other text (IPv6, host names) must equal the start text. A
	 * leading '/' is ignored. No ranges: false.
	 */
	public static boolean checkClientIP(String ip, List<String> startIPs, List<String> endIPs) {
		if (ip == null || startIPs == null) return false;
		int[] addr = parse(ip, 0);
		for (int i = 0; i < startIPs.size(); i++) {
			String start = startIPs.get(i);
			if (start == null || start.trim().length() == 0) continue;
			String end = endIPs != null && i < endIPs.size() ? endIPs.get(i) : null;
			if (end == null || end.trim().length() == 0) end = start;
			int[] lo = parse(start, 0), hi = parse(end, 255);
			if (addr == null || lo == null || hi == null) {
				if (clean(ip).equalsIgnoreCase(clean(start))) return true;
			} else if (cmp(addr, lo) >= 0 && cmp(addr, hi) <= 0) {
				return true;
			}
		}
		return false;
	}

	private static String clean(String s) {
		s = s.trim();
		return s.startsWith("/") ? s.substring(1) : s;
	}

	/** The four parts of an IPv4 address, a '*' part as wild; null for other text. */
	private static int[] parse(String text, int wild) {
		String[] p = clean(text).split("\\.", -1);
		if (p.length != 4) return null;
		int[] parts = new int[4];
		for (int i = 0; i < 4; i++) {
			if (p[i].equals("*")) {
				parts[i] = wild;
				continue;
			}
			if (!p[i].matches("\\d{1,3}")) return null;
			parts[i] = Integer.parseInt(p[i]);
			if (parts[i] > 255) return null;
		}
		return parts;
	}

	private static int cmp(int[] a, int[] b) {
		for (int i = 0; i < 4; i++) {
			if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
		}
		return 0;
	}
}
