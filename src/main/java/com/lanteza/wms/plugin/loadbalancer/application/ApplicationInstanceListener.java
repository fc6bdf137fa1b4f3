/*
 * Installs the load balancer's "redirect" module into each application instance this listener is
 * told about, and starts it at once. On creation, ModuleUtils adds the module. A ModuleItem
 * wrapping the returned instance is then stored in the instance's module list under the same name.
 * That module is looked up again, cast to ClientConnections and sent onAppStart, and the
 * application and instance names are logged. Destruction of an instance is ignored.
 */
package com.lanteza.wms.plugin.loadbalancer.application;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.plugin.loadbalancer.ReleaseInfo;
import com.lanteza.wms.plugin.loadbalancer.client.ILoadBalancerClient;
import com.lanteza.wms.plugin.loadbalancer.module.ClientConnections;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.util.ModuleUtils;

public class ApplicationInstanceListener implements IApplicationInstanceNotify
{
	private static final Class<ApplicationInstanceListener> CLASS = ApplicationInstanceListener.class;
	private Logger logger = null;
	
	public ApplicationInstanceListener(Logger logger) {
		this.logger = logger;		
	}
	
	public void onApplicationInstanceCreate(IApplicationInstance appInstance) {
		String moduleName = ILoadBalancerClient.LOADBALANCER_APPLICATION_MODULE_NAME;//"redirect"
		String moduleClass = ILoadBalancerClient.LOADBALANCER_APPLICATION_MODULE_CLASS;//"com.lanteza.wms.plugin.loadbalancer.module.ClientConnections";
        Object moduleInstance = null;
        
        // Always register a fresh instance of the load balancer module
        moduleInstance = ModuleUtils.addModuleToApp(appInstance, moduleName, moduleClass);

		// The descriptor pairs the module name and class with the instance returned by
		// addModuleToApp, so the lookup after the put below finds this entry under the same name.
		ModuleItem item = new ModuleItem(moduleName, moduleClass);
		item.setBaseClass(ILoadBalancerClient.LOADBALANCER_APPLICATION_MODULE_CLASS);
		item.setName(ILoadBalancerClient.LOADBALANCER_APPLICATION_MODULE_NAME);
		item.setDescription("Wowza Media Systems Load Balancer "+ReleaseInfo.getVersion()+" application module");
		item.setInstance(moduleInstance);
		
		// The lookup and cast that follow depend on this entry; whatever instance is found under
		// the name must be a ClientConnections, or the cast throws ClassCastException.
		appInstance.getModuleList().put(ILoadBalancerClient.LOADBALANCER_APPLICATION_MODULE_NAME, item);
		
		((ClientConnections)appInstance.getModuleInstance(ILoadBalancerClient.LOADBALANCER_APPLICATION_MODULE_NAME)).onAppStart(appInstance);
		this.logger.LogMessageInfo(CLASS.getName(), "Application autoconfiguration: Application Name: "+appInstance.getApplication().getName()+"/"+appInstance.getName());
	}
	
	/**
	 * Nothing is undone here; the module added on create stays in the instance's module list.
	 */
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
	}
}
