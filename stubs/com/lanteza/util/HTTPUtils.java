/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPUtils {
	/**
	 * Expands '|'-separated "name:value" entries into a map, in order; an entry without ':' is a
	 * key alone, with an empty value.
	 */
	public static Map<String, String> expandHTTPHeadersStr(String headers) {
		Map<String, String> expanded = new LinkedHashMap<String, String>();
		for (String entry : headers.split("\\|")) {
			int colon = entry.indexOf(':');
			String name = (colon < 0 ? entry : entry.substring(0, colon)).trim();
			if (name.length() > 0)
				expanded.put(name, colon < 0 ? "" : entry.substring(colon + 1).trim());
		}
		return expanded;
	}
}
