/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.client;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.util.IOPerformanceCounter;

/**
 * An RTMP connection.
 */
public interface IClient {
	public String getIp();
	public String getUri();
	public String getQueryStr();
	public String getFlashVer();
	public WMSProperties getProperties();
	public IOPerformanceCounter getMediaIOPerformanceCounter();
	public void acceptConnection();
	public void rejectConnection();
	public void redirectConnection(String uri);
	public void shutdownClient();
}
