/*
 * Answers a request with a small JSON document instead of a redirect. The document always includes
 * the plugin version and build. When the server instance picks a host from the client details, it
 * also adds the host's scheme and address, the stream path, the filtered query string and the
 * client IP, and the host's connection count is bumped. The JSON is built by string concatenation,
 * so the request-supplied values pass through escapeJson.
 */
package com.lanteza.wms.plugin.loadbalancer.http;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.plugin.loadbalancer.ReleaseInfo;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServerClient;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadBalancerHTTPJSON implements ILoadBalancerHTTPExtension{

	private static final Class<LoadBalancerHTTPJSON> CLASS = LoadBalancerHTTPJSON.class;
	private final String COMPONENT_NAME = "JSON";
	private boolean debug = false;
	private boolean active = true;
	private Logger logger = null;

	public LoadBalancerHTTPJSON() {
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

		if (qParams.containsKey("IP")) {
			// An IP query parameter overrides the socket address; an empty value list makes get(0)
			// throw, and the IP becomes INVALID, which is then echoed in the body.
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
		String isSecureFlag = "true";
		if (!req.isSecure()) {
			isSecureFlag = "false";
		} 

		httpClientData.put("ClientScheme", isSecureFlag);
		httpClientData.put("ClientPort", String.valueOf(req.getServerPort()));

		ILoadBalancerServerClient client = serverInstance.processServerDataExtensions(httpClientData);
		String addendum = LoadBalancerHTTPProvider.removeKnownParameters(queryString);

		// The content type is set whether or not a host was found.
		resp.setHeader("Content-Type", "application/json");

		String result = "{\n";
		result = result + "\"loadbalanceVersion\":\"" + ReleaseInfo.getVersion() + "\",\n";
		result = result + "\"loadbalanceBuild\":\"" + ReleaseInfo.getBuildNumber() + "\"";

		// Without a host the body holds only the version and build fields; the comma is added
		// here, so neither case ends a field list with a trailing comma.
		if (client != null) {
			result = result + ",\n";
			result = result + "\"loadbalanceScheme\":\"" + client.getScheme() + "\",\n";
			result = result + "\"loadbalanceHost\":\"" + client.getClientHost() + "\",\n";
			result = result + "\"loadbalanceAssetPath\":\"" + escapeJson(streamName) + "\",\n";
			result = result + "\"loadbalanceClientQueryString\":\"" + escapeJson(addendum) + "\",\n";
			result = result + "\"loadbalanceClientIP\":\"" + escapeJson(clientIP) + "\"";

			if (getDebug()) {
				logger.LogMessageDebug(CLASS.getName(), "Redirection URL is: " + result);
			}

			incrementConnectionCount(client);
		}

		result = result + "\n}\n";

		return result;
	}

	// Escapes request-supplied text so it stays inside a JSON string value
	private static String escapeJson(String value) {
		// A null input stays null, and the caller's concatenation then writes the bare word null
		// inside the quotes.
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (c == '"' || c == '\\') {
				escaped.append('\\').append(c);
			} else if (c < 0x20) {
				escaped.append(String.format("\\u%04x", (int) c));
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

}
