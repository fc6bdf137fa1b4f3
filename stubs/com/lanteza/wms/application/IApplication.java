/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.application;

import java.util.List;

public interface IApplication {
	public String getName();
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public List<String> getAppInstanceNames();
	public IApplicationInstance getAppInstance(String name);
}
