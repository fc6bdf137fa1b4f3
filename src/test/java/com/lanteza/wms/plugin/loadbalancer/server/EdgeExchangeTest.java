/*
 * Starts one load balancer for the whole class and drives edges and a bare HTTP server against it.
 * The edge test follows an edge's life: it registers, updates in place, registers again after
 * removal, and stops after removal on the info page. The second test checks that an edge silent
 * for more than sixty seconds is dropped. The last test checks that LoadBalancerURLRequester
 * discards an answer cut short by a timeout and returns the retry's whole answer. All tests share
 * the load balancer, so each uses its own edge name.
 */
package com.lanteza.wms.plugin.loadbalancer.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.plugin.loadbalancer.TestHost;
import com.lanteza.wms.plugin.loadbalancer.client.LoadBalancerClientCommunication;
import com.lanteza.wms.plugin.loadbalancer.listeners.ServerListener;
import com.lanteza.wms.plugin.loadbalancer.utils.LoadBalancerURLRequester;
import com.lanteza.wms.server.Server;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The encrypted exchange between an edge and a load balancer started through ServerListener, over
 * its client-interface endpoint.
 */
class EdgeExchangeTest {
	/**
	 * Set once in startLoadBalancer and shared by every test in the class.
	 */
	private static int port;
	private static ILoadBalancerServer loadBalancer;

	@BeforeAll
	static void startLoadBalancer() throws Exception {
		port = TestHost.freePort();
		Server.start(TestHost.serverListenerHost(port, "Server"));
		loadBalancer = ServerListener.getLoadBalancerServer();
	}

	/**
	 * Builds the data set an edge reports, under the same keys the load balancer later returns
	 * through getAttribute.
	 */
	private static Map<String, String> report(String name, String bandwidth) {
		Map<String, String> dataSet = new HashMap<String, String>();
		dataSet.put("Client-ClientName", name);
		dataSet.put("ClientExtensionBandwidth-loadbalanceClientBandwidth", bandwidth);
		return dataSet;
	}

	/**
	 * Finds a registered edge by its reported name with a linear scan, returning null when none
	 * matches; the tests use null to tell that an edge is gone.
	 */
	private static ILoadBalancerServerClient registered(String name) {
		for (ILoadBalancerServerClient client : loadBalancer.getClients(true).values())
			if (name.equals(client.getAttribute("Client-ClientName")))
				return client;
		return null;
	}

	@Test
	void edgeRegistersUpdatesRegistersAgainAndStops() throws Exception {
		LoadBalancerClientCommunication edge = TestHost.edge(port);

		// The first report registers the edge: its state is "OK", and its host is the load
		// balancer's own address and port.
		edge.updateDataSet(report("edge-a", "10"));
		ILoadBalancerServerClient client = registered("edge-a");
		assertTrue(edge.getConnected());
		assertEquals("OK", client.getState());
		assertEquals("127.0.0.1:" + port, client.getClientHost());

		// A second report from the same edge updates the entry in place: there is still one
		// client, bandwidth reads "20", and the client ID is unchanged.
		edge.updateDataSet(report("edge-a", "20"));
		assertEquals(1, loadBalancer.getClients(true).size());
		assertEquals("20", registered("edge-a").getAttribute("ClientExtensionBandwidth-loadbalanceClientBandwidth"));
		assertEquals(client.getClientID(), registered("edge-a").getClientID());

		// The load balancer lost the edge: it is told to register, and its next report does so.
		loadBalancer.removeClient(client);
		// This report, made right after the removal, only marks the edge unconnected and leaves
		// zero clients. The report at the next step registers it again under a new ID.
		edge.updateDataSet(report("edge-a", "30"));
		assertFalse(edge.getConnected());
		assertEquals(0, loadBalancer.getClients(true).size());
		edge.updateDataSet(report("edge-a", "30"));
		assertTrue(edge.getConnected());
		assertNotEquals(client.getClientID(), registered("edge-a").getClientID());

		// Removed on the info page: the next report is answered STOP and the edge stops.
		String id = registered("edge-a").getClientID();
		// The info page answers the removeclient command with 302 and keeps the client listed, in
		// state "STOP", until its next report.
		assertEquals(302, TestHost.get("http://127.0.0.1:" + port + "/loadbalanceinfo?command=removeclient&client=" + id, TestHost.ADMIN).code());
		assertEquals("STOP", registered("edge-a").getState());
		edge.updateDataSet(report("edge-a", "30"));
		// Once answered STOP the edge is no longer active, and its entry is gone from the load
		// balancer.
		assertFalse(edge.getActive());
		assertEquals(null, registered("edge-a"));
	}

	@Test
	void edgeSilentForOverSixtySecondsIsDropped() throws Exception {
		TestHost.edge(port).updateDataSet(report("edge-silent", "10"));
		// The last update is set to 61 seconds ago, in seconds, one past the sixty-second limit.
		// The removal happens in the background, so the test polls for it.
		registered("edge-silent").setLastUpdate(System.currentTimeMillis() / 1000 - 61);

		TestHost.waitFor(() -> registered("edge-silent") == null);
	}

	@Test
	void answerCutOffByATimeoutIsNotKeptInTheNextAttempt() throws Exception {
		AtomicInteger attempts = new AtomicInteger();
		HttpServer answers = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A pool is needed because the JDK server's default executor runs handlers on its single
		// dispatcher thread. Without it, the first handler's sleep would hold up the retry.
		answers.setExecutor(Executors.newCachedThreadPool());
		answers.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// A length of 0 makes the JDK server send a chunked body of unknown length, so the
			// first answer can stop partway.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				// The first attempt sends "partial\n", flushes it and then stalls for 1500 ms,
				// longer than the 500 passed to requestData. Every later attempt sends "whole".
				out.write((attempts.incrementAndGet() == 1 ? "partial\n" : "whole").getBytes(StandardCharsets.UTF_8));
				out.flush();
				if (attempts.get() == 1)
					Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
		});
		answers.start();
		LoadBalancerURLRequester requester = new LoadBalancerURLRequester();
		requester.setServerIP("127.0.0.1");
		requester.setServerPort(String.valueOf(answers.getAddress().getPort()));
		requester.setRetryTime(10);

		// Only "whole" may come back: the "partial\n" already read from the timed-out attempt must
		// not be joined to the retry's answer.
		assertEquals("whole", requester.requestData("x", "", 500));
		answers.stop(0);
	}
}
