/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.vhost;

public interface IVHostNotify {
	public void onVHostCreate(IVHost vhost);
	public void onVHostInit(IVHost vhost);
}
