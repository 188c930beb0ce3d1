/*
 * Base class for objects that describe themselves as JSON text: each subclass supplies
 * toJSONString, and toString delegates to it. Protected set helpers put lists, maps and arrays
 * into a JSONObject under a key; they skip null or empty inputs and print JSONExceptions instead
 * of throwing them. Protected get helpers read typed values back and return null, 0 or false when
 * the key is missing or the value cannot be converted. Private toJsonArray overloads do the
 * element conversion and differ in how they treat null elements.
 */
package com.renrorex.datamine.metadata;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IJSONObject:将实现类转换成JSONString，可通过new JSONObject(obj.toJSONString()) 得到 JSONObject
 */
public abstract class IJSONObject {
	/**
	 * 转成 JSONString
	 */
	public abstract String toJSONString()  throws JSONException;
	/**
	 * Catches every exception, so toString never throws. A failed conversion prints the stack
	 * trace and yields "".
	 */
	public String toString() {
		try {
			return toJSONString();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Nothing is put when the list is null or empty, so a reader sees the key as absent rather
	 * than as an empty array.
	 */
	protected void setList(JSONObject jo, String key, List list) {
		if (list == null || list.isEmpty())
			return;
		try {
			jo.put(key, this.toJsonArray(list));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keys are cast to String, and only JSONException is caught here, so a map with non-String
	 * keys fails with an uncaught ClassCastException.
	 */
	protected void setMap(JSONObject jo, String key, Map map) {
		if (map == null || map.isEmpty())
			return;
		try {
			JSONObject joMap = new JSONObject();
			Iterator it = map.keySet().iterator();
			while (it.hasNext()) {
				String k = (String) it.next();
				Object v = map.get(k);
				
				joMap.put(k, v);
			}
			jo.put(key, joMap);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	protected void setArray(JSONObject jo, String key, Object[] array) {
		if (array == null || array.length == 0)
			return;
		try {
			jo.put(key, this.toJsonArray(array));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	protected void setStringArray(JSONObject jo, String key, String[] strs) {
		if (strs == null || strs.length == 0)
			return;
		try {
			jo.put(key, this.toJsonArray(strs));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	protected void setIntArray(JSONObject jo, String key, int[] is) {
		if (is == null || is.length == 0)
			return;
		try {
			jo.put(key, this.toJsonArray(is));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	protected void setByteArray(JSONObject jo, String key, byte[] bs) {
		if (bs == null || bs.length == 0)
			return;
		try {
			jo.put(key, this.toJsonArray(bs));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	protected void setFloatArray(JSONObject jo, String key, float[] is) {
		if (is == null || is.length == 0)
			return;
		try {
			jo.put(key, this.toJsonArray(is));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same parsing rule as the FieldStatistics JSON constructor, except that a parse failure
	 * returns null without printing anything.
	 */
	protected JSONObject getJSONObject(Object o) {
		if (o == null) {
			return null;
		} else if (o instanceof JSONObject) {
			return (JSONObject) o;
		} else {
			try {
				return new JSONObject(o.toString());
			} catch (JSONException e) {
				return null;
			}
		}
	}
	/**
	 * Every get helper relies on org.json throwing JSONException for a missing key or an
	 * unconvertible value, and maps that to a default: null, 0 or false.
	 */
	protected Object getObject(JSONObject jo, String key) {
		try {
			return jo.get(key);
		} catch (JSONException e) {
			return null;
		}
	}
	protected String getString(JSONObject jo, String key) {
		try {
			return jo.getString(key);
		} catch (JSONException e) {
			return null;
		}
	}
	protected int getInt(JSONObject jo, String key) {
		try {
			return jo.getInt(key);
		} catch (JSONException e) {
			return 0;
		}
	}
	protected long getLong(JSONObject jo, String key) {
		try {
			return jo.getLong(key);
		} catch (JSONException e) {
			return 0;
		}
	}
	/**
	 * Read as a double and then narrowed to float, so precision beyond float is lost.
	 */
	protected float getFloat(JSONObject jo, String key) {
		try {
			double d = jo.getDouble(key);
			return new Double(d).floatValue();
		} catch (JSONException e) {
			return 0;
		}
	}
	protected double getDouble(JSONObject jo, String key) {
		try {
			return jo.getDouble(key);
		} catch (JSONException e) {
			return 0;
		}
	}
	/**
	 * The int is narrowed to a byte; for example, 300 becomes 44.
	 */
	protected byte getByte(JSONObject jo, String key) {
		try {
			return (byte) jo.getInt(key);
		} catch (JSONException e) {
			return 0;
		}
	}
	protected boolean getBoolean(JSONObject jo, String key) {
		try {
			return jo.getBoolean(key);
		} catch (JSONException e) {
			return false;
		}
	}
	/**
	 * If any element fails, or the key is missing, the whole result is null; there is never a
	 * partial array.
	 */
	protected String[] getStringArray(JSONObject jo, String key) {
		try {
			JSONArray ja = jo.getJSONArray(key);
			if (ja == null) return null;
			String[] strs = new String[ja.length()];
			for (int i = 0; i < strs.length; i++) {
				strs[i] = ja.getString(i);
			}
			return strs;
		} catch (Exception ex) {
			return null;
		}
	}
	protected int[] getIntArray(JSONObject jo, String key) {
		try {
			JSONArray ja = jo.getJSONArray(key);
			if (ja == null) return null;
			int[] is = new int[ja.length()];
			for (int i = 0; i < is.length; i++) {
				is[i] = ja.getInt(i);
			}
			return is;
		} catch (Exception ex) {
			return null;
		}
	}
	protected byte[] getByteArray(JSONObject jo, String key) {
		try {
			JSONArray ja = jo.getJSONArray(key);
			if (ja == null) return null;
			byte[] bs = new byte[ja.length()];
			for (int i = 0; i < bs.length; i++) {
				bs[i] = (byte) ja.getInt(i);
			}
			return bs;
		} catch (Exception ex) {
			return null;
		}
	}
	protected float[] getFloatArray(JSONObject jo, String key) {
		try {
			JSONArray ja = jo.getJSONArray(key);
			if (ja == null) return null;
			float[] is = new float[ja.length()];
			for (int i = 0; i < is.length; i++) {
				double d = ja.getDouble(i);
				is[i] = new Double(d).floatValue();
			}
			return is;
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Null elements are dropped. IJSONObject elements are re-parsed from their JSON text into
	 * nested objects, and any other element is stored as its toString text. An element whose
	 * conversion throws is skipped silently, so the array can be shorter than the list: [a, null,
	 * b] becomes ["a", "b"].
	 */
	private JSONArray toJsonArray(List list) {
		JSONArray array = new JSONArray();
		for(Object o: list) {
			if (o == null) {
				continue;
			} 
			if (o instanceof IJSONObject) {
				try {
					array.put(new JSONObject(((IJSONObject)o).toJSONString()));
				} catch(Exception e) {
					//转换失败的元素跳过
				}
			} else {
				array.put(o.toString());
			}
		}
		return array;
	}
	/**
	 * Unlike the List overload, null becomes "" so positions are kept, and other elements are
	 * stored as they are rather than as strings.
	 */
	private JSONArray toJsonArray(Object[] objs) {
		JSONArray array = new JSONArray();
		for(Object o: objs) {
			if (o == null) {
				array.put("");
			} else {
				array.put(o);
			}
		}
		return array;
	}
	private JSONArray toJsonArray(String[] strs) {
		JSONArray array = new JSONArray();
		for(String o: strs) {
			if (o == null) {
				array.put("");
			} else {
				array.put(o.toString());
			}
		}
		return array;
	}
	private JSONArray toJsonArray(int[] is) {
		JSONArray array = new JSONArray();
		for(int i: is) {
			array.put(i);
		}
		return array;
	}
	private JSONArray toJsonArray(byte[] bs) {
		JSONArray array = new JSONArray();
		for(byte b: bs) {
			array.put(b);
		}
		return array;
	}
	/**
	 * An element whose put throws is dropped, so the resulting array can be shorter than the
	 * input.
	 */
	private JSONArray toJsonArray(float[] fs) {
		JSONArray array = new JSONArray();
		for(float f: fs) {
			try {
				array.put(f);
			} catch (JSONException e) {
			}
		}
		return array;
	}
}
