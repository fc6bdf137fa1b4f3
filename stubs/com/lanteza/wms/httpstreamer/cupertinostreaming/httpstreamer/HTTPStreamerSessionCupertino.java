/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.client.ConnectionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * An HLS session.
 */
public class HTTPStreamerSessionCupertino extends ConnectionBase implements IHTTPStreamerSession {
	public HTTPStreamerSessionCupertino(String ip, String uri, String queryStr) {
		super(ip, uri, queryStr);
	}

	public String getIpAddress() {
		return getIp();
	}

	public void rejectSession() {
		rejected = true;
	}
}
