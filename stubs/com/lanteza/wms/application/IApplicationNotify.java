/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.application;

public interface IApplicationNotify {
	public void onApplicationCreate(IApplication application);
	public void onApplicationDestroy(IApplication application);
}
