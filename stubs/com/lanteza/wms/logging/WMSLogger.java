/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.logging;

import java.time.LocalDateTime;

/**
 * Writes each line to standard output with the time, the level and the logger's name.
 */
public class WMSLogger {
	private final String name;

	public WMSLogger(String name) {
		this.name = name;
	}

	public void info(String message) {
		System.out.println(LocalDateTime.now() + " INFO " + name + " - " + message);
	}

	public void error(String message) {
		System.out.println(LocalDateTime.now() + " ERROR " + name + " - " + message);
	}
}
