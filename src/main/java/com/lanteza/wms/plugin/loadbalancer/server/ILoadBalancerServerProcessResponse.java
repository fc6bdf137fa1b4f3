package com.lanteza.wms.plugin.loadbalancer.server;

import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public interface ILoadBalancerServerProcessResponse {
	/**
	 * Debug reporting on plugin.
	 * @return The status of debugging.
	 */
	public boolean getDebug();
	/**
	 * Sets debug reporting on the plugin.
	 * @param debug The debug.
	 */
	public void setDebug(boolean debug);
	/**
	 * The logging mechanism to use.
	 * @return The logging mechanism to use.
	 */
	public Logger getLogger();
	/**
	 * Sets the logging mechanism to use.
	 * @param logger The Logging mechanism to use.
	 */
	public void setLogger(Logger logger);

	/**
	 * Turns the values read from a client request into the reply values, with lbs as the server
	 * handling it.
	 */
	public HashMap<String, String> processCommunicationInformation(Map<String, String> request, ILoadBalancerServer lbs, String clientID);
}
