/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.util.IOPerformanceCounter;

public interface IHTTPStreamerSession {
	public String getIpAddress();
	public IOPerformanceCounter getIOPerformanceCounter();
	public void rejectSession();
}
