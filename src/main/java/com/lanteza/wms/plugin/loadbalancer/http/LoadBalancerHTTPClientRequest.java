/*
 * Finds which server host should serve a client and returns that host string instead of
 * redirecting. It puts the client IP, stream, query string, secure flag and port into a map. It
 * hands the map to the server instance to pick a client record, then bumps that record's
 * connection count.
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

public class LoadBalancerHTTPClientRequest implements ILoadBalancerHTTPExtension {
	private static final Class<LoadBalancerHTTPClientRequest> CLASS = LoadBalancerHTTPClientRequest.class;
	private final String COMPONENT_NAME = "Client";
	private boolean debug = false;
	private boolean active = true;
	private Logger logger = null;

	public LoadBalancerHTTPClientRequest() {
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
		// An IP query parameter overrides the socket address; an empty value list makes get(0)
		// throw, and the IP becomes INVALID.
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
		// ClientScheme carries the string true or false for whether the request arrived over a
		// secure connection, not a scheme name.
		String isSecureFlag = "true";
		if (!req.isSecure()) {
			isSecureFlag = "false";
		} 

		httpClientData.put("ClientScheme", isSecureFlag);
		httpClientData.put("ClientPort", String.valueOf(req.getServerPort()));

		// A null result means no host was chosen; the method then returns null and counts nothing.
		ILoadBalancerServerClient client = serverInstance.processServerDataExtensions(httpClientData);
		LoadBalancerHTTPProvider.removeKnownParameters(queryString);
		
		String result = null;
		if (client != null) {
			// Only the bare host is returned, with no scheme, stream or manifest; the caller
			// decides how to use it.
			result = client.getClientHost();

			if (getDebug()) {
				logger.LogMessageDebug(CLASS.getName(), "Redirection URL is: " + result);
			}

			incrementConnectionCount(client);
		} else if (getDebug()) {
			logger.LogMessageDebug(CLASS.getName(), "Client list is empty");
		}

		return result;
	}
}
