/*
 * Passes a configured country list through to the load balancer. init resolves the list once, from
 * the load balancer properties and then from each virtual host, and stores it.
 * processClientInformation ignores its arguments and returns the stored list, or an empty map when
 * no list is set.
 */
package com.lanteza.wms.plugin.loadbalancer.client;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadBalancerClientExtensionMaxMind implements ILoadBalancerClientDataExtension
{
	public static final String LOADBALANCER_EXTENSION_COUNTRY_LIST = "loadbalanceCountryList";
	public static final String LOADBALANCER_EXTENSION_CLIENT_COUNTRY_LIST = "loadbalanceClientCountryList";
	public static final String COMPONENT_NAME = "ClientExtensionCountry";

	private static final Class<LoadBalancerClientExtensionMaxMind> CLASS = LoadBalancerClientExtensionMaxMind.class;

	private boolean debug = false;
	private boolean active = false;
	private Logger logger = null;

	/**
	 * An empty value means unset, and the value is held from init until init runs again.
	 */
	private String countryProperty = "";

	@Override
	public void init(WMSProperties loadBalancerProperties, IServer server, List<IVHost> virtualHostList)
	{
		countryProperty = loadBalancerProperties.getPropertyStr(LOADBALANCER_EXTENSION_COUNTRY_LIST, "");
		// The client-specific key overrides the generic one at each level because it is read
		// second.
		countryProperty = loadBalancerProperties.getPropertyStr(LOADBALANCER_EXTENSION_CLIENT_COUNTRY_LIST, countryProperty);

		for (IVHost virtualHost : virtualHostList)
		{
			if (virtualHost == null)
				continue;

			// If multiple vhost and properties, allow per vhost control
			countryProperty = virtualHost.getProperties().getPropertyStr(LOADBALANCER_EXTENSION_COUNTRY_LIST, countryProperty);
			// The running value carries across hosts, so the last non-null host defining either
			// key decides the result.
			countryProperty = virtualHost.getProperties().getPropertyStr(LOADBALANCER_EXTENSION_CLIENT_COUNTRY_LIST, countryProperty);
		}

		if (getDebug())
		{
			logger.LogMessageDebug(CLASS.toString(), COMPONENT_NAME + " Initializing");
			// The list is logged as is, so nothing follows the key when it is empty.
			logger.LogMessageDebug(CLASS.toString(), LOADBALANCER_EXTENSION_CLIENT_COUNTRY_LIST + " " + countryProperty);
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

		// The list is sent as one unparsed string, under the client key only.
		if (countryProperty.length() > 0)
			clientData.put(LOADBALANCER_EXTENSION_CLIENT_COUNTRY_LIST, countryProperty);

		return clientData;
	}	
}
