/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.client;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.util.IOPerformanceCounter;

/**
 * What a connection or session has in common: where it comes from, what it asks for, its
 * properties and outgoing byte rate, and what was done to it (accepted, rejected, redirected,
 * shut down), which can be read back.
 */
public class ConnectionBase {
	private final String ip;
	private final String uri;
	private final String queryStr;
	private final WMSProperties properties = new WMSProperties();
	private final IOPerformanceCounter counter = new IOPerformanceCounter();
	protected boolean accepted = false;
	protected boolean rejected = false;
	protected boolean shutdown = false;
	protected String redirect = null;

	public ConnectionBase(String ip, String uri, String queryStr) {
		this.ip = ip;
		this.uri = uri;
		this.queryStr = queryStr;
	}

	public String getIp() {
		return ip;
	}

	public String getUri() {
		return uri;
	}

	public String getQueryStr() {
		return queryStr;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public IOPerformanceCounter getIOPerformanceCounter() {
		return counter;
	}

	public boolean isAccepted() {
		return accepted;
	}

	public boolean isRejected() {
		return rejected;
	}

	public boolean isShutdown() {
		return shutdown;
	}

	public String getRedirect() {
		return redirect;
	}
}
