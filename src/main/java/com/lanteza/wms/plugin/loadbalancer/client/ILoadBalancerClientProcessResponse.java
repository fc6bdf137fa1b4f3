package com.lanteza.wms.plugin.loadbalancer.client;

import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

import java.util.Map;

/**
 * Handles a received string data set together with the client's communication parameters and
 * returns an int result, with debug and logger accessors.
 */
public interface ILoadBalancerClientProcessResponse 
{
	public boolean getDebug();
	public void setDebug(boolean debug);
	
	public int processCommunicationInformation(Map<String, String>dataSet, LoadBalancerClientCommunicationParameters params);
	public Logger getLogger();
	public void setLogger(Logger logger);
}
