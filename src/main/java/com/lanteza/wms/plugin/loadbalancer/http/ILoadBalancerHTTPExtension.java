/*
 * Contract for one HTTP output format of the load balancer: each extension has a component name,
 * active and debug flags, and turns a request into a redirect or response body.
 */
package com.lanteza.wms.plugin.loadbalancer.http;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServerClient;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public interface ILoadBalancerHTTPExtension {
	public void setLogger(Logger logger);
	public boolean getDebug();
	public void setDebug(boolean debug);
	public boolean getActive();
	public void setActive(boolean active);
	public String getComponentName();
	public String processHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp, String streamName, ILoadBalancerServer serverInstance);
	
	/**
	 * Adds one to the client's connection count attribute, stored as a decimal string, but only if
	 * the key already exists; e.g. 4 becomes 5. A non-numeric value throws NumberFormatException
	 * out of the call.
	 */
	default void incrementConnectionCount(ILoadBalancerServerClient client) {
		Map<String,String> clientAttributes = client.getAttributes();
		if (clientAttributes.containsKey("ClientExtensionConnectionCounts-loadbalanceClientConnectionCount")) {
			int count =  Integer.valueOf(clientAttributes.get("ClientExtensionConnectionCounts-loadbalanceClientConnectionCount"));
			clientAttributes.put("ClientExtensionConnectionCounts-loadbalanceClientConnectionCount", String.valueOf(++count));
		}
	}
}
