/*
 * Counts the sessions connected to the server and reports the count, with the configured
 * connection limit, as string entries for the load balancer. init reads the filter lists, the
 * limit and the loopback setting from the load balancer properties into fields. On every call,
 * processClientInformation walks each virtual host, its applications and their instances. It adds
 * one for each client, HTTP streamer session and RTP session that passes the filters. Unlike the
 * bandwidth extension, no per-host overrides are read, so the settings come only from the
 * properties given to init.
 */
package com.lanteza.wms.plugin.loadbalancer.client;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadBalancerClientExtensionConnectionCounts implements ILoadBalancerClientDataExtension
{
	public static final String LOADBALANCER_EXTENSION_CONNECTION_LIMIT = "loadbalanceConnectionLimit";
	public static final String LOADBALANCER_EXTENSION_CLIENT_CONNECTION_LIMIT = "loadbalanceClientConnectionLimit";
	public static final String LOADBALANCER_EXTENSION_CLIENT_CONNECTION_COUNT = "loadbalanceClientConnectionCount";	
	public static final String LOADBALANCER_EXTENSION_COUNT_SOURCE_CLIENT = "loadbalanceCountSourceClient";
	public static final String LOADBALANCER_EXTENSION_CLIENT_COUNT_SOURCE_CLIENT = "loadbalanceClientCountSourceClient";

	public static final String COMPONENT_NAME = "ClientExtensionConnectionCounts";
	private static final Class<LoadBalancerClientExtensionConnectionCounts> CLASS = LoadBalancerClientExtensionConnectionCounts.class;

	private boolean debug = false;
	private boolean active = false;
	private Logger logger = null;
	/**
	 * Comma-separated application names, where empty means no filtering.
	 */
	private String applicationsExclude = "";
	private String applicationsInclude = "";
	/**
	 * Reported as text exactly as configured, defaulting to "0".
	 */
	private String connectionLimit = "0";
	private boolean allowSourceStreams = false;
	
	@Override
	public void init(WMSProperties loadBalancerProperties, IServer server, List<IVHost> virtualHostList)
	{
		applicationsExclude = loadBalancerProperties.getPropertyStr("loadbalanceApplicationsExclude", applicationsExclude);
		applicationsInclude = loadBalancerProperties.getPropertyStr("loadbalanceApplicationsInclude", applicationsInclude);
		connectionLimit = loadBalancerProperties.getPropertyStr("loadbalanceConnectionLimit", connectionLimit);
			
		// The client-specific key is read second, so it overrides loadbalanceConnectionLimit when
		// both are set. The loopback setting below follows the same order.
		connectionLimit = loadBalancerProperties.getPropertyStr("loadbalanceClientConnectionLimit", connectionLimit);
		allowSourceStreams = loadBalancerProperties.getPropertyBoolean("loadbalanceCountSourceClient", allowSourceStreams);
		allowSourceStreams = loadBalancerProperties.getPropertyBoolean("loadbalanceClientCountSourceClient", allowSourceStreams);

		// The logger is used here, so setLogger must come before init when debug is on.
		if (getDebug())
		{
			logger.LogMessageDebug(CLASS.toString(), COMPONENT_NAME + " Initializing");
			logger.LogMessageDebug(CLASS.toString(), "loadbalanceApplicationsExclude " + (applicationsExclude.length() == 0 ? "Unset" : applicationsExclude));
			logger.LogMessageDebug(CLASS.toString(), "loadbalanceApplicationsInclude " + (applicationsInclude.length() == 0 ? "Unset" : applicationsInclude));
			logger.LogMessageDebug(CLASS.toString(), "loadbalanceClientConnectionLimit " + (connectionLimit.length() == 0 ? "Unset" : connectionLimit));
			logger.LogMessageDebug(CLASS.toString(), "loadbalanceClientCountSourceClient " + (allowSourceStreams == false ? "false" : allowSourceStreams));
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
		int clientConnectionCount = 0;

		// virtualHostList must not be null, but null entries in it are skipped.
		for (IVHost virtualHost : virtualHostList)
		{
			if (virtualHost == null)
				continue;
			
			for(String appName : virtualHost.getApplicationNames())
			{
				// Skip the application based on exclude / include list
				if (applicationsExclude.length() > 0 && mapExactName(applicationsExclude, appName) == true)
					continue;
				// Exclude is checked before include, so a name in both lists is skipped.
				if (applicationsInclude.length() > 0 && mapExactName(applicationsInclude, appName) == false)
					continue;

				for (String appInstanceName : virtualHost.getApplication(appName).getAppInstanceNames())
				{
					IApplicationInstance appInstance = virtualHost.getApplication(appName).getAppInstance(appInstanceName);
					for (IClient client : appInstance.getClients())
					{
						// An exception while checking a session skips just that session, and the
						// count so far is kept.
						try
						{
							if (client == null)
								continue;
							if (allowSourceStreams == false && client.getIp().equalsIgnoreCase("127.0.0.1"))
								continue;

							clientConnectionCount += 1;
						}
						catch(Exception ex) 
						{
						}
					}

					// HTTP streamer sessions are counted the same way, through getIpAddress.
					for (IHTTPStreamerSession httpStreamerSession : appInstance.getHTTPStreamerSessions())
					{
						try
						{
							if (httpStreamerSession == null)
								continue;

							if (allowSourceStreams == false && httpStreamerSession.getIpAddress().equalsIgnoreCase("127.0.0.1"))
								continue;

							clientConnectionCount += 1;
						}
						catch(Exception ex) 
						{
						}
					}

					for (RTPSession rtpSession : appInstance.getRTPSessions())
					{
						try
						{
							if (rtpSession == null)
								continue;

							if (allowSourceStreams == false && rtpSession.getIp().equalsIgnoreCase("127.0.0.1"))
								continue;

							clientConnectionCount += 1;
						}
						catch(Exception ex) 
						{
						}
					}
				}
			}
		}

		Map<String, String> clientData = new HashMap<String, String>();

		// Add to client data map, this is delivered to load balancer
		clientData.put(LOADBALANCER_EXTENSION_CLIENT_CONNECTION_LIMIT, connectionLimit);
		// The count is rebuilt from zero on each call and sent as a decimal string.
		clientData.put(LOADBALANCER_EXTENSION_CLIENT_CONNECTION_COUNT, String.valueOf(clientConnectionCount));

		return clientData;
	}

	/**
	 * Matches case-insensitively against each comma-separated entry without trimming, so "live,
	 * vod" does not match "vod". Any exception gives false.
	 */
	private boolean mapExactName(String nameList, String appName)
	{
		try
		{
			String[] names = nameList.split(",");
			for (int i = 0; i < names.length; i++)
			{
				if (names[i].equalsIgnoreCase(appName))
					return true;
			}
			return false;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
}
