/*
 * Stand-in for the host server's API, written from the plug-in's calls; not the host's own code.
 * Its main is the start: it does the host's part for one settings file and serves until killed.
 * It does not serve media and has no RTMP or RTSP listener.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Server implements IServer {
	private static final String HOST_KEY = "host.";
	private static Server instance = new Server();
	private final WMSProperties properties = new WMSProperties();
	private String adminUser = null;
	private String adminPassword = null;

	public static Server getInstance() {
		return instance;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public String getAdminUser() {
		return adminUser;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get(args[0]))) {
			settings.load(in);
		}
		start(settings);
		Thread.currentThread().join();
	}

	/**
	 * Keys starting "host." are the host's own: host.serverListeners, host.vhostListeners,
	 * host.vhosts, host.applications (comma-separated), host.adminUser, host.adminPassword and
	 * host.vhost.NAME.KEY for a vhost's properties. Every other key is a server property.
	 */
	public static Server start(Properties settings) throws Exception {
		Server server = new Server();
		instance = server;
		server.adminUser = settings.getProperty(HOST_KEY + "adminUser");
		server.adminPassword = settings.getProperty(HOST_KEY + "adminPassword");
		for (String key : settings.stringPropertyNames()) {
			if (!key.startsWith(HOST_KEY))
				server.properties.setProperty(key, settings.getProperty(key));
		}

		List<ServerNotifyBase> serverListeners = new ArrayList<ServerNotifyBase>();
		for (String className : list(settings, "serverListeners", ""))
			serverListeners.add((ServerNotifyBase) Class.forName(className).getDeclaredConstructor().newInstance());
		for (ServerNotifyBase listener : serverListeners)
			listener.onServerConfigLoaded(server);
		for (ServerNotifyBase listener : serverListeners)
			listener.onServerCreate(server);

		for (String vhostName : list(settings, "vhosts", "_defaultVHost_")) {
			VHost vhost = new VHost(vhostName);
			String prefix = HOST_KEY + "vhost." + vhostName + ".";
			for (String key : settings.stringPropertyNames()) {
				if (key.startsWith(prefix))
					vhost.getProperties().setProperty(key.substring(prefix.length()), settings.getProperty(key));
			}
			VHostSingleton.addVHost(vhost);
			List<IVHostNotify> vhostListeners = VHostSingleton.getVHostListeners();
			for (String className : list(settings, "vhostListeners", ""))
				vhostListeners.add((IVHostNotify) Class.forName(className).getDeclaredConstructor().newInstance());
			for (IVHostNotify listener : vhostListeners)
				listener.onVHostCreate(vhost);
			for (IVHostNotify listener : vhostListeners)
				listener.onVHostInit(vhost);
			for (String applicationName : list(settings, "applications", ""))
				vhost.createApplication(applicationName).getAppInstance("_definst_");
		}

		for (ServerNotifyBase listener : serverListeners)
			listener.onServerInit(server);
		return server;
	}

	private static List<String> list(Properties settings, String key, String defaultValue) {
		List<String> values = new ArrayList<String>();
		for (String value : settings.getProperty(HOST_KEY + key, defaultValue).split(",")) {
			if (value.trim().length() > 0)
				values.add(value.trim());
		}
		return values;
	}
}
