/*
 * Resolves a private-address tag list from server and virtual-host properties once, in init. It
 * then reports that list on every processClientInformation call as a single key/value pair. The
 * text is stored and passed on as written. The map stays empty until init has found a non-empty
 * value.
 */
package com.lanteza.wms.plugin.loadbalancer.client;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadBalancerClientExtensionPrivateAddressMap implements ILoadBalancerClientDataExtension{

	/**
	 * Shared key; read before the client key so it can serve as that key's default.
	 */
	public static final String LOADBALANCER_EXTENSION_PRIVATETAG_LIST = "loadbalancePrivateAddressTagList";
	/**
	 * Client-specific key; it takes precedence over the shared one and names the reported entry.
	 */
	public static final String LOADBALANCER_EXTENSION_CLIENT_PRIVATETAG_LIST = "loadbalanceClientPrivateAddressTagList";
	public static final String COMPONENT_NAME = "ClientPrivateAddressSpace";
	
	private static final Class<LoadBalancerClientExtensionPrivateAddressMap> CLASS = LoadBalancerClientExtensionPrivateAddressMap.class;
	
	private boolean debug = false;
	private boolean active = false;
	private Logger logger = null;
	
	/**
	 * Empty until init runs, and empty afterwards if no server or vhost property supplies a value.
	 */
	private String privateAddressSpaceTagProperty = "";

	public void init(WMSProperties serverProperties, IServer server, List<IVHost> vhosts){
		// Example: the server sets only the shared key to "a" and a vhost sets the client key to
		// "b". The server step yields "a", and the vhost step replaces it with "b".
		privateAddressSpaceTagProperty = serverProperties.getPropertyStr("loadbalancePrivateAddressTagList", "");
		privateAddressSpaceTagProperty = serverProperties.getPropertyStr("loadbalanceClientPrivateAddressTagList", privateAddressSpaceTagProperty);
		// Each non-null vhost may override, so the last vhost that sets either key wins.
		for(IVHost vhost: vhosts){
			if(vhost != null){
				privateAddressSpaceTagProperty = vhost.getProperties().getPropertyStr("loadbalancePrivateAddressTagList", privateAddressSpaceTagProperty);
				privateAddressSpaceTagProperty = vhost.getProperties().getPropertyStr("loadbalanceClientPrivateAddressTagList", privateAddressSpaceTagProperty);
			}
		}
		// Logging goes through the logger field, so a logger must be set before init when debug is
		// enabled.
		if(this.getDebug()){
			logger.LogMessageDebug(CLASS.toString(), COMPONENT_NAME+" Initializing");
			logger.LogMessageDebug(CLASS.toString(), 
					LOADBALANCER_EXTENSION_CLIENT_PRIVATETAG_LIST+" "+privateAddressSpaceTagProperty);
		}
	}
	
	public boolean getDebug(){
		return this.debug;
	}


	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean getActive(){
		return this.active;
	}
	
	public void setActive(boolean active){
		this.active = active;
	}
	
	public Logger getLogger() {
		return this.logger;
	}
	
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	public String getComponentName(){
		return COMPONENT_NAME;
	}
	
	

	public Map<String,String> processClientInformation(WMSProperties serverProperties, 
			IServer server, List<IVHost> vhosts) {
		Map<String, String> keyPairs = new HashMap<String, String>();
		// A zero-length value produces no entry, so callers see either the key with text or no key
		// at all.
		if(this.privateAddressSpaceTagProperty.length() > 0){
			keyPairs.put(LOADBALANCER_EXTENSION_CLIENT_PRIVATETAG_LIST, privateAddressSpaceTagProperty);
		}
		return keyPairs;
	}

}
