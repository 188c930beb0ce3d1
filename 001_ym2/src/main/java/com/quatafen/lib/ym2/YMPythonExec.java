package com.quatafen.lib.ym2;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Table;
import com.quatafen.resources.EngineMessage;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.network.ScriptModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a Python script on the configured script server: the first argument names the script, and
 * the remaining arguments are converted and passed to ScriptModel.doData, whose return value is
 * the result. A model that fails isInit yields null, and any exception is logged through
 * DMUtils.error and also yields null.
 */
public class YMPythonExec extends YMFunction {
	@Override
	public Object doQuery(Object[] objs) {
		try {
			if (objs.length < 1) {
				MessageManager mm = com.quatafen.resources.EngineMessage.get();
                throw new RQException("model"+mm.getMessage("add param error"));
			}

			// 获取参数
			String pyfile = "";
			// A non-string first argument leaves pyfile empty.
			if (objs[0] instanceof String) {
				pyfile = objs[0].toString();

				if (YMUtils.isRootPathFile(pyfile) == false) {
					// A relative name is resolved under appStore/script; with appStore
					// "/data/app", "a.py" becomes "/data/app/script/a.py" on a "/" separator.
					String storePath = ConfigOptions.options.get("appStore").toString();
					String dir = storePath + File.separator + "script";

					pyfile = dir + File.separator + pyfile;
				}
			}

			ScriptModel cls = new ScriptModel(ConfigOptions.sPythonHost, ConfigOptions.iPythonServerPort, pyfile);
			if (cls.isInit() == false) {
				return null;
			}

			Object o = null;

			Object[] vs = null;

			List<Object> ls = new ArrayList<Object>();

			if (objs.length > 1) {
				// Converts every argument after the script name, in order.
				for (int i = 0; i < objs.length - 1; i++) {
					o = objs[i + 1];
					if (o instanceof BaseRecord) {
						BaseRecord r = (BaseRecord) o;
						// A single-field record is unwrapped to its value; records with more
						// fields are passed whole.
						if (r.getFieldCount() == 1) {
							o = r.getFieldValue(0);
						}

						ls.add(o);
					}
					else if (o instanceof Table) {
						Table t = (Table) o;
						String[] colNames = t.dataStruct().getFieldNames();
						// A one-column table whose column name contains "Member" is expanded, so
						// three members add three positional values, each unwrapped the same way;
						// any other table is passed as one value.
						if (colNames.length == 1 && colNames[0].contains("Member")) {
							for (int n = 0; n < t.length(); n++) {
								o = t.get(n + 1);
								if (o instanceof BaseRecord) {
									BaseRecord r = (BaseRecord) o;
									colNames = r.dataStruct().getFieldNames();
									if (colNames.length == 1 && colNames[0].contains("Member")) {
										o = r.getFieldValue(0);
									}
								}
	
								ls.add(o);
							}
						}
						else {
							ls.add(o);
						}
					} else {
						ls.add(o);
					}
				}
			}

			vs = ls.toArray();
			Object ret = cls.doData(vs);
			cls = null;
			return ret;
		} catch (Exception e) {
			DMUtils.error(e.getMessage());
		}

		return null;
	}

}
