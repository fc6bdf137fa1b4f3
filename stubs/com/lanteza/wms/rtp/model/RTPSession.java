/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.client.ConnectionBase;

/**
 * An RTSP session.
 */
public class RTPSession extends ConnectionBase {
	private int redirectStatus = 0;

	public RTPSession(String ip, String uri, String queryStr) {
		super(ip, uri, queryStr);
	}

	public void rejectSession() {
		rejected = true;
	}

	public void redirectSession(String uri, int status) {
		redirect = uri;
		redirectStatus = status;
	}

	public int getRedirectStatus() {
		return redirectStatus;
	}

	public void shutdown() {
		shutdown = true;
	}
}
