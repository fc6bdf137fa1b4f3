/*
 * Defines the settings and the single call that a requester needs to send data to a load-balancer
 * server and return its reply, along with a retry count and a delay between retries.
 */
package com.lanteza.wms.plugin.loadbalancer.utils;

public interface ILoadBalancerDataRequester
{

	public void setLogger(Logger loggerIn);

	public boolean getDebug();

	public void setDebug(boolean debug);

	public String getServerIP();

	public void setServerIP(String iserverIP);

	public String getServerPath();

	public void setServerPath(String serverPath);

	public String getServerPort();

	public void setServerPort(String serverPort);

	public String getServerScheme();

	public void setServerScheme(String serverScheme);

	/**
	 * Sends iStreams on behalf of client id and returns the reply text; the implementation shown
	 * returns null once its retries run out.
	 */
	public String requestData(String iStreams, String id, int timeout);

	public int getRetryCount();

	public void setRetryCount(int iretryCount);

	public long getRetryTime();

	public void setRetryTime(long iretryTimer);

}
