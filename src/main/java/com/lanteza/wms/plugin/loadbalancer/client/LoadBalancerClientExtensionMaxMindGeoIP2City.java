/*
 * Passes a configured city list through to the load balancer. init resolves the list once, from
 * the load balancer properties and then from each virtual host in turn, and keeps it in a field.
 * processClientInformation ignores its arguments and returns the kept list, or an empty map when
 * none is set.
 */
package com.lanteza.wms.plugin.loadbalancer.client;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadBalancerClientExtensionMaxMindGeoIP2City implements ILoadBalancerClientDataExtension
{
	public static final String LOADBALANCER_EXTENSION_CITY_LIST = "loadbalanceGeoIP2CityList";
	public static final String LOADBALANCER_EXTENSION_CLIENT_CITY_LIST = "loadbalanceClientGeoIP2CityList";
	public static final String COMPONENT_NAME = "ClientExtensionGeoIP2City";

	private static final Class<LoadBalancerClientExtensionMaxMindGeoIP2City> CLASS = LoadBalancerClientExtensionMaxMindGeoIP2City.class;

	private boolean debug = false;
	private boolean active = false;
	private Logger logger = null;

	/**
	 * An empty value means unset, and the value holds whatever the last init call resolved.
	 */
	private String cityProperty = "";

	@Override
	public void init(WMSProperties loadBalancerProperties, IServer server, List<IVHost> virtualHostList)
	{
		cityProperty = loadBalancerProperties.getPropertyStr(LOADBALANCER_EXTENSION_CITY_LIST, "");
		// The client-specific key is read after the generic one, so it wins whenever both are
		// present.
		cityProperty = loadBalancerProperties.getPropertyStr(LOADBALANCER_EXTENSION_CLIENT_CITY_LIST, cityProperty);

		for (IVHost virtualHost : virtualHostList)
		{
			if (virtualHost == null)
				continue;

			// If multiple vhost and properties, allow per vhost control
			cityProperty = virtualHost.getProperties().getPropertyStr(LOADBALANCER_EXTENSION_CITY_LIST, cityProperty);
			// Each host that sets either key replaces the running value, so the last non-null host
			// that sets one determines the list.
			cityProperty = virtualHost.getProperties().getPropertyStr(LOADBALANCER_EXTENSION_CLIENT_CITY_LIST, cityProperty);
		}

		if (getDebug())
		{
			logger.LogMessageDebug(CLASS.toString(), COMPONENT_NAME + " Initializing");
			// The list is logged unchanged, so an empty list leaves nothing after the key.
			logger.LogMessageDebug(CLASS.toString(), LOADBALANCER_EXTENSION_CLIENT_CITY_LIST + " " + cityProperty);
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

		// The list is sent as one string under the client key, and only when non-empty.
		if (cityProperty.length() > 0)
			clientData.put(LOADBALANCER_EXTENSION_CLIENT_CITY_LIST, cityProperty);

		return clientData;
	}	
}
