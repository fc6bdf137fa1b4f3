/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A settings map of string values; a key that is not set gives the default.
 */
public class WMSProperties {
	private final Map<String, String> values = new ConcurrentHashMap<String, String>();

	public void setProperty(String key, String value) {
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
	}

	public String getPropertyStr(String key) {
		return values.get(key);
	}

	public String getPropertyStr(String key, String defaultValue) {
		String value = values.get(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * The first of the keys that is set wins.
	 */
	public String getPropertyString(String defaultValue, String[] keys) {
		for (String key : keys) {
			if (values.containsKey(key))
				return values.get(key);
		}
		return defaultValue;
	}

	public boolean getPropertyBoolean(String key, boolean defaultValue) {
		String value = values.get(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public double getPropertyDouble(String key, double defaultValue) {
		try {
			return Double.parseDouble(values.get(key).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
