/*
 * Configures load balancing per virtual host: it extends the vhost setup class and fills its
 * inherited endpoint fields from the vhost's own properties at vhost create. At vhost init it
 * starts client and/or server daemon threads according to the type. It starts neither unless
 * loadbalanceKey has exactly COMMUNICATIONS_KEY_LENGTH characters. For the server role it
 * publishes the instance through ServerListener's static field, then hands the server, logger and
 * authentication method to the inherited setup before delegating to its onVHostInit. onVHostInit
 * uses the logger made in onVHostCreate, so create must run first.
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
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.stream.Stream;

public class VHostListener extends LoadBalancerServerVHostSetup {
	private ILoadBalancerClient client = null;
	private ILoadBalancerServer server = null;

	private Logger logger = null;
	private String loadBalancerType = "";

	private String decisionOrder = "None Yet";

	private String serverKey = "";
	private String authenticationMethod = "admin-basic";

	private static final Class<VHostListener> CLASS = VHostListener.class;

	/**
	 * Fields such as configVHostName, debug, commsIp and appNames are inherited from the setup
	 * class and keep their current values when a property is absent.
	 */
	@Override
	public void onVHostCreate(IVHost host)
	{

		configVHostName = host.getName();
		WMSProperties vhostProperties = host.getProperties();


		debug = vhostProperties.getPropertyBoolean("loadbalanceDebug", debug);
		// The second read overwrites the first, so loadbalanceDebugClientCommunications wins when
		// set; otherwise debug keeps the loadbalanceDebug value.
		debug = vhostProperties.getPropertyBoolean("loadbalanceDebugClientCommunications", debug);

		authenticationMethod = vhostProperties.getPropertyStr("loadBalanceAdminAuthenticationMethod", authenticationMethod);
		// Only "admin-digest" is changed, to "admin-file-digest", and only when the flag is true;
		// any other method passes through unchanged.
		if (vhostProperties.getPropertyBoolean("loadBalanceUseEncryptedAdminPassword", false))
			if (authenticationMethod.equals("admin-digest"))
				authenticationMethod = "admin-file-digest";



		commsIp = vhostProperties.getPropertyStr("loadbalanceServerIP", commsIp);
		commsPort = vhostProperties.getPropertyStr("loadbalanceServerPort", commsPort);
		commsPath = vhostProperties.getPropertyStr("loadbalanceServerPath", commsPath);

		redirectIp = vhostProperties.getPropertyStr("loadbalanceServerRedirectIP", redirectIp);
		redirectPort = vhostProperties.getPropertyStr("loadbalanceServerRedirectPort", redirectPort);
		redirectPath = vhostProperties.getPropertyStr("loadbalanceServerRedirectPath", redirectPath);

		infoIp = vhostProperties.getPropertyStr("loadbalanceServerInfoIP", infoIp);
		infoPort = vhostProperties.getPropertyStr("loadbalanceServerInfoPort", infoPort);
		infoPath = vhostProperties.getPropertyStr("loadbalanceServerInfoPath", infoPath);

		appNames = vhostProperties.getPropertyStr("loadbalanceServerListenApplicationNames", appNames);
		loadBalancerType = vhostProperties.getPropertyStr("loadbalanceServerType", loadBalancerType);
		debugHTTPExtensions  = vhostProperties.getPropertyBoolean("loadbalanceDebugHTTPExtensions", debugHTTPExtensions);

		decisionOrder = vhostProperties.getPropertyStr("loadbalanceServerDecisionOrder", decisionOrder);

		serverKey = vhostProperties.getPropertyStr("loadbalanceKey", serverKey);

		// Created here rather than in onVHostInit, which logs without a null check.
		if (logger == null)
			logger = new Logger(WMSLoggerFactory.getLogger(CLASS));
	}


	@Override
	public void onVHostInit(IVHost host) {
		logger.LogMessageInfo(CLASS.toString(), "onVHostInit() Version: " + ReleaseInfo.getVersion() + " Build " + ReleaseInfo.getBuildNumber() + " Start");
		logger.LogMessageInfo(CLASS.toString(), "onVHostInit() Type is '" + this.loadBalancerType + "'");

		// A Stream can be consumed once; noneMatch below uses it up, so a fresh stream is built on
		// each call.
		Stream<String> types = Stream.of("Client","Server");

		// Only a message; execution continues, and with no matching type neither branch below
		// runs.
		if (types.noneMatch(loadBalancerType::contains))
			logger.LogMessageInfo(CLASS.toString(), "onVHostInit() No Type Defined, not starting");

		// A missing or wrong-length key stops both roles for this vhost, although the type message
		// above has already been logged.
		if (this.serverKey.length() != ILoadBalancerServer.COMMUNICATIONS_KEY_LENGTH) {
			logger.LogMessageInfo(CLASS.toString(), "onVHostInit() loadbalanceKey incorrect length, loadbalancer not starting");
			return;
		}

		if (loadBalancerType.contains("Client")) {
			client = new LoadBalancerClient();
			client.setLogger(logger);
			// Uses the global server properties together with this vhost, and no server object.
			client.init(Server.getInstance().getProperties(), null, host);
			client.setDebug(debug);

			((Thread)client).setDaemon(true);
			((Thread)client).start();
		}

		if (loadBalancerType.contains("Server")) {
			logger.LogMessageInfo(CLASS.toString(), "onVHostInit() Decisions set '" + this.decisionOrder + "'");
			logger.LogMessageInfo(CLASS.toString(), "onVHostInit() ApplicationNames for redirection: " + this.appNames);
			server = new LoadBalancerServer();
			server.setLogger(logger);
			server.init(Server.getInstance().getProperties(), host);
			server.setDebug(debug);

			((Thread)server).setDaemon(true);
			((Thread)server).start();
			// ClientConnections reads the server through ServerListener.
			ServerListener.loadbalancerServer = server;

			// setup access to communications, with this listener's server, logger and sign-in
			setLoadBalancerServerObject(server);
			setLogger(logger);
			setAuthenticationMethod(authenticationMethod);
			// Runs only after the server, logger and authentication method have been set, so the
			// inherited setup sees this listener's values.
			super.onVHostInit(host);
		}
	}
}
