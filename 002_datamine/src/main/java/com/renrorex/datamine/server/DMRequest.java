/*
 * Serializable request message: an action code, the client's session id and a map of named
 * parameters, written and read by hand through Externalizable. DMClient stamps the session id and
 * sends it; the server reads it back and acts on the action code. Action codes fall in three
 * ranges, 1 to 40, 101 to 102 and 201 to 205, and parameter keys are short numeric strings, so
 * both ends must share these constants exactly.
 */
package com.renrorex.datamine.server;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DMRequest implements Externalizable {
	
	/**
	 * Both ends need the same value; the class version check applies to Externalizable classes
	 * too.
	 */
	private static final long serialVersionUID = 2499596288116531541L;
	/**
	 * Codes 1 to 40 form the first group; each travels as a bare int, so changing a number breaks
	 * a peer built with the old one.
	 */
	public static final int LIST_FILES = 1;
	public static final int NEW_MODEL_CONFIG = 2;
	public static final int FETCH_DATA = 3;
	public static final int FIELD_STATISTICS = 4;
	public static final int BUILD_MODEL = 5;
	public static final int EXPORT_DATA_REPORT = 6;
	public static final int SYSTEM_OUTPUT = 7;
	public static final int CALC_DATA_BALANCE = 8;
	public static final int ADD_COMPUTE_COL = 9;
	public static final int TERMINATE = 10;
	public static final int CREATE_MTX = 11;
	public static final int FETCH_COL_DATA = 12;
	public static final int GET_DB_SCHEMA = 13;
	public static final int GET_DB_TABLE = 14;
	public static final int GET_DB_COLUMN = 15;
	public static final int PREDICT = 16;
	public static final int GET_PREDICT_DATA = 17;
	public static final int GET_DATA_INFO = 18;
	public static final int PREDICT_CLOSE = 19;
	public static final int SESSION_ACTIVE = 20;
	public static final int SORT_PREDICT_DATA = 21;
	public static final int SORT_DATA = 22;
	public static final int CLUSTER_GROUP = 23;
	public static final int CLUSTER_GENERATE = 24;
	public static final int NOTICE_GET_FILE = 25;
	public static final int GET_FILE = 26;
	public static final int GET_FIELD_INFO = 27;
	public static final int GET_MAX_MIN = 28;
	public static final int CHECK_RATIO = 29;
	public static final int GET_FIRST_VALUE = 30;
	public static final int FETCH_COL_DATA_BYID = 31;
	public static final int GET_PREDICT_DATA_BYID = 32;
	public static final int GET_RESIDUAL_TABLE = 33;
	public static final int GET_GRAPH_DATA = 34;
	public static final int GET_GROUP_GRAPH_DATA = 35;
	public static final int GET_TARGET_CLASS_VALUES = 36;
	public static final int GET_GROUP_DESC_STAT = 37;
	public static final int VAR_SELECT = 38;
	public static final int CHECK_BOX_COX = 39;
	public static final int GET_TARGET1 = 40;
	
	/**
	 * The second group starts at 101, so it cannot collide with the first.
	 */
	public static final int GET_AVAILABLE_SERVER = 101;
	public static final int GET_TASK_NUMBER = 102;
	
	/**
	 * The third group starts at 201.
	 */
	public static final int UPLOAD_PCF = 201;
	public static final int REMOVE_PCF = 202;
	public static final int CLEAR_PCF = 203;
	public static final int PREDICT_TABLE_MTX = 204;
	public static final int PREDICT_TABLE = 205;
	
	/**
	 * Zero when built with the no-argument constructor and not set afterwards.
	 */
	private int action;
	private String sessionId;

	/**
	 * Keys are the strings "1" to "75"; each must stay unique, because setParam with a reused key
	 * replaces the earlier value in the map.
	 */
	public static final String PARAM_FILE_NAME = "1";
	public static final String PARAM_MODEL_CONFIG = "2";
	public static final String PARAM_PREDICT_FILE = "3";
	public static final String PARAM_FIELD_NAMES = "4";
	public static final String PARAM_FIELD_NAME = "5";
	public static final String PARAM_FETCH_START = "6";
	public static final String PARAM_FETCH_COUNT = "7";
	public static final String PARAM_LIST_FILES = "8";
	public static final String PARAM_DATA_QUALITY = "9";
	public static final String PARAM_TABLE = "10";
	public static final String PARAM_DATA_BALANCE = "11";
	public static final String PARAM_OUTPUT = "12";
	public static final String PARAM_FIELD_LIST = "13";
	public static final String PARAM_FIELD = "14";
	public static final String PARAM_COMPUTE_EXP = "15";
	public static final String PARAM_PROCESS_ID = "16";
	public static final String PARAM_CREATE_MTX_TYPE = "17";
	public static final String PARAM_DS_NAMES = "18";
	public static final String PARAM_DATA_FILE_NAME = "19";
	public static final String PARAM_FILE_CONFIG = "20";
	public static final String PARAM_DS_NAME = "21";
	public static final String PARAM_SQL = "22";
	public static final String PARAM_LIST_DATA_FILES = "23";
	public static final String PARAM_NEW_MTX_NAMES = "24";
	public static final String PARAM_FETCH_AREA = "25";
	public static final String PARAM_SEQUENCE = "26";
	public static final String PARAM_DB_SCHEMA = "27";
	public static final String PARAM_DB_TABLE = "28";
	public static final String PARAM_DB_COLUMN = "29";
	public static final String PARAM_START_ROW = "30";
	public static final String PARAM_END_ROW = "31";
	public static final String PARAM_PCF_FILE = "32";
	public static final String PARAM_PREDICT_ID = "33";
	public static final String PARAM_MODEL_PERFORMANCE = "34";
	public static final String PARAM_PREDICT_CALC_MODEL = "35";
	public static final String PARAM_PREDICT_TARGET_NULL = "36";
	public static final String PARAM_DATA_SIZE = "37";
	public static final String PARAM_LOG = "38";
	public static final String PARAM_SORT_OPT = "39";
	public static final String PARAM_CLUSTER_INFO = "40";
	public static final String PARAM_CLUSTER_FILE = "41";
	public static final String PARAM_FIELD_TYPES = "42";
	public static final String PARAM_IS_SORTED = "43";
	public static final String PARAM_URL = "44";
	public static final String PARAM_FROM_FILE = "45";
	public static final String PARAM_TO_FILE = "46";
	public static final String PARAM_TEMP_DIR = "47";
	public static final String PARAM_MTC_NAME = "48";
	public static final String PARAM_CALC_BALANCE = "49";
	public static final String PARAM_DTCONFIG = "50";
	public static final String PARAM_URL_FROM = "51";
	public static final String PARAM_GET_DATA = "52";
	public static final String PARAM_GROUP_NAMES = "53";
	public static final String PARAM_DATA_LENGTH = "54";
	public static final String PARAM_FIELD_INFO = "55";
	public static final String PARAM_EXPORT_OPT = "56";
	public static final String PARAM_RES_LOG = "57";
	public static final String PARAM_MAX_MIN = "58";
	public static final String PARAM_MESSAGE = "59";
	public static final String PARAM_VALUE = "60";
	public static final String PARAM_IDS = "61";
	public static final String PARAM_ID_NAME = "62";
	public static final String PARAM_TARGET_INDEX = "63";
	public static final String PARAM_PY = "64";
	public static final String PARAM_OY = "65";
	public static final String PARAM_TARGET_NAME = "66";
	public static final String PARAM_RESTORE_TYPE = "67";
	public static final String PARAM_COUNT = "68";
	public static final String PARAM_PREDICT_CONFIG = "69";
	public static final String PARAM_SUCCESS = "70";
	public static final String PARAM_REPLACE_FILE = "71";
	public static final String PARAM_METHOD = "72";
	public static final String PARAM_VAR_NUMBER = "73";
	public static final String PARAM_LOSS_RATE = "74";
	public static final String PARAM_TRANS_FIELD = "75";

	public static final byte CREATE_MTX_FROM_DB = 0;
	public static final byte CREATE_MTX_FROM_FILE = 1;
	
	/**
	 * Keys have no order; writeExternal sends them in HashMap iteration order, and readExternal
	 * does not depend on that order.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();

	/**
	 * Externalizable deserialization needs this public no-argument constructor; it creates the
	 * object before readExternal fills it.
	 */
	public DMRequest(){}
	
	public DMRequest(int action) {
		this.action = action;
	}
	
	public int getAction() {
		return action;
	}
	
	public void setAction(int action) {
		this.action = action;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	/**
	 * DMClient overwrites this before every send, so a value set by the caller is replaced.
	 */
	public void setSessionId(String id) {
		sessionId = id;
	}
	
	/**
	 * Returns null both for a missing key and for a key stored with null.
	 */
	public Object getParam(String paramName) {
		return params.get(paramName);
	}
	
	public void setParam(String paramName, Object value) {
		params.put(paramName, value);
	}

	/**
	 * Returns the live map, so changes made through it are what writeExternal sends.
	 */
	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * Writes action, session id, then the parameter count and that many name/value pairs; e.g.
	 * action 3 with two parameters gives 3, id, 2, name1, value1, name2, value2. Each value must
	 * itself be serializable or writeObject throws.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(action);
		out.writeObject(sessionId);
		// The count goes first so the reader knows how many pairs follow.
		int count = params.size();
		out.writeInt(count);
		Iterator it = params.keySet().iterator();
		while (it.hasNext()) {
			String pname = (String) it.next();
			out.writeObject(pname);
			out.writeObject(params.get(pname));
		}
	}
	
	/**
	 * Must read in exactly writeExternal's order; entries are added to the existing map, which is
	 * empty on a newly constructed object.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		action = in.readInt();
		// A null session id was written as a null object and comes back as null.
		sessionId = (String)in.readObject();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			params.put((String)in.readObject(), in.readObject());
		}
	}
}
