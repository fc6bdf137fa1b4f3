package com.lanteza.wms.plugin.loadbalancer.server;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A pluggable filter the server uses to narrow the candidate clients for a request.
 * ClientConnections fills the map it hands to processServerDataExtensions with ClientIP,
 * ClientStream and ClientQueryString, and ClientQueryString may be null.
 */
public interface ILoadBalancerServerDataExtension {
	/**
	 * Debugging reporting on plugin.
	 * @return true if debugging is turned on.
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
	 * Initializes the current component.
	 * @param properties The properties.
	 */
	public void init(WMSProperties properties);
	/**
	 * Tells if the component is active or not.
	 * @return true if the component is active.
	 */
	public boolean getActive();
	/**
	 * Turns the component on and off
	 * @param active True to activate a false to de-activate.
	 */
	public void setActive(boolean active);
	/**
	 * Returns the name of the component, without any periods.
	 * @return the processor's component name.
	 */
	public String getComponentName();

	/**
	 * Should update the component's elements.
	 * @param componentUpdate The list of attributes for updating the component.
	 */
	public void updateComponent(HashMap <String,String> componentUpdate);
	
	/**
	 * Filters the clients for a request.
	 * @param associatedClients The candidate clients.
	 * @param valueList The values describing the request.
	 * @return be sure to include only assigned clients, and do not change the order.
	 */
	public List<ILoadBalancerServerClient> processClientInformation(List<ILoadBalancerServerClient> associatedClients, Map<String,String> valueList);

}
