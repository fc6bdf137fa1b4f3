/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.application;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.rtp.model.RTPSession;

import java.util.List;
import java.util.Map;

public interface IApplicationInstance {
	public String getName();
	public String getContextStr();
	public IApplication getApplication();
	public Map<String, ModuleItem> getModuleList();
	public Object getModuleInstance(String name);
	public List<IClient> getClients();
	public List<IHTTPStreamerSession> getHTTPStreamerSessions();
	public List<RTPSession> getRTPSessions();
	public List<String> getPublishStreamNames();
}
