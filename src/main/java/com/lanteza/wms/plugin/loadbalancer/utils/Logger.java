/*
 * Wraps a WMSLogger and prefixes every message with "loadBalancer: ". Error messages go out at
 * error level, while info and debug both log at info level; only debug adds the module name.
 */
package com.lanteza.wms.plugin.loadbalancer.utils;

import com.lanteza.wms.logging.WMSLogger;

public class Logger
{
	WMSLogger thisLogger = null;

	public Logger(WMSLogger ilogger)
	{
		thisLogger = ilogger;
	}

	public void LogMessageInfo(String modulename, String text)
	{
		thisLogger.info("loadBalancer: " + text);
	}

	public void LogMessageError(String modulename, String text)
	{
		thisLogger.error("loadBalancer: " + text);
	}

	public void LogMessageDebug(String modulename, String text)
	{

		thisLogger.info("loadBalancer: " + modulename + " " + text);
	}

}
