/*
 * Starts one load balancer in @BeforeAll and runs the tests in Order sequence, all sharing the
 * static port, redirect URL and edge flag. Edges are registered lazily by registerEdges, so the
 * order-1 test sees an empty pool and every later test sees the same three edges. Each edge
 * reports its own forced port, scheme, bandwidth and limit. The tests cover the HTTP redirect
 * types, parameter handling, the signed-in info page with pause, and the RTMP, RTSP and HLS hooks
 * of the redirect module.
 */
package com.lanteza.wms.plugin.loadbalancer.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.plugin.loadbalancer.TestHost;
import com.lanteza.wms.plugin.loadbalancer.TestHost.Response;
import com.lanteza.wms.plugin.loadbalancer.listeners.ServerListener;
import com.lanteza.wms.plugin.loadbalancer.module.ClientConnections;
import com.lanteza.wms.plugin.loadbalancer.server.ILoadBalancerServerClient;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A load balancer started through ServerListener with the Bandwidth decision. Edges: 2001 at 500
 * kbps, 2002 (https) at 100 kbps, 2003 at 50 kbps but at its limit; 2002 is the one to choose.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RedirectTest {
	/**
	 * Edge 2001 reports 500 and 2003 is at its limit (50 of 50), so 2002 at 100 has the least
	 * bandwidth among those still usable.
	 */
	private static final String CHOSEN = "127.0.0.1:2002";
	private static int port;
	private static String redirect;
	/**
	 * Two tests share Order 2 and every later test calls registerEdges, so this flag makes the
	 * three edges register only once.
	 */
	private static boolean edgesRegistered = false;

	@BeforeAll
	static void startLoadBalancer() throws Exception {
		port = TestHost.freePort();
		// The path after /redirect is the application and stream, live/myStream, that the redirect
		// targets.
		redirect = "http://127.0.0.1:" + port + "/redirect/live/myStream";
		Properties settings = TestHost.serverListenerHost(port, "Server");
		// Adds EchoHTTPExtension as an extra output, reached with type=echo.
		settings.setProperty("loadbalanceHTTPOutputClasses", EchoHTTPExtension.class.getName());
		// Two patterns joined by |; the encoder version "Relay 2.1" in the RTMP test matches
		// Relay*.
		settings.setProperty("loadbalanceServerIgnoreClients", "Studio/|Relay*");
		Server.start(settings);
	}

	private static void registerEdges() {
		if (edgesRegistered)
			return;
		edgesRegistered = true;
		// Each edge reports through its own communication object built by TestHost.edge.
		registerEdge("edge-1", "2001", "500", "0", "http");
		registerEdge("edge-2", "2002", "100", "0", "https");
		registerEdge("edge-3", "2003", "50", "50", "http");
	}

	private static void registerEdge(String name, String forcePort, String bandwidth, String limit, String scheme) {
		Map<String, String> dataSet = new HashMap<String, String>();
		dataSet.put("Client-ClientName", name);
		dataSet.put("ClientExtensionBaseClientProperties-loadbalanceClientForcePort", forcePort);
		dataSet.put("ClientExtensionBaseClientProperties-loadbalanceClientForceScheme", scheme);
		dataSet.put("ClientExtensionBandwidth-loadbalanceClientBandwidth", bandwidth);
		// A limit of "0" leaves the first two unlimited; edge-3's limit equals its bandwidth.
		dataSet.put("ClientExtensionBandwidth-loadbalanceClientBandwidthLimit", limit);
		TestHost.edge(port).updateDataSet(dataSet);
	}

	/**
	 * Returns null for an application that has no module named "redirect".
	 */
	private static ClientConnections redirectModule(String applicationName) {
		IApplicationInstance appInstance = VHostSingleton.getInstance("_defaultVHost_").getApplication(applicationName).getAppInstance("_definst_");
		return (ClientConnections) appInstance.getModuleInstance("redirect");
	}

	@Test
	@Order(1)
	void withNoEdgeAnswersLeaveTheEdgeOutAndConnectsAreRefused() throws Exception {
		// With no edges the XML still carries the version but no client element, and the JSON has
		// the build but no host.
		assertTrue(TestHost.get(redirect + "?type=xml", null).body().contains("<version>4.8.19</version>"));
		assertFalse(TestHost.get(redirect + "?type=xml", null).body().contains("<client>"));
		assertTrue(TestHost.get(redirect + "?type=json", null).body().contains("\"loadbalanceBuild\""));
		assertFalse(TestHost.get(redirect + "?type=json", null).body().contains("loadbalanceHost"));
		// With no edge the m3u8 request is answered 200 and has no Location.
		Response m3u8 = TestHost.get(redirect + "?type=m3u8", null);
		assertEquals(200, m3u8.code());
		assertNull(m3u8.location());

		Client client = new Client("127.0.0.5", "rtmp://127.0.0.1/redirect/live/myStream", "", "LNX 9,0,124,2");
		// Connects through the module with empty request objects, as the server would.
		redirectModule("redirect").onConnect(client, new RequestFunction(), new AMFDataList());
		// With nothing to pick, the connection is rejected and shut down, and no redirect is set.
		assertTrue(client.isRejected());
		assertTrue(client.isShutdown());
		assertNull(client.getRedirect());
	}

	@Test
	@Order(2)
	void redirectTypesPointAtTheLeastLoadedEdgeWithinItsLimit() throws Exception {
		registerEdges();

		// The type parameter is removed and a=b stays on the playlist URL.
		assertEquals("https://" + CHOSEN + "/live/myStream/playlist.m3u8?a=b", TestHost.get(redirect + "?type=m3u8&a=b", null).location());
		assertEquals(302, TestHost.get(redirect + "?type=m3u8", null).code());
		assertEquals("https://" + CHOSEN + "/live/myStream/Manifest", TestHost.get(redirect + "?type=manifest", null).location());
		assertEquals("https://" + CHOSEN + "/live/myStream/manifest.f4m", TestHost.get(redirect + "?type=f4m", null).location());
		// The manifest_mvtime.mpd value is kept; any other manifestType falls back to
		// manifest.mpd.
		assertEquals("https://" + CHOSEN + "/live/myStream/manifest_mvtime.mpd", TestHost.get(redirect + "?type=dash&manifestType=manifest_mvtime.mpd", null).location());
		assertEquals("https://" + CHOSEN + "/live/myStream/manifest.mpd", TestHost.get(redirect + "?type=dash&manifestType=other.mpd", null).location());
		// type=client answers with just host:port in the body.
		assertEquals(CHOSEN, TestHost.get(redirect + "?type=client", null).body());
		assertTrue(TestHost.get(redirect + "?type=xml", null).body().contains("<host>" + CHOSEN + "</host>"));
		// A .xml suffix on the stream gives the same answer as type=xml.
		assertTrue(TestHost.get(redirect + ".xml", null).body().contains("<host>" + CHOSEN + "</host>"));
		assertTrue(TestHost.get(redirect + "?type=json", null).body().contains("\"loadbalanceHost\":\"" + CHOSEN + "\""));
		assertEquals("echo /live/myStream", TestHost.get(redirect + "?type=echo", null).body());

		// Assets and bitrates pair by position, so b.mp4 goes with 900; the scheme sets the meta
		// base.
		String smil = TestHost.get(redirect + "?type=smil&scheme=rtsp&assets=a.mp4,b.mp4&bitrates=500,900", null).body();
		assertTrue(smil.contains("<meta base=\"rtsp://" + CHOSEN + "/live/_definst_\" />"), smil);
		assertTrue(smil.contains("<video src=\"b.mp4\" system-bitrate=\"900\"/>"), smil);
	}

	@Test
	@Order(2)
	void knownParametersAreCutWholeAndSmilValuesStayInsideTheirAttributes() throws Exception {
		registerEdges();

		// Only whole type parameters are removed, both of them; mytype and a=b stay in order.
		assertEquals("https://" + CHOSEN + "/live/myStream/playlist.m3u8?mytype=1&a=b", TestHost.get(redirect + "?mytype=1&type=m3u8&type=x&a=b", null).location());

		// The encoded quote and < decode into the values; the page must still parse as XML.
		String smil = TestHost.get(redirect + "?type=smil&scheme=rtmp%22%3E&assets=a%3C.mp4&bitrates=5%22&x=1&y=2", null).body();
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(smil.getBytes(StandardCharsets.UTF_8)));
		// The scheme lands as given inside the base attribute, escaped so the document stays well
		// formed.
		assertEquals("rtmp\">://" + CHOSEN + "/live/_definst_", ((Element) document.getElementsByTagName("meta").item(0)).getAttribute("base"));
		Element video = (Element) document.getElementsByTagName("video").item(0);
		// Extra parameters x and y are added to each asset's src.
		assertEquals("a<.mp4?x=1&y=2", video.getAttribute("src"));
		assertEquals("5\"", video.getAttribute("system-bitrate"));
	}

	@Test
	@Order(3)
	void infoPageIsBehindSignInListsEdgesAndPauseSteersTheChoice() throws Exception {
		registerEdges();
		String info = "http://127.0.0.1:" + port + "/loadbalanceinfo";

		// Requests without credentials and with a wrong password are both refused with 401.
		Response unsigned = TestHost.get(info, null);
		assertEquals(401, unsigned.code());
		assertEquals(401, TestHost.get(info, "admin:wrong").code());
		String page = TestHost.get(info, TestHost.ADMIN).body();
		assertTrue(page.contains("<td>127.0.0.1:2001</td>"), page);
		// Each edge's row shows bandwidth/limit in kbps: 500 and 0 for edge-1.
		assertTrue(page.contains("<td>500/0kbps</td>"), page);

		// Client IDs are assigned on registration, so edge-2's is looked up by its reported name.
		String chosenID = null;
		for (ILoadBalancerServerClient edge : ServerListener.getLoadBalancerServer().getClients(true).values())
			if ("edge-2".equals(edge.getAttribute("Client-ClientName")))
				chosenID = edge.getClientID();
		// Pausing edge-2 moves the choice to 2001, since 2003 is at its limit; the command answers
		// with a 302.
		assertEquals(302, TestHost.get(info + "?command=pauseclient&client=" + chosenID, TestHost.ADMIN).code());
		assertEquals("127.0.0.1:2001", TestHost.get(redirect + "?type=client", null).body());
		// The same command again unpauses edge-2, so the choice returns to it.
		assertEquals(302, TestHost.get(info + "?command=pauseclient&client=" + chosenID, TestHost.ADMIN).code());
		assertEquals(CHOSEN, TestHost.get(redirect + "?type=client", null).body());
	}

	@Test
	@Order(4)
	void rtmpConnectIsRedirectedUnlessTheEncoderTypeIsIgnored() {
		registerEdges();
		// The module is put only on the listed application, so live has none.
		assertNull(redirectModule("live"));
		ClientConnections module = redirectModule("redirect");

		// The connect query token=1 is carried onto the redirect URL.
		Client player = new Client("127.0.0.5", "rtmp://127.0.0.1/redirect/live/myStream", "token=1", "LNX 9,0,124,2");
		module.onConnect(player, new RequestFunction(), new AMFDataList());
		assertEquals("rtmp://" + CHOSEN + "/live/myStream?token=1", player.getRedirect());
		assertFalse(player.isRejected());

		// The encoder version matches an ignore pattern, so it is accepted where it is, with no
		// redirect.
		Client encoder = new Client("127.0.0.5", "rtmp://127.0.0.1/redirect/live/myStream", "", "Relay 2.1");
		module.onConnect(encoder, new RequestFunction(), new AMFDataList());
		assertTrue(encoder.isAccepted());
		assertNull(encoder.getRedirect());
	}

	@Test
	@Order(5)
	void rtspIsRedirectedWith301AndHlsIsRejected() {
		registerEdges();
		ClientConnections module = redirectModule("redirect");

		// Edge-2's https scheme turns into rtsps; the session gets a 301 and is shut down, and a=b
		// is kept.
		RTPSession rtsp = new RTPSession("127.0.0.5", "rtsp://127.0.0.1/redirect/live/myStream", "a=b");
		module.onRTPSessionCreate(rtsp);
		assertEquals("rtsps://" + CHOSEN + "/live/myStream?a=b", rtsp.getRedirect());
		assertEquals(301, rtsp.getRedirectStatus());
		assertTrue(rtsp.isShutdown());

		// An HLS session opened on the redirect application is rejected rather than redirected.
		HTTPStreamerSessionCupertino hls = new HTTPStreamerSessionCupertino("127.0.0.5", "http://127.0.0.1/redirect/live/myStream/playlist.m3u8", "");
		module.onHTTPCupertinoStreamingSessionCreate(hls);
		assertTrue(hls.isRejected());
	}
}
