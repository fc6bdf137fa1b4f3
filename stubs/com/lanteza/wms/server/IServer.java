/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.server;

import com.lanteza.wms.application.WMSProperties;

public interface IServer {
	public WMSProperties getProperties();
}
