/*
 * Two tests on the edge side. The first starts a host of type ServerClient, adds one viewer, waits
 * until the load balancer holds a report that counts it, and then checks each stored attribute.
 * Keys take the form component name, hyphen, setting name, and the settings show which of client,
 * general and vhost keys wins. The second checks that a key one character short leaves
 * LoadBalancerClient inactive.
 */
package com.lanteza.wms.plugin.loadbalancer.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.loadbalancer.TestHost;
import com.lanteza.wms.plugin.loadbalancer.listeners.ServerListener;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServerClient;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * One host that is both load balancer and edge ("ServerClient"): the edge's report, as the load
 * balancer stores it.
 */
class EdgeReportTest {
	@Test
	void reportCarriesEachEnabledExtensionUnderItsComponentName() throws Exception {
		// A fresh port for each run, so this host does not clash with other tests' hosts.
		int port = TestHost.freePort();
		Properties settings = TestHost.serverListenerHost(port, "ServerClient");
		settings.setProperty("loadbalanceClientName", "edge-report");
		settings.setProperty("loadbalanceClientForcePort", "1999");
		// The client key overrides the general one, either way.
		settings.setProperty("loadbalanceBandwidthEnable", "false");
		// The client key set to true wins over the general false, so bandwidth attributes are
		// reported.
		settings.setProperty("loadbalanceClientBandwidthEnable", "true");
		// Connection counts are off, so their key must be absent.
		settings.setProperty("loadbalanceClientConnectionEnable", "false");
		// Enabled through the general key; the list comes from the client key.
		settings.setProperty("loadbalanceCountryEnable", "true");
		settings.setProperty("loadbalanceClientCountryList", "GB,FR");
		// A class added by name, its own enable setting left unset.
		settings.setProperty("loadbalanceClientProcessAddClasses", LoadBalancerClientExtensionPrivateAddressMap.class.getName());
		settings.setProperty("loadbalanceClientPrivateAddressTagList", "dc1");
		// The vhost's own lists override the server's.
		settings.setProperty("loadbalanceClientGeoIP2CountryEnable", "true");
		// Keys prefixed with host.vhost._defaultVHost_. apply to that vhost and replace the
		// server-wide dc1 and any server-wide country list.
		settings.setProperty("host.vhost._defaultVHost_.loadbalanceClientGeoIP2CountryList", "US,CA");
		settings.setProperty("host.vhost._defaultVHost_.loadbalancePrivateAddressTagList", "dc2");
		Server.start(settings);

		Client viewer = new Client("127.0.0.5", "rtmp://127.0.0.1/live/myStream", "", "LNX 9,0,124,2");
		// 125000 bytes per second is 1,000,000 bits per second, in line with the "1000" the wait
		// below expects.
		viewer.getMediaIOPerformanceCounter().setMessagesOutBytesRate(125000);
		// The viewer counts only once it is in the live application's _definst_ client list.
		VHostSingleton.getInstance("_defaultVHost_").getApplication("live").getAppInstance("_definst_").getClients().add(viewer);

		// The first report went out at start; the next one counts the viewer.
		TestHost.waitFor(() -> ServerListener.getLoadBalancerServer().getClients(true).size() == 1
				&& "1000".equals(ServerListener.getLoadBalancerServer().getClients(true).values().iterator().next().getAttribute("ClientExtensionBandwidth-loadbalanceClientBandwidth")));
		// The wait above ensures exactly one client, so the first value is this edge.
		ILoadBalancerServerClient edge = ServerListener.getLoadBalancerServer().getClients(true).values().iterator().next();
		Map<String, String> attributes = edge.getAttributes();

		assertEquals("edge-report", attributes.get("Client-ClientName"));
		assertEquals("127.0.0.1:1999", edge.getClientHost());
		// No limit is configured, so the reported limit is 0.
		assertEquals("0", attributes.get("ClientExtensionBandwidth-loadbalanceClientBandwidthLimit"));
		// Base client properties appear even though no setting enables them.
		assertTrue(attributes.containsKey("ClientExtensionBaseClientProperties-loadbalanceClientVersion"));
		assertFalse(attributes.containsKey("ClientExtensionConnectionCounts-loadbalanceClientConnectionCount"));
		assertEquals("GB,FR", attributes.get("ClientExtensionCountry-loadbalanceClientCountryList"));
		// The vhost value dc2 replaces the server's dc1.
		assertEquals("dc2", attributes.get("ClientPrivateAddressSpace-loadbalanceClientPrivateAddressTagList"));
		assertEquals("US,CA", attributes.get("ClientExtensionGeoIP2Country-loadbalanceClientGeoIP2CountryList"));
		// Only the GeoIP2 country extension is enabled; the city one must not report.
		assertFalse(attributes.containsKey("ClientExtensionGeoIP2City-loadbalanceClientGeoIP2CityList"));
	}

	@Test
	void keyOfAnotherLengthLeavesTheClientInactive() {
		// A vhost made only for this test; its own key is the one init reads.
		VHost vhost = new VHost("_short_");
		// Fifteen characters, one short of the sixteen a key needs.
		vhost.getProperties().setProperty("loadbalanceKey", "0123456789abcde");
		LoadBalancerClient client = new LoadBalancerClient();
		client.setLogger(new Logger(WMSLoggerFactory.getLogger(EdgeReportTest.class)));

		// Only the key length is at stake, so the second argument is null.
		client.init(Server.getInstance().getProperties(), null, vhost);

		assertFalse(client.getActive());
	}
}
