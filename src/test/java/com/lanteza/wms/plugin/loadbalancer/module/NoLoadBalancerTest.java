/*
 * Starts a host whose default vhost asks for a load balancer of type "Server" with a 15-character
 * key, then checks that nothing was started. No load balancer server exists, and an HTTP request
 * to the configured port fails outright. A redirect module started by hand on the application
 * instance then refuses an RTMP client and an RTSP session.
 */
package com.lanteza.wms.plugin.loadbalancer.module;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.plugin.loadbalancer.TestHost;
import com.lanteza.wms.plugin.loadbalancer.listeners.ServerListener;
import com.lanteza.wms.plugin.loadbalancer.listeners.VHostListener;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.IOException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * A vhost whose key is one character short starts no load balancer, and the redirect module then
 * refuses every connect.
 */
class NoLoadBalancerTest {
	@Test
	void shortKeyStartsNothingAndConnectsAreRefused() throws Exception {
		int port = TestHost.freePort();
		Properties settings = new Properties();
		settings.setProperty("host.vhostListeners", VHostListener.class.getName());
		settings.setProperty("host.applications", "redirect");
		settings.setProperty("host.vhost._defaultVHost_.loadbalanceServerType", "Server");
		// This key is 15 characters long.
		settings.setProperty("host.vhost._defaultVHost_.loadbalanceKey", "0123456789abcde");
		settings.setProperty("host.vhost._defaultVHost_.loadbalanceServerIP", "127.0.0.1");
		settings.setProperty("host.vhost._defaultVHost_.loadbalanceServerPort", String.valueOf(port));
		Server.start(settings);

		// With the key refused, ServerListener holds no load balancer server at all.
		assertNull(ServerListener.getLoadBalancerServer());
		// The request is expected to fail with an IOException rather than return any HTTP status,
		// so nothing may answer on this port.
		assertThrows(IOException.class, () -> TestHost.get("http://127.0.0.1:" + port + "/redirect/live/myStream?type=client", null));

		IApplicationInstance appInstance = VHostSingleton.getInstance("_defaultVHost_").getApplication("redirect").getAppInstance("_definst_");
		// The module is built here and started on the instance with onAppStart before any connect
		// reaches it.
		ClientConnections module = new ClientConnections();
		module.onAppStart(appInstance);
		Client player = new Client("127.0.0.5", "rtmp://127.0.0.1/redirect/live/myStream", "", "LNX 9,0,124,2");
		module.onConnect(player, new RequestFunction(), new AMFDataList());
		// A refused RTMP connect must be both rejected and shut down, so both flags are checked.
		assertTrue(player.isRejected());
		assertTrue(player.isShutdown());
		RTPSession rtsp = new RTPSession("127.0.0.5", "rtsp://127.0.0.1/redirect/live/myStream", "");
		// RTSP sessions take the onRTPSessionCreate path, which only has to reject.
		module.onRTPSessionCreate(rtsp);
		assertTrue(rtsp.isRejected());
	}
}
