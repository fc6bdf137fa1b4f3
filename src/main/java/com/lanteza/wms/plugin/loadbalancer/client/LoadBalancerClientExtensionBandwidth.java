/*
 * Measures the outbound bandwidth of the sessions on the server and reports it, with the
 * configured bandwidth limit, as string entries for the load balancer. processClientInformation
 * walks each virtual host, then its applications and their instances, and then the clients, HTTP
 * streamer sessions and RTP sessions of each instance. It adds each session's output rate, in
 * kilobits per second, to one total. Settings come first from the load balancer properties and may
 * be replaced host by host as the walk goes on. init resolves the same settings but only logs
 * them, so nothing it reads is kept between calls.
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

public class LoadBalancerClientExtensionBandwidth implements ILoadBalancerClientDataExtension
{
	/**
	 * Map key for the summed outbound bandwidth, in kilobits per second.
	 */
	public static final String LOADBALANCER_EXTENSION_CLIENT_BANDWIDTH = "loadbalanceClientBandwidth";
	public static final String LOADBALANCER_EXTENSION_BANDWIDTH_LIMIT = "loadbalanceBandwidthLimit";
	public static final String LOADBALANCER_EXTENSION_CLIENT_BANDWIDTH_LIMIT = "loadbalanceClientBandwidthLimit";
	public static final String LOADBALANCER_EXTENSION_COUNT_SOURCE_CLIENT = "loadbalanceCountSourceClient";
	public static final String LOADBALANCER_EXTENSION_CLIENT_BANDWIDTH_SOURCE_CLIENT = "loadbalanceClientBandwidthSourceClient";

	public static final String COMPONENT_NAME = "ClientExtensionBandwidth";
	private static final Class<LoadBalancerClientExtensionBandwidth> CLASS = LoadBalancerClientExtensionBandwidth.class;

	private boolean debug = false;
	private boolean active = false;
	/**
	 * Used whenever getDebug() is true, so setLogger has to be called before init or
	 * processClientInformation runs with debug on.
	 */
	private Logger logger = null;

	@Override
	public void init(WMSProperties loadBalancerProperties, IServer server, List<IVHost> virtualHostList)
	{
		String clientApplicationsExclude = loadBalancerProperties.getPropertyStr("loadbalanceApplicationsExclude", "");
		String clientApplicationsInclude = loadBalancerProperties.getPropertyStr("loadbalanceApplicationsInclude", "");
		
		// The client-specific keys override the shared loadbalanceApplications keys, which default
		// to empty, meaning no filtering.
		clientApplicationsExclude = loadBalancerProperties.getPropertyStr("loadbalanceClientApplicationsExclude", clientApplicationsExclude);
		clientApplicationsInclude = loadBalancerProperties.getPropertyStr("loadbalanceClientApplicationsInclude", clientApplicationsInclude);
		
		// The limit falls back from loadbalanceClientBandwidthLimit to loadbalanceBandwidthLimit
		// and then to "0". It is kept as text and not parsed here.
		String servicePropClientOutBandwidthLimit = loadBalancerProperties.getPropertyStr("loadbalanceClientBandwidthLimit", loadBalancerProperties.getPropertyStr("loadbalanceBandwidthLimit", "0"));
		boolean allowSourceStreams = loadBalancerProperties.getPropertyBoolean("loadbalanceClientBandwidthSourceClient", loadBalancerProperties.getPropertyBoolean("loadbalanceCountSourceClient", false));
		
		if (getDebug())
		{
			logger.LogMessageDebug(CLASS.toString(), COMPONENT_NAME + " Initializing");
			logger.LogMessageDebug(CLASS.toString(), "loadbalanceApplicationsExclude " + (clientApplicationsExclude.length() == 0 ? "Unset" : clientApplicationsExclude));
			logger.LogMessageDebug(CLASS.toString(), "loadbalanceApplicationsInclude " + (clientApplicationsInclude.length() == 0 ? "Unset" : clientApplicationsInclude));
			logger.LogMessageDebug(CLASS.toString(), "loadbalanceClientBandwidthLimit " + servicePropClientOutBandwidthLimit);
			logger.LogMessageDebug(CLASS.toString(), "loadbalanceClientBandwidthSourceClient " + (allowSourceStreams == false ? "false" : allowSourceStreams));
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
		// Each session adds its rate after truncation to whole kilobits. A session sending 124
		// bytes per second gives 992 bps, which is 0.992 kbps, so it adds 0.
		long totalOutBandwidth = 0;
		String clientApplicationsExclude = loadBalancerProperties.getPropertyStr("loadbalanceApplicationsExclude", "");
		String clientApplicationsInclude = loadBalancerProperties.getPropertyStr("loadbalanceApplicationsInclude", "");
		
		clientApplicationsExclude = loadBalancerProperties.getPropertyStr("loadbalanceClientApplicationsExclude", clientApplicationsExclude);
		clientApplicationsInclude = loadBalancerProperties.getPropertyStr("loadbalanceClientApplicationsInclude", clientApplicationsInclude);

		String servicePropClientOutBandwidthLimit = loadBalancerProperties.getPropertyStr("loadbalanceClientBandwidthLimit", loadBalancerProperties.getPropertyStr("loadbalanceBandwidthLimit", "0"));
		boolean allowSourceStreams = loadBalancerProperties.getPropertyBoolean("loadbalanceClientBandwidthSourceClient", loadBalancerProperties.getPropertyBoolean("loadbalanceCountSourceClient", false));

		// Host overrides build on each other. A value found on a host replaces the running value,
		// and a host without the property keeps what the previous host left. The reported limit is
		// therefore the one in force after the last non-null host.
		for (IVHost virtualHost : virtualHostList)
		{
			if (virtualHost == null)
				continue;
			
			// If multiple vhost and properties, allow per vhost control
			clientApplicationsExclude = virtualHost.getProperties().getPropertyStr("loadbalanceApplicationsExclude", clientApplicationsExclude);
			// At host level only the shared loadbalanceApplications keys are read for the filter
			// lists, not the loadbalanceClientApplications ones.
			clientApplicationsInclude = virtualHost.getProperties().getPropertyStr("loadbalanceApplicationsInclude", clientApplicationsInclude);

			// The host's generic limit is read first and its client-specific key second, so
			// loadbalanceClientBandwidthLimit wins when a host sets both.
			String servicePropClientBandwidthLimit = virtualHost.getProperties().getPropertyStr("loadbalanceBandwidthLimit", servicePropClientOutBandwidthLimit);
			servicePropClientOutBandwidthLimit = virtualHost.getProperties().getPropertyStr("loadbalanceClientBandwidthLimit", servicePropClientBandwidthLimit);
			allowSourceStreams = virtualHost.getProperties().getPropertyBoolean("loadbalanceClientBandwidthSourceClient", virtualHost.getProperties().getPropertyBoolean("loadbalanceCountSourceClient", allowSourceStreams));			

			for(String appName : virtualHost.getApplicationNames())
			{
				// Skip the application based on exclude / include list
				if (clientApplicationsExclude.length() > 0 && mapExactName(clientApplicationsExclude, appName) == true)
					continue;
				// Exclude is tested first, so an application named in both lists is skipped. An
				// include list, when set, admits only the names it contains.
				if (clientApplicationsInclude.length() > 0 && mapExactName(clientApplicationsInclude, appName) == false)
					continue;

				for (String appInstanceName : virtualHost.getApplication(appName).getAppInstanceNames())
				{
					// getApplication is looked up again for each instance to fetch that instance
					// by name.
					IApplicationInstance appInstance = virtualHost.getApplication(appName).getAppInstance(appInstanceName);

					for (IClient client : appInstance.getClients())
					{
						// An exception while reading a session skips only that session, and the
						// running total keeps everything added before it.
						try
						{
							if (client == null)
								continue;
							if (allowSourceStreams == false && client.getIp().equalsIgnoreCase("127.0.0.1"))
								continue;

							// The output byte rate times 8 gives bits per second. For example,
							// 125000 bytes/s becomes 1000000 bps and then 1000 kbps.
							double bps = client.getMediaIOPerformanceCounter().getMessagesOutBytesRate() * 8;
							double kbps = bps / 1000;
							totalOutBandwidth += (long)kbps;
						}
						catch(Exception ex) 
						{
						}
					}

					// HTTP streamer sessions are summed the same way, through getIpAddress and
					// their own IO counter.
					for (IHTTPStreamerSession httpStreamerSession : appInstance.getHTTPStreamerSessions())
					{
						try
						{
							if (httpStreamerSession == null)
								continue;

							if (allowSourceStreams == false && httpStreamerSession.getIpAddress().equalsIgnoreCase("127.0.0.1"))
								continue;

							double bps = httpStreamerSession.getIOPerformanceCounter().getMessagesOutBytesRate() * 8;
							double kbps = bps / 1000;
							totalOutBandwidth += (long)kbps;
						}
						catch(Exception ex) 
						{
						}
					}

					// RTP sessions are handled likewise, and every session kind adds to the one
					// total.
					for (RTPSession rtpSession : appInstance.getRTPSessions())
					{
						try
						{
							if (rtpSession == null)
								continue;

							if (allowSourceStreams == false && rtpSession.getIp().equalsIgnoreCase("127.0.0.1"))
								continue;

							double bps = rtpSession.getIOPerformanceCounter().getMessagesOutBytesRate() * 8;
							double kbps = bps / 1000;
							totalOutBandwidth += (long)kbps;
						}
						catch(Exception ex) 
						{
						}
					}
				}
			}
		}
		
		Map<String, String> clientData = new HashMap<String, String>();

		if (getDebug())
		{
			logger.LogMessageDebug(CLASS.toString(), "Bandwidth Result " + totalOutBandwidth);
		}

		// Add to client data map, this is delivered to load balancer
		clientData.put(LOADBALANCER_EXTENSION_CLIENT_BANDWIDTH_LIMIT, servicePropClientOutBandwidthLimit);
		// The total is written as a decimal string of kilobits per second, and the limit is
		// written exactly as configured.
		clientData.put(LOADBALANCER_EXTENSION_CLIENT_BANDWIDTH, String.valueOf(totalOutBandwidth));

		return clientData;
	}	

	/**
	 * Splits the list on commas and compares each entry with the name, ignoring case. Entries are
	 * not trimmed, so "live, vod" matches "live" but not "vod". Any exception gives false.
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
