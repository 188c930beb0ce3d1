// Stand-in for the engine's com.quatafen.ide.common.DataSourceListModel: only the members this project calls.
package com.quatafen.ide.common;

import javax.swing.DefaultListModel;

/** Swing list model of data sources, with look-up by name. */
public class DataSourceListModel extends DefaultListModel<DataSource> {
	private static final long serialVersionUID = 1L;

	public DataSource getDataSource(int i) {
		return get(i);
	}

	/** The first data source with this name, or null. */
	public DataSource getDataSource(String name) {
		for (int i = 0; i < size(); i++) {
			DataSource ds = get(i);
			if (ds != null && name != null && name.equals(ds.getName())) return ds;
		}
		return null;
	}

	public boolean existDSName(String name) {
		return getDataSource(name) != null;
	}
}
