/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPProvider2Base;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * HTTP is served by the JDK's own server: one listener per address and port, shared by every
 * vhost, and one provider per path on it.
 */
public class VHost implements IVHost {
	private static final Map<String, HttpServer> listeners = new ConcurrentHashMap<String, HttpServer>();
	private final String name;
	private final WMSProperties properties = new WMSProperties();
	private final Map<String, IApplication> applications = new ConcurrentHashMap<String, IApplication>();
	private final List<IApplicationNotify> applicationListeners = new CopyOnWriteArrayList<IApplicationNotify>();

	public VHost(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public List<String> getApplicationNames() {
		return new ArrayList<String>(applications.keySet());
	}

	public IApplication getApplication(String applicationName) {
		return applications.get(applicationName);
	}

	public void addApplicationListener(IApplicationNotify listener) {
		applicationListeners.add(listener);
	}

	/**
	 * Creates the application and tells the application listeners.
	 */
	public IApplication createApplication(String applicationName) {
		IApplication application = new Application(applicationName);
		applications.put(applicationName, application);
		for (IApplicationNotify listener : applicationListeners)
			listener.onApplicationCreate(application);
		return application;
	}

	public void addHTTPProvider(String ip, String port, String path, String authenticationMethod, String passwordEncodingScheme, HTTPProvider2Base provider) {
		int portNumber = Integer.parseInt(port.trim());
		provider.setAuthenticationMethod(authenticationMethod);
		provider.onBind(this, new HostPort(ip, portNumber));
		listeners.computeIfAbsent(ip + ":" + portNumber, key -> listen(ip, portNumber)).createContext("/" + path, provider);
	}

	private static HttpServer listen(String ip, int port) {
		try {
			HttpServer server = HttpServer.create(ip.equals("*") ? new InetSocketAddress(port) : new InetSocketAddress(ip, port), 0);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException("cannot listen on " + ip + ":" + port, e);
		}
	}
}
