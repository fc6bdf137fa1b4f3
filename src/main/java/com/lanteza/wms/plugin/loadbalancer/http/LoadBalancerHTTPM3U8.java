/*
 * Redirects an HLS player to playlist.m3u8 on a chosen server with an HTTP 302. It logs the
 * incoming URI when debugging and gathers the client IP, stream, query string, secure flag and
 * port. The server instance uses these to pick a host; the method then sets the Location header
 * and bumps the host's connection count. It always returns null.
 */
package com.lanteza.wms.plugin.loadbalancer.http;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServerClient;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadBalancerHTTPM3U8 implements ILoadBalancerHTTPExtension {
	private static final Class<LoadBalancerHTTPM3U8> CLASS = LoadBalancerHTTPM3U8.class;
	private final String COMPONENT_NAME = "M3U8";
	private boolean debug = false;
	private boolean active = true;
	private Logger logger = null;

	public LoadBalancerHTTPM3U8() {
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public boolean getDebug() {
		return this.debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean getActive() {
		return this.active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getComponentName() {
		return this.COMPONENT_NAME;
	}

	public String processHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp, String streamName, ILoadBalancerServer serverInstance) {
		Map<String, List<String>> qParams = req.getParameterMap();
		String clientIP = req.getRemoteAddr();
		String queryString = req.getQueryString();

		if (getDebug()) {
			logger.LogMessageDebug(CLASS.getName(), "Input URL is: " + req.getRequestURI());
		}

		// An IP query parameter overrides the socket address; an empty value list makes get(0)
		// throw, giving INVALID.
		if (qParams.containsKey("IP")) {
			try {
				clientIP = qParams.get("IP").get(0);
			} catch (Exception e) {
				clientIP = "INVALID";
			}
		}

		Map<String, String> httpClientData = new HashMap<String, String>();
		httpClientData.put("ClientIP", clientIP);
		httpClientData.put("ClientStream", streamName);
		httpClientData.put("ClientQueryString", queryString);
		// ClientScheme is the string true or false for whether the request is secure, not a scheme
		// name.
		String isSecureFlag = "true";
		if (!req.isSecure()) {
			isSecureFlag = "false";
		} 
		httpClientData.put("ClientScheme", isSecureFlag);
		httpClientData.put("ClientPort", String.valueOf(req.getServerPort()));

		// A null client means no host was picked; then no header or response code is set and
		// nothing is counted.
		ILoadBalancerServerClient client = serverInstance.processServerDataExtensions(httpClientData);
		String addendum = LoadBalancerHTTPProvider.removeKnownParameters(queryString);

		if (client != null) {
			String result = client.getScheme() + "://" + client.getClientHost() + streamName + "/playlist.m3u8" + addendum;

			if (getDebug()) {
				logger.LogMessageDebug(CLASS.getName(), "Redirection URL is: " + result);
			}

			resp.setHeader("Location", result);
			resp.setResponseCode(302);
			incrementConnectionCount(client);
		} else if (getDebug()) {
			logger.LogMessageDebug(CLASS.getName(), "Client list is empty");
		}

		return null;
	}
}
