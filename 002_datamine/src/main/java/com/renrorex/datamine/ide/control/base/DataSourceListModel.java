/*
 * Fills a data source list model from database configurations, wrapping each one in a DataSource
 * unless its name is already taken.
 */
package com.renrorex.datamine.ide.control.base;

import com.quatafen.common.DBConfig;
import com.quatafen.ide.common.DataSource;
import com.renrorex.datamine.metadata.DMUtils;

import java.util.List;

public class DataSourceListModel extends
		com.quatafen.ide.common.DataSourceListModel
{

	private static final long	serialVersionUID	= 1L;

	public DataSourceListModel(List<DBConfig> dbList)
	{
		super();
		loadDataSources(dbList);
	}

	protected void loadDataSources(List<DBConfig> dbList)
	{
		if (dbList != null)
			for (int i = 0; i < dbList.size(); i++)
			{
				DBConfig db = (DBConfig) dbList.get(i);
				// When existDSName reports the name as taken, the later configuration is skipped
				// and only a notice is logged. A null list leaves the model unchanged.
				if (existDSName(db.getName()))
					DMUtils.error("Notice: datasource[ " + db.getName()
							+ " ] exist, ignore.");
				else
				{
					DataSource ds = new DataSource(db);
					addElement(ds);
				}
			}
	}

}
