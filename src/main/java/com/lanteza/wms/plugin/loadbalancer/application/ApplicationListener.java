/*
 * Attaches a new ApplicationInstanceListener, given this listener's logger, to each created
 * application whose name appears in the configured names string; destruction is ignored.
 */
package com.lanteza.wms.plugin.loadbalancer.application;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

public class ApplicationListener implements IApplicationNotify
{
	private Logger logger = null;
	private String applicationNames = "";
	
	public ApplicationListener(Logger logger, String applicationNames) {
		this.logger = logger;
		this.applicationNames = applicationNames;
	}
	
	public void onApplicationCreate(IApplication appInstance)
	{
		// A case-insensitive substring test: with applicationNames "live,vod", an application
		// named "Live" matches, and so does any name found inside that string, such as "ive".
		if(this.applicationNames.toLowerCase().contains(appInstance.getName().toLowerCase())){
			appInstance.addApplicationInstanceListener(new ApplicationInstanceListener(this.logger));
		}
	}
	
	public void onApplicationDestroy(IApplication appInstance)
	{
	}
}
