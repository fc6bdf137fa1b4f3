/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPProvider2Base;

import java.util.List;

public interface IVHost {
	public String getName();
	public WMSProperties getProperties();
	public List<String> getApplicationNames();
	public IApplication getApplication(String name);
	public void addApplicationListener(IApplicationNotify listener);

	/**
	 * Serves the provider on ip ("*" for every address), port and path, behind the authentication
	 * method ("none" for no sign-in).
	 */
	public void addHTTPProvider(String ip, String port, String path, String authenticationMethod, String passwordEncodingScheme, HTTPProvider2Base provider);
}
