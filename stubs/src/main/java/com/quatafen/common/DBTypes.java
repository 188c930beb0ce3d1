// Stand-in for the engine's com.quatafen.common.DBTypes: only the members this project calls.
package com.quatafen.common;

/** Database kinds: the code of a kind is its index in NAMES. */
public class DBTypes {
	private static final String[] NAMES = { "UNKNOWN", "ORACLE", "SQLSERVER", "DB2", "MYSQL",
			"POSTGRESQL", "H2", "SQLITE", "HSQLDB", "DERBY", "ACCESS", "TERADATA", "INFORMIX", "SYBASE" };

	/** The code of a kind's name (case ignored); 0 (UNKNOWN) for any other text. */
	public static int getDBType(String name) {
		if (name != null) {
			name = name.trim();
			for (int i = 0; i < NAMES.length; i++) {
				if (NAMES[i].equalsIgnoreCase(name)) return i;
			}
		}
		return 0;
	}
}
