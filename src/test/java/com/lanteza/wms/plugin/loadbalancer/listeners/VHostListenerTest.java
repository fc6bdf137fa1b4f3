/*
 * Starts one host whose default vhost is set up through VHostListener as both load balancer and
 * edge, then checks both roles from outside. The vhost's own edge must register with its load
 * balancer. An HLS redirect request and the info page must be answered on the one shared port. An
 * RTMP connect passed to the redirect module must be sent to the edge on the forced port.
 */
package com.lanteza.wms.plugin.loadbalancer.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.plugin.loadbalancer.TestHost;
import com.lanteza.wms.plugin.loadbalancer.module.ClientConnections;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * One host started per vhost through VHostListener, its vhost both load balancer and edge.
 */
class VHostListenerTest {
	@Test
	void vhostRunsBothRolesFromItsOwnSettings() throws Exception {
		// One free port is used for all three endpoints, because every port key below is given
		// this same value.
		int port = TestHost.freePort();
		// Every load-balancer setting is keyed under the default vhost's prefix, so the vhost's
		// own settings are what drive both roles.
		String vhost = "host.vhost._defaultVHost_.";
		Properties settings = new Properties();
		settings.setProperty("host.vhostListeners", VHostListener.class.getName());
		settings.setProperty("host.applications", "redirect");
		settings.setProperty(vhost + "loadbalanceServerType", "ServerClient");
		settings.setProperty(vhost + "loadbalanceKey", TestHost.KEY);
		for (String key : new String[] { "loadbalanceServerIP", "loadbalanceServerRedirectIP", "loadbalanceServerInfoIP" })
			settings.setProperty(vhost + key, "127.0.0.1");
		for (String key : new String[] { "loadbalanceServerPort", "loadbalanceServerRedirectPort", "loadbalanceServerInfoPort" })
			settings.setProperty(vhost + key, String.valueOf(port));
		settings.setProperty(vhost + "loadbalanceServerDecisionOrder", "Bandwidth");
		// 1938 is not the port the host listens on, yet it appears in both expected redirect URLs
		// below.
		settings.setProperty(vhost + "loadbalanceClientForcePort", "1938");
		// The vhost's own sign-in method reaches the info page.
		settings.setProperty(vhost + "loadBalanceAdminAuthenticationMethod", "none");
		Server.start(settings);

		// Registration of the vhost's own edge happens after start returns, so the test polls
		// until exactly one client is listed.
		TestHost.waitFor(() -> ServerListener.getLoadBalancerServer().getClients(true).size() == 1);
		// For type=m3u8 the expected Location drops the "redirect" application and points at the
		// stream's HLS playlist on the edge, port 1938.
		assertEquals("http://127.0.0.1:1938/live/myStream/playlist.m3u8", TestHost.get("http://127.0.0.1:" + port + "/redirect/live/myStream?type=m3u8", null).location());
		// A null second argument is passed where EdgeExchangeTest passes admin credentials, so
		// this 200 rests on the vhost's "none" method.
		assertEquals(200, TestHost.get("http://127.0.0.1:" + port + "/loadbalanceinfo", null).code());

		Client player = new Client("127.0.0.5", "rtmp://127.0.0.1/redirect/live/myStream", "", "LNX 9,0,124,2");
		// The module instance is looked up under the name "redirect" on the "_definst_" instance
		// of the redirect application.
		ClientConnections module = (ClientConnections) VHostSingleton.getInstance("_defaultVHost_").getApplication("redirect").getAppInstance("_definst_").getModuleInstance("redirect");
		module.onConnect(player, new RequestFunction(), new AMFDataList());
		// The RTMP redirect keeps "live/myStream" and again carries the forced port 1938.
		assertEquals("rtmp://127.0.0.1:1938/live/myStream", player.getRedirect());
	}
}
