/*
 * Answers a load-balancer request with a 302 redirect to a chosen server's Manifest URL. Client
 * details go into a string map that the load-balancer server object uses to pick a server client.
 * When one comes back, the filtered query is appended, the Location header is set and that
 * client's connection count is raised.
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

public class LoadBalancerHTTPManifest implements ILoadBalancerHTTPExtension
{

	private static final Class<LoadBalancerHTTPManifest> CLASS = LoadBalancerHTTPManifest.class;
	/**
	 * The provider lower-cases this to "manifest", the key that selects this extension by type
	 * parameter or URL extension.
	 */
	private final String COMPONENT_NAME = "Manifest";
	private boolean debug = false;
	private boolean active = true;
	private Logger logger = null;

	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}

	public boolean getDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public boolean getActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public String getComponentName()
	{
		return COMPONENT_NAME;
	}

	public String processHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp, String streamName, ILoadBalancerServer loadBalancerServerObject)
	{

		Map<String, List<String>> requestUrlMap = req.getParameterMap();
		String ClientIP = req.getRemoteAddr();
		String origQuerryString = req.getQueryString();

		// An IP query parameter overrides the socket address; an empty value list makes get(0)
		// throw, which gives "INVALID".
		if (requestUrlMap.containsKey("IP"))
		{
			// We have IP Parameter - extract it
			try
			{
				ClientIP = requestUrlMap.get("IP").get(0);
			}
			catch (Exception e)
			{
				// IP Parameter could not be read
				ClientIP = "INVALID";
			}
		}

		Map<String, String> clientData = new HashMap<String, String>();
		clientData.put("ClientIP", ClientIP);
		clientData.put("ClientStream", streamName);
		clientData.put("ClientQueryString", origQuerryString);
		// The secure flag and port are stored as strings, e.g. "true" and "443".
		clientData.put("ClientScheme", (req.isSecure()) ? "true" : "false");
		clientData.put("ClientPort", String.valueOf(req.getServerPort()));

		ILoadBalancerServerClient client = loadBalancerServerObject.processServerDataExtensions(clientData);
		String queryS = LoadBalancerHTTPProvider.removeKnownParameters(origQuerryString);

		if (client != null)
		{
			String manifest = client.getScheme()+"://" + client.getClientHost()+ streamName + "/Manifest" + queryS;

			if (getDebug())
				logger.LogMessageDebug(CLASS.getName(), "Redirection URL is: " + manifest);

			// Return it
			resp.setHeader("Location", manifest);
			resp.setResponseCode(302);

			// Increment
			incrementConnectionCount(client);
		}
		else
		{
			if (getDebug())
				logger.LogMessageDebug(CLASS.getName(), "Client is null " + client);
		}
		// A null body means the provider writes nothing, so the redirect headers are the whole
		// answer; with no client, no status or header is set here.
		return null;
	}

}
