/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.List;

public class SecurityUtils {
	/**
	 * Splits a '|'-separated list of client types.
	 */
	public static List<String> parseValidFlashStrings(String flashStrings) {
		List<String> valid = new ArrayList<String>();
		for (String entry : flashStrings.split("\\|")) {
			if (entry.trim().length() > 0)
				valid.add(entry.trim());
		}
		return valid;
	}

	/**
	 * Prefix match against each entry, a trailing '*' allowed; a null version matches nothing.
	 */
	public static boolean isValidFlashVersion(String flashVersion, List<String> valid) {
		if (flashVersion == null)
			return false;
		for (String entry : valid) {
			String prefix = entry.endsWith("*") ? entry.substring(0, entry.length() - 1) : entry;
			if (flashVersion.startsWith(prefix))
				return true;
		}
		return false;
	}
}
