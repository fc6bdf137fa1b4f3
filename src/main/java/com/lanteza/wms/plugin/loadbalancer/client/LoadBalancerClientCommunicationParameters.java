package com.lanteza.wms.plugin.loadbalancer.client;

/**
 * What the client keeps between exchanges: the ID the load balancer gave it, empty until it has
 * registered.
 */
public class LoadBalancerClientCommunicationParameters
{
	/**
	 * Never null unless set so; sent as is, empty or not.
	 */
	private String clientID = "";

	public String getClientID()
	{
		return clientID;
	}

	public void setClientID(String clientID)
	{
		this.clientID = clientID;
	}
}
