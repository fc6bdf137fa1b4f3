/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.application;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Application implements IApplication {
	private final String name;
	private final Map<String, IApplicationInstance> instances = new LinkedHashMap<String, IApplicationInstance>();
	private final List<IApplicationInstanceNotify> listeners = new ArrayList<IApplicationInstanceNotify>();

	public Application(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public synchronized void addApplicationInstanceListener(IApplicationInstanceNotify listener) {
		listeners.add(listener);
	}

	public synchronized List<String> getAppInstanceNames() {
		return new ArrayList<String>(instances.keySet());
	}

	/**
	 * Starts the instance on first use, as the host does, and tells the instance listeners.
	 */
	public synchronized IApplicationInstance getAppInstance(String instanceName) {
		IApplicationInstance appInstance = instances.get(instanceName);
		if (appInstance == null) {
			appInstance = new ApplicationInstance(this, instanceName);
			instances.put(instanceName, appInstance);
			for (IApplicationInstanceNotify listener : listeners)
				listener.onApplicationInstanceCreate(appInstance);
		}
		return appInstance;
	}
}
