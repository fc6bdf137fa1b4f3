/*
 * Declares a pluggable component that contributes data: after init with properties, the server and
 * a list of virtual hosts, processClientInformation returns a map of string keys to values. It
 * also carries a component name, debug and active flags, and a logger.
 */
package com.lanteza.wms.plugin.loadbalancer.client;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;

public interface ILoadBalancerClientDataExtension 
{
	
	////////////////////////////////////////////////////////////////////
	// Debug Variables
	///////////////////////////////////////////////////////////////////
	
	public boolean getDebug();
	public void setDebug(boolean debug);
	public boolean getActive();
	public void setActive(boolean active);
	
	public String getComponentName();
	
	////////////////////////////////////////////////////////////////////
	// Important Event Handlers
	///////////////////////////////////////////////////////////////////
	public void init(WMSProperties props, IServer server, List<IVHost> vhost);
	public Map<String, String> processClientInformation(WMSProperties props, IServer server, List<IVHost> vhost);
	public Logger getLogger();
	public void setLogger(Logger logger);
}
