/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VHostSingleton {
	private static final List<IVHostNotify> listeners = new CopyOnWriteArrayList<IVHostNotify>();
	private static final Map<String, IVHost> vhosts = new ConcurrentHashMap<String, IVHost>();

	/**
	 * The listener is told of every vhost created after this call.
	 */
	public static void addVHostListener(IVHostNotify listener) {
		listeners.add(listener);
	}

	public static List<IVHostNotify> getVHostListeners() {
		return new ArrayList<IVHostNotify>(listeners);
	}

	public static void addVHost(IVHost vhost) {
		vhosts.put(vhost.getName(), vhost);
	}

	public static List<String> getVHostNames() {
		return new ArrayList<String>(vhosts.keySet());
	}

	public static IVHost getInstance(String name) {
		return vhosts.get(name);
	}
}
