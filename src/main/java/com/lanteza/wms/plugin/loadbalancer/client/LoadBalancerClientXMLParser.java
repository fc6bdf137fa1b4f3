/*
 * Owns one key map and one handler that writes into that map. A SAX parse that uses
 * getDefaultHandler fills the map, and getData and getKeyValue then read from it.
 */
package com.lanteza.wms.plugin.loadbalancer.client;

import com.lanteza.wms.plugin.loadbalancer.utils.ILoadBalancerXMLParser;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

import java.util.HashMap;

import org.xml.sax.helpers.DefaultHandler;

public class LoadBalancerClientXMLParser implements ILoadBalancerXMLParser {

	private HashMap<String, String> keys = null;
	
	private DefaultHandler thisHandler = null;
	private Logger logger = null;
	
	public LoadBalancerClientXMLParser() {
		
		this.keys = new HashMap<String, String>();
		this.thisHandler = new LoadBalancerClientXMLHandler(this.keys);
	}

	/**
	 * Pairs accumulate across parses, so call this between replies to avoid stale keys.
	 */
	public void resetKeys() {
		synchronized (keys){
			keys.clear();
		}
	}

	/**
	 * Returns the map the handler writes into, not a snapshot of it.
	 */
	public HashMap<String, String> getData() {
		return keys;
	}

	/**
	 * A missing key returns an empty string instead of null.
	 */
	public String getKeyValue(String key) {
		if(keys.containsKey(key)){
			return keys.get(key);
		}
		return "";
	}

	public DefaultHandler getDefaultHandler() {
		return this.thisHandler;
	}


	public Logger getLogger() {
		return this.logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
		
	}

}
