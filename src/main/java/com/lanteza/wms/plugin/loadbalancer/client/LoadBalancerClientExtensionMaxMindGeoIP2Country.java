/*
 * Builds one key/value pair carrying a country list that is configured on the server and its
 * virtual hosts. init resolves the list once and stores it. Each later processClientInformation
 * call reports that stored text unchanged, without parsing it. Before init runs, the stored value
 * is empty and the returned map has no entries.
 */
package com.lanteza.wms.plugin.loadbalancer.client;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadBalancerClientExtensionMaxMindGeoIP2Country implements ILoadBalancerClientDataExtension{

	/**
	 * Shared key, read first in init; its value becomes the default for the client-specific key.
	 */
	public static final String LOADBALANCER_EXTENSION_COUNTRY_LIST = "loadbalanceGeoIP2CountryList";
	/**
	 * Client-specific key; this is also the name under which the list is reported.
	 */
	public static final String LOADBALANCER_EXTENSION_CLIENT_COUNTRY_LIST = "loadbalanceClientGeoIP2CountryList";
	public static final String COMPONENT_NAME = "ClientExtensionGeoIP2Country";
	
	private static final Class<LoadBalancerClientExtensionMaxMindGeoIP2Country> CLASS = LoadBalancerClientExtensionMaxMindGeoIP2Country.class;
	
	private boolean debug = false;
	private boolean active = false;
	private Logger logger = null;
	
	
	/**
	 * Set only by init; empty means no list was configured anywhere.
	 */
	private String countryProperty = "";

	public void init(WMSProperties serverProperties, IServer server, List<IVHost> vhosts){
		// The client key is read second, with the shared value as its default, so it wins when
		// both are set; with neither set the result is empty.
		countryProperty = serverProperties.getPropertyStr("loadbalanceGeoIP2CountryList", "");
		countryProperty = serverProperties.getPropertyStr("loadbalanceClientGeoIP2CountryList", countryProperty);
		// Each non-null vhost may override, so the last vhost that sets either key wins.
		for(IVHost vhost: vhosts){
			if(vhost != null){
				countryProperty = vhost.getProperties().getPropertyStr("loadbalanceGeoIP2CountryList", countryProperty);
				countryProperty = vhost.getProperties().getPropertyStr("loadbalanceClientGeoIP2CountryList", countryProperty);
			}
		}
		// The debug lines call the logger, so setLogger must come before init whenever debug is
		// on.
		if(this.getDebug()){
			logger.LogMessageDebug(CLASS.toString(), COMPONENT_NAME+" Initializing");
			logger.LogMessageDebug(CLASS.toString(), 
					LOADBALANCER_EXTENSION_CLIENT_COUNTRY_LIST+" "+countryProperty);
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
		// An empty list leaves the map empty rather than adding a blank entry.
		if(this.countryProperty.length() > 0){
			keyPairs.put(LOADBALANCER_EXTENSION_CLIENT_COUNTRY_LIST, countryProperty);
		}
		return keyPairs;
	}

}
