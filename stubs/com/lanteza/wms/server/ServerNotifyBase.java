/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.server;

/**
 * A server listener; the start calls these in the host's order.
 */
public class ServerNotifyBase {
	public void onServerConfigLoaded(IServer server) {
	}

	public void onServerCreate(IServer server) {
	}

	public void onServerInit(IServer server) {
	}
}
