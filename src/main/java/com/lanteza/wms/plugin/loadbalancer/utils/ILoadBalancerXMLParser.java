/*
 * Declares an XML parser that exposes a SAX DefaultHandler and the key-value pairs it collects,
 * plus a way to clear those pairs.
 */
package com.lanteza.wms.plugin.loadbalancer.utils;

import java.util.HashMap;

import org.xml.sax.helpers.DefaultHandler;

public interface ILoadBalancerXMLParser
{
	public Logger getLogger();

	public void setLogger(Logger logger);

	public void resetKeys();
	
	public String getKeyValue(String key);

	public HashMap<String, String> getData();

	public DefaultHandler getDefaultHandler();

}
