/*
 * Supplies fixed connection details for the load balancer: optional forced IP, port and scheme
 * values, plus the build number. init resolves the three forced values once, first from the load
 * balancer properties and then from each virtual host in turn, and stores them.
 * processClientInformation ignores its arguments and reports the stored values, so init must run
 * first or only the version is sent.
 */
package com.lanteza.wms.plugin.loadbalancer.client;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.plugin.loadbalancer.ReleaseInfo;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LoadBalancerClientExtensionBaseClientProperties implements ILoadBalancerClientDataExtension
{
	public static final String LOADBALANCER_CLIENT_FORCE_IP = "loadbalanceClientForceIP";
	public static final String LOADBALANCER_CLIENT_FORCE_PORT = "loadbalanceClientForcePort";
	public static final String LOADBALANCER_CLIENT_VERSION = "loadbalanceClientVersion";	
	public static final String LOADBALANCER_CLIENT_FORCE_SCHEME = "loadbalanceClientForceScheme";
	private final static Class<LoadBalancerClientExtensionBaseClientProperties> CLASS = LoadBalancerClientExtensionBaseClientProperties.class;

	private final String COMPONENT_NAME = "ClientExtensionBaseClientProperties";
	private boolean debug = false;
	private boolean active = false;
	private Logger logger = null;

	/**
	 * An empty value means unset, and unset values are left out of the reported map.
	 */
	private String forceIP = ""; 
	private String forcePort = ""; 
	private String forceScheme = ""; 

	@Override
	public void init(WMSProperties loadBalancerProperties, IServer server, List<IVHost> virtualHostList)
	{
		forceIP = loadBalancerProperties.getPropertyStr(LOADBALANCER_CLIENT_FORCE_IP, "");
		forcePort = loadBalancerProperties.getPropertyStr(LOADBALANCER_CLIENT_FORCE_PORT, "");
		forceScheme = loadBalancerProperties.getPropertyStr(LOADBALANCER_CLIENT_FORCE_SCHEME, "");

		// virtualHostList must not be null, since iterator() is called on it directly.
		Iterator<IVHost> virtualHostListItr = virtualHostList.iterator();
		if (virtualHostListItr != null)
		{
			while (virtualHostListItr.hasNext())
			{
				IVHost virtualHost = virtualHostListItr.next();

				if (virtualHost == null)
					continue;

				// If multiple vhost and properties, allow per vhost control
				forceIP = virtualHost.getProperties().getPropertyStr(LOADBALANCER_CLIENT_FORCE_IP, forceIP);
				// A host that defines a key replaces the running value. The last non-null host
				// that sets a key wins, and hosts without it keep the earlier value.
				forcePort = virtualHost.getProperties().getPropertyStr(LOADBALANCER_CLIENT_FORCE_PORT, forcePort);
				forceScheme = virtualHost.getProperties().getPropertyStr(LOADBALANCER_CLIENT_FORCE_SCHEME, forceScheme);
			}
		}

		// Empty values are logged as "Unset", and the logger must already be set when debug is on.
		if (getDebug())
		{
			logger.LogMessageDebug(CLASS.toString(), COMPONENT_NAME + " Initializing");
			logger.LogMessageDebug(CLASS.toString(), LOADBALANCER_CLIENT_FORCE_IP + " " + (forceIP.length() == 0 ? "Unset" : forceIP));
			logger.LogMessageDebug(CLASS.toString(), LOADBALANCER_CLIENT_FORCE_PORT + " " + (forcePort.length() == 0 ? "Unset" : forcePort));
			logger.LogMessageDebug(CLASS.toString(), LOADBALANCER_CLIENT_FORCE_SCHEME + " " + (forceScheme.length() == 0 ? "Unset" : forceScheme));
		}
	}

	@Override
	public boolean getDebug() 
	{
		return debug;
	}

	@Override
	public void setDebug(boolean value) 
	{
		debug = value;
	}

	@Override
	public boolean getActive() 
	{
		return active;
	}

	@Override
	public void setActive(boolean value) 
	{
		active = value;
	}
	
	@Override
	public Logger getLogger()
	{
		return logger;
	}

	@Override
	public void setLogger(Logger logger)
	{
		this.logger = logger;		
	}

	@Override
	public String getComponentName()
	{
		return COMPONENT_NAME;
	}

	@Override
	public Map<String, String> processClientInformation(WMSProperties loadBalancerProperties, IServer server, List<IVHost> virtualHostList)
	{
		Map<String, String> clientData = new HashMap<String, String>();

		// Only non-empty values are put, so the receiver finds no key at all rather than an empty
		// string for an unset override.
		if (forceIP.length() > 0)
			clientData.put(LOADBALANCER_CLIENT_FORCE_IP, forceIP);
		if (forcePort.length() > 0)
			clientData.put(LOADBALANCER_CLIENT_FORCE_PORT, forcePort);
		if (forceScheme.length() > 0)
			clientData.put(LOADBALANCER_CLIENT_FORCE_SCHEME, forceScheme);

		// The version is always included, as the string form of the build number.
		clientData.put(LOADBALANCER_CLIENT_VERSION, String.valueOf(ReleaseInfo.getBuildNumber()));
		return clientData;
	}	
}
