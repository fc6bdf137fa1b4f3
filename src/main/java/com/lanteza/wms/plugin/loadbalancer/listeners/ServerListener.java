/*
 * Reads load-balancer settings from the server's properties when the server is created. If the
 * type contains "Server", it builds a LoadBalancerServer and registers a vhost setup listener that
 * carries the listen, redirect and info endpoints. If the server reports itself active, it starts
 * that server as a daemon thread. At server init it logs the version and type, and for a type
 * containing "Client" starts a LoadBalancerClient daemon thread. onServerInit depends on the type
 * read in onServerCreate, so if create does not run first the type stays empty and nothing starts.
 */
package com.lanteza.wms.plugin.loadbalancer.listeners;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.loadbalancer.ReleaseInfo;
import com.lanteza.wms.plugin.loadbalancer.client.ILoadBalancerClient;
import com.lanteza.wms.plugin.loadbalancer.client.LoadBalancerClient;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.server.LoadBalancerServer;
import com.lanteza.wms.plugin.loadbalancer.server.LoadBalancerServerVHostSetup;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.ServerNotifyBase;
import com.lanteza.wms.vhost.VHostSingleton;

public class ServerListener extends ServerNotifyBase
{

	/**
	 * Used both as the logger's source class and as the tag on every log message.
	 */
	private static final Class<ServerListener> CLASS = ServerListener.class;
	/**
	 * Static so getLoadBalancerServer can reach it. Set only when the type contains "Server", here
	 * or by VHostListener.
	 */
	static ILoadBalancerServer loadbalancerServer = null;
	private ILoadBalancerClient client = null;

	/**
	 * Created lazily by whichever server callback runs first, because each callback checks for
	 * null before use.
	 */
	private Logger logger = null;

	/**
	 * Empty by default, so neither "Client" nor "Server" matches and no role starts unless a type
	 * property is set.
	 */
	private String loadBalancerType = "";
	/**
	 * Redirect and info IP and port are re-derived from the listen values in onServerCreate, so
	 * these two defaults are always replaced.
	 */
	private String redirectIP = "*";
	private String redirectPort = "1935";
	private String redirectPath = "redirect";
	private String listenIP = "*";
	private String listenPort = "1935";
	private String commsPath = "loadbalancerinterface";
	private String infoIP = "*";
	private String infoPort = "1935";
	private String infoPath = "loadbalanceinfo";
	private String configVHostName = "_defaultVHost_";
	private String appNames = "redirect";
	/**
	 * Only logged in onServerInit; this class does not act on it otherwise.
	 */
	private String decisionOrder = "None Yet";
	private boolean loadBalanceDebug = false;
	private String serverKey = "";
	private boolean debugHTTPComms = false;
	private boolean debugHTTPExtension = false;
	private String authenticationMethod = "admin-basic";
	private String passwordEncodingScheme;

	public ServerListener()
	{
		super();
	}

	public static ILoadBalancerServer getLoadBalancerServer()
	{
		return loadbalancerServer;
	}

	@Override
	public void onServerCreate(IServer server)
	{
		// The same null check appears in every callback, so the logger exists no matter which
		// callback the server calls first.
		if (logger == null)
			logger = new Logger(WMSLoggerFactory.getLogger(CLASS));

		WMSProperties pserver = server.getProperties();

		authenticationMethod = pserver.getPropertyStr("loadbalanceAdminAuthenticationMethod", authenticationMethod);
		passwordEncodingScheme = pserver.getPropertyStr("loadbalanceAdminPasswordEncodingScheme", passwordEncodingScheme);

		// Each of these looks up the value under either of the two property names and keeps the
		// current field value when neither is set.
		listenIP = pserver.getPropertyString(listenIP, new String[] { "loadbalanceServerListenIP", "loadbalanceServerIP" });
		listenPort = pserver.getPropertyString(listenPort, new String[] { "loadbalanceServerListenPort", "loadbalanceServerPort" });
		commsPath = pserver.getPropertyString(commsPath, new String[] { "loadbalanceServerListenPath", "loadbalanceServerPath" });

		// Defaulting to the resolved listen values lets one listen setting cover all three
		// endpoints. For example, with listen port 8086 and no redirect or info port, both become
		// 8086.
		redirectIP = pserver.getPropertyStr("loadbalanceServerRedirectIP", listenIP);
		redirectPort = pserver.getPropertyStr("loadbalanceServerRedirectPort", listenPort);
		redirectPath = pserver.getPropertyString(redirectPath, new String[] { "loadbalanceServerRedirectPath", "loadbalanceServerListenRedirectPath" });

		infoIP = pserver.getPropertyStr("loadbalanceServerInfoIP", listenIP);
		infoPort = pserver.getPropertyStr("loadbalanceServerInfoPort", listenPort);
		infoPath = pserver.getPropertyString(infoPath, new String[] { "loadbalanceServerInfoPath", "loadbalanceServerListenInfoPath" });

		configVHostName = pserver.getPropertyStr("loadbalanceServerListenVHostName", configVHostName);

		debugHTTPComms = pserver.getPropertyBoolean("loadbalanceDebugClientCommunications", debugHTTPComms);
		debugHTTPExtension = pserver.getPropertyBoolean("loadbalanceDebugHTTPExtensions", debugHTTPExtension);

		loadBalancerType = pserver.getPropertyStr("loadbalanceType", loadBalancerType);
		// loadbalanceServerType, when set, overrides loadbalanceType
		loadBalancerType = pserver.getPropertyStr("loadbalanceServerType", loadBalancerType);

		decisionOrder = pserver.getPropertyStr("loadbalanceServerDecisionOrder", decisionOrder);

		appNames = pserver.getPropertyStr("loadbalanceServerListenApplicationNames", appNames);

		loadBalanceDebug = pserver.getPropertyBoolean("loadbalanceDebug", loadBalanceDebug);

		serverKey = pserver.getPropertyStr("loadbalanceKey", serverKey);

		// Substring match, so a type such as "ClientServer" starts both the server here and the
		// client in onServerInit.
		if (loadBalancerType.contains("Server"))
		{
			loadbalancerServer = new LoadBalancerServer();
			loadbalancerServer.setLogger(logger);
			loadbalancerServer.setDebug(loadBalanceDebug);
			// A null vhost is passed, so the server is set up from server-wide properties only.
			loadbalancerServer.init(pserver, null);

			// Nothing is registered or started when init leaves the server inactive, and the
			// static reference then holds an inactive server.
			if (loadbalancerServer.getActive())
			{
				LoadBalancerServerVHostSetup setup = new LoadBalancerServerVHostSetup();
				setup.setAuthenticationMethod(authenticationMethod);
				setup.setPasswordEncodingScheme(passwordEncodingScheme);
				setup.setVHostName(configVHostName);
				setup.setCommsPort(listenPort);
				setup.setCommsPath(commsPath);
				setup.setCommsIP(listenIP);
				setup.setLoadBalancerServerObject(loadbalancerServer);
				setup.setDebug(debugHTTPComms);
				setup.setDebugHTTPProvider(debugHTTPExtension);
				setup.setLogger(logger);
				setup.setRedirectIp(redirectIP);
				setup.setRedirectPort(redirectPort);
				setup.setRedirectPath(redirectPath);
				setup.setInfoIp(infoIP);
				setup.setInfoPort(infoPort);
				setup.setInfoPath(infoPath);
				setup.setApplicationNames(appNames);

				// The setup only stores the endpoint values at this point and acts later, when
				// vhost events arrive.
				VHostSingleton.addVHostListener(setup);

				((Thread) loadbalancerServer).setDaemon(true);
				((Thread) loadbalancerServer).start();
			}
		}

	}

	@Override
	public void onServerInit(IServer server)
	{
		if (logger == null)
			logger = new Logger(WMSLoggerFactory.getLogger(CLASS));

		logger.LogMessageInfo(CLASS.toString(), "onServerInit() Version: " + ReleaseInfo.getVersion() + " Build " + ReleaseInfo.getBuildNumber() + " Start");
		logger.LogMessageInfo(CLASS.toString(), "onServerInit() Type is '" + this.loadBalancerType + "'");

		// This only logs and does not return, but the two checks below are then both false, so
		// nothing starts.
		if (!loadBalancerType.contains("Client") && !loadBalancerType.contains("Server"))
			logger.LogMessageInfo(CLASS.toString(), "onServerInit() No Type Defined, not starting");

		if (loadBalancerType.contains("Client"))
		{
			client = new LoadBalancerClient();
			client.setLogger(logger);
			client.setDebug(loadBalanceDebug);
			// Passes the server itself and a null vhost, unlike VHostListener, which passes only a
			// vhost.
			client.init(server.getProperties(), server, null);

			((Thread) client).setDaemon(true);
			((Thread) client).start();

		}

		// The server role was already started in onServerCreate, so here it is only reported.
		if (loadBalancerType.contains("Server"))
		{
			logger.LogMessageInfo(CLASS.toString(), "onServerInit() Decisions set: " + this.decisionOrder);
			logger.LogMessageInfo(CLASS.toString(), "onServerInit() ApplicationNames for redirection: " + this.appNames);
		}

	}

	@Override
	public void onServerConfigLoaded(IServer server)
	{
		// Only ensures the logger exists; the configuration itself is read in onServerCreate.
		if (logger == null)
			logger = new Logger(WMSLoggerFactory.getLogger(CLASS));
	}
}
