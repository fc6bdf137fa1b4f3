/*
 * A minimal HTTP output extension for tests. It is always active, never in debug, ignores the
 * logger and setters, and answers any request with "echo " plus the stream name it is given.
 * RedirectTest loads it through loadbalanceHTTPOutputClasses and reaches it with type=echo.
 */
package com.lanteza.wms.plugin.loadbalancer.http;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.vhost.IVHost;

/**
 * An output class added by loadbalanceHTTPOutputClasses: it answers with the stream path.
 */
public class EchoHTTPExtension implements ILoadBalancerHTTPExtension {
	public void setLogger(Logger logger) {
	}

	public boolean getDebug() {
		return false;
	}

	public void setDebug(boolean debug) {
	}

	public boolean getActive() {
		return true;
	}

	public void setActive(boolean active) {
	}

	/**
	 * The name the extension is known by; RedirectTest's lowercase type=echo reaches it.
	 */
	public String getComponentName() {
		return "Echo";
	}

	/**
	 * streamName arrives with a leading slash, as in "echo /live/myStream".
	 */
	public String processHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp, String streamName, ILoadBalancerServer serverInstance) {
		return "echo " + streamName;
	}
}
