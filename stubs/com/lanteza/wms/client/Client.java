/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.client;

import com.lanteza.wms.util.IOPerformanceCounter;

public class Client extends ConnectionBase implements IClient {
	private final String flashVer;

	public Client(String ip, String uri, String queryStr, String flashVer) {
		super(ip, uri, queryStr);
		this.flashVer = flashVer;
	}

	public String getFlashVer() {
		return flashVer;
	}

	public IOPerformanceCounter getMediaIOPerformanceCounter() {
		return getIOPerformanceCounter();
	}

	public void acceptConnection() {
		accepted = true;
	}

	public void rejectConnection() {
		rejected = true;
	}

	public void redirectConnection(String uri) {
		redirect = uri;
	}

	public void shutdownClient() {
		shutdown = true;
	}
}
