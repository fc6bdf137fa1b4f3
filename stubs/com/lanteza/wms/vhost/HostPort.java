/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.vhost;

/**
 * The address and port a provider is bound to.
 */
public class HostPort {
	private final String ipAddress;
	private final int port;

	public HostPort(String ipAddress, int port) {
		this.ipAddress = ipAddress;
		this.port = port;
	}
}
