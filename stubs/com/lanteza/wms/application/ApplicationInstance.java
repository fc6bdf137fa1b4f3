/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.application;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.rtp.model.RTPSession;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The lists are live: a connection, session or published stream added to one is on the instance.
 */
public class ApplicationInstance implements IApplicationInstance {
	private final IApplication application;
	private final String name;
	private final Map<String, ModuleItem> modules = new ConcurrentHashMap<String, ModuleItem>();
	private final List<IClient> clients = new CopyOnWriteArrayList<IClient>();
	private final List<IHTTPStreamerSession> httpStreamerSessions = new CopyOnWriteArrayList<IHTTPStreamerSession>();
	private final List<RTPSession> rtpSessions = new CopyOnWriteArrayList<RTPSession>();
	private final List<String> publishStreamNames = new CopyOnWriteArrayList<String>();

	public ApplicationInstance(IApplication application, String name) {
		this.application = application;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getContextStr() {
		return application.getName() + "/" + name;
	}

	public IApplication getApplication() {
		return application;
	}

	public Map<String, ModuleItem> getModuleList() {
		return modules;
	}

	public Object getModuleInstance(String moduleName) {
		ModuleItem item = modules.get(moduleName);
		return item == null ? null : item.getInstance();
	}

	public List<IClient> getClients() {
		return clients;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions() {
		return httpStreamerSessions;
	}

	public List<RTPSession> getRTPSessions() {
		return rtpSessions;
	}

	public List<String> getPublishStreamNames() {
		return publishStreamNames;
	}
}
