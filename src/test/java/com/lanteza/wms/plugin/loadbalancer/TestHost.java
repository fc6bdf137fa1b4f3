/*
 * Shared helpers for the load balancer tests: a free loopback port, settings for a host started
 * through ServerListener, an edge's communication object, a single HTTP GET, and polling until a
 * condition holds. serverListenerHost and edge are meant to take the same port and both use KEY,
 * so an edge built by edge(port) reports to the host those settings start.
 */
package com.lanteza.wms.plugin.loadbalancer;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.loadbalancer.client.LoadBalancerClientCommunication;
import com.lanteza.wms.plugin.loadbalancer.listeners.ServerListener;
import com.lanteza.wms.plugin.loadbalancer.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Settings for the stand-in host's start, an edge's communication set up as LoadBalancerClient
 * sets it up, and plain HTTP calls on this machine.
 */
public final class TestHost {
	/**
	 * Sixteen characters; EncryptionTest shows that shorter keys leave encryption unavailable.
	 */
	public static final String KEY = "0123456789abcdef";
	/**
	 * The user:password pair that matches host.adminUser and host.adminPassword below; get sends
	 * it as Basic credentials.
	 */
	public static final String ADMIN = "admin:secret";

	/**
	 * location is null when the reply has no Location header.
	 */
	public record Response(int code, String location, String body) {
	}

	/**
	 * Binding port 0 lets the operating system pick a port; the socket closes when the try block
	 * ends, leaving the number to reuse.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * A host started through ServerListener, its endpoints on 127.0.0.1:port.
	 */
	public static Properties serverListenerHost(int port, String type) {
		Properties settings = new Properties();
		// The listener class given by name, so the load balancer is built by ServerListener.
		settings.setProperty("host.serverListeners", ServerListener.class.getName());
		settings.setProperty("host.applications", "redirect,live");
		settings.setProperty("host.adminUser", "admin");
		settings.setProperty("host.adminPassword", "secret");
		// Callers pass "Server" or "ServerClient" here.
		settings.setProperty("loadbalanceType", type);
		settings.setProperty("loadbalanceKey", KEY);
		settings.setProperty("loadbalanceServerIP", "127.0.0.1");
		settings.setProperty("loadbalanceServerPort", String.valueOf(port));
		// Edges are chosen by bandwidth; RedirectTest relies on this ordering.
		settings.setProperty("loadbalanceServerDecisionOrder", "Bandwidth");
		return settings;
	}

	/**
	 * Sets the server address, port and key before init; a failed init fails the calling test at
	 * once.
	 */
	public static LoadBalancerClientCommunication edge(int port) {
		LoadBalancerClientCommunication communication = new LoadBalancerClientCommunication();
		communication.setLogger(new Logger(WMSLoggerFactory.getLogger(TestHost.class)));
		communication.setServerIP("127.0.0.1");
		communication.setServerPort(String.valueOf(port));
		communication.setServerKey(KEY);
		assertTrue(communication.init());
		return communication;
	}

	public static Response get(String url, String credentials) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so callers can read the 302 code and its Location
		// themselves.
		connection.setInstanceFollowRedirects(false);
		if (credentials != null)
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		int code = connection.getResponseCode();
		// Codes of 400 and above are read from the error stream, which can be null; the body is
		// then empty.
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return new Response(code, connection.getHeaderField("Location"), body);
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms and fails the test once 15 s have passed without the condition
		// holding.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("condition not met within 15 s");
			Thread.sleep(100);
		}
	}
}
