/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.logging;

public class WMSLoggerFactory {
	public static WMSLogger getLogger(Class<?> loggerClass) {
		return new WMSLogger(loggerClass == null ? "server" : loggerClass.getSimpleName());
	}
}
