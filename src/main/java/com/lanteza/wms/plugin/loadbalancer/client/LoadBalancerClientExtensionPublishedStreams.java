/*
 * Collects the names of streams currently published on the given virtual hosts and returns them as
 * a single "publishedStreams" entry. Applications can be filtered by exclude and include lists
 * taken from server properties and then from each vhost. init only reads the instance-name flag
 * and logs the lists. processClientInformation reads the lists again on each call and walks
 * vhosts, applications, instances and streams in turn.
 */
package com.lanteza.wms.plugin.loadbalancer.client;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadBalancerClientExtensionPublishedStreams implements
		ILoadBalancerClientDataExtension {

	public static final String COMPONENT_NAME = "ClientExtensionPublishedStreams";
	
	private static final Class<LoadBalancerClientExtensionPublishedStreams> CLASS = LoadBalancerClientExtensionPublishedStreams.class;
																							
	private boolean debug = false;
	private boolean active = false;
	private Logger logger = null;
	/**
	 * When true, each entry becomes application/instance/stream; when false, it is
	 * application/stream. Only init sets it.
	 */
	private boolean applicationsInstanceNameInclude = false;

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
		return COMPONENT_NAME;
	}

	public void init(WMSProperties serverProperties, IServer server,
			List<IVHost> vhosts) {
		applicationsInstanceNameInclude = serverProperties.getPropertyBoolean("loadbalanceApplicationInstanceNameInclude", this.applicationsInstanceNameInclude);
		String applicationsExcludeDefault = serverProperties.getPropertyStr("loadbalanceApplicationsExclude", "");
		String applicationsIncludeDefault = serverProperties.getPropertyStr("loadbalanceApplicationsInclude", "");
		// The client keys fall back to the shared keys; these values are used only for the debug
		// output below.
		String applicationsExclude = serverProperties.getPropertyStr("loadbalanceClientApplicationsExclude", applicationsExcludeDefault);
		String applicationsInclude = serverProperties.getPropertyStr("loadbalanceClientApplicationsInclude", applicationsIncludeDefault);
		
		if (this.getDebug()) {
			logger.LogMessageDebug(CLASS.toString(),
					COMPONENT_NAME+"Client Initializing");
			logger.LogMessageDebug(CLASS.toString(),
					"loadbalanceApplicationsExclude "
							+ (applicationsExclude.length() == 0 ? "Unset"
									: applicationsExclude));
			logger.LogMessageDebug(CLASS.toString(),
					"loadbalanceApplicationsInclude "
							+ (applicationsInclude.length() == 0 ? "Unset"
									: applicationsInclude));
			logger.LogMessageDebug(
					CLASS.toString(),
					"loadbalanceApplicationInstanceNameInclude "
							+ (!applicationsInstanceNameInclude ? "false"
									: applicationsInstanceNameInclude));
		}
	}

	public Map<String, String> processClientInformation(
			WMSProperties serverProperties, IServer server, List<IVHost> vhosts) {
		Map<String, String> keyPairs = new HashMap<String, String>();
		String publishedStreams = "";
   		// The same server-level resolution as in init, repeated so that each call starts from the
   		// server defaults.
   		String applicationsExcludeDefault = serverProperties.getPropertyStr("loadbalanceApplicationsExclude", "");
   		String applicationsIncludeDefault = serverProperties.getPropertyStr("loadbalanceApplicationsInclude", "");
   		String applicationsExclude = serverProperties.getPropertyStr("loadbalanceClientApplicationsExclude", applicationsExcludeDefault);
   		String applicationsInclude = serverProperties.getPropertyStr("loadbalanceClientApplicationsInclude", applicationsIncludeDefault);
		
		for (IVHost vhost : vhosts) {
			if (vhost == null)
				continue;
			// These vhost keys override the running values, and a vhost that sets neither keeps
			// whatever the previous vhost left.
			applicationsExclude = vhost.getProperties().getPropertyStr("loadbalanceApplicationsExclude", applicationsExclude);
			applicationsInclude = vhost.getProperties().getPropertyStr("loadbalanceApplicationsInclude", applicationsInclude);
			List<String> applicationNames = vhost.getApplicationNames();
			for (String applicationName : applicationNames) {
				// Exclusion is checked before inclusion. With exclude "vod" and include
				// "live,vod", "vod" is skipped, "live" is kept, and "test" is dropped because it
				// is not on the include list.
				if ((applicationsExclude.length() > 0)
						&& (mapExactName(applicationsExclude, applicationName))) {
					continue;
				} else if ((applicationsInclude.length() > 0)
						&& (!mapExactName(applicationsInclude, applicationName))) {
					continue;
				} else {
					IApplication application = null;
					// An application that cannot be fetched, or comes back null, is skipped so the
					// other applications are still reported.
					try {
						application = vhost.getApplication(applicationName);
					} catch (Exception e) {
						application = null;
					}
					if (application == null)
						continue;

					// A failure while listing instances or streams silently ends that loop.
					// Whatever text was already appended is kept.
					try {
						List<String> instanceNames = application.getAppInstanceNames();
						for (String instanceName : instanceNames) {
							IApplicationInstance appInstance = null;
							try {
								appInstance = application.getAppInstance(instanceName);
							} catch (Exception e) {
								appInstance = null;
							}
							if (appInstance == null)
								continue;
							try {
								List<String> publishStreamNames = appInstance.getPublishStreamNames();
								for (String streamName : publishStreamNames) {
									
									// Example: application "live", instance "inst1", streams "s1"
									// and "s2". With the flag set this gives
									// "live/inst1/s1,live/inst1/s2,"; without it,
									// "live/s1,live/s2,".
									if (applicationsInstanceNameInclude)
										publishedStreams = publishedStreams + applicationName+"/" + appInstance.getName() + "/" + streamName + ",";
									
									if (!applicationsInstanceNameInclude)
										publishedStreams = publishedStreams + applicationName+"/" + streamName + ",";
								}
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {
					}
				}
			}
		}
		// The key is always present. It holds an empty string when nothing matched, and otherwise
		// the text ends with a trailing comma.
		keyPairs.put("publishedStreams", publishedStreams);
		return keyPairs;
	}

	public Logger getLogger() {
		return this.logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Splits on commas and compares each piece with name, ignoring case. Pieces are not trimmed,
	 * so in "live, vod" the second entry is " vod" and does not match "vod".
	 */
	private boolean mapExactName(String exactNames, String name) {
		try {
			String[] names = exactNames.split(",");
			for (int i = 0; i < names.length; i++) {
				if (names[i].equalsIgnoreCase(name))
					return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

}
