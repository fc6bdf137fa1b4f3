/*
 * Stand-in for the host server's API, written from the plug-in's calls; not the host's own code.
 * Sign-in is HTTP Basic against the admin user and password in the host's settings; digest sign-in
 * and password encodings are not rebuilt.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A provider bound on a vhost's address, port and path; every request there reaches onHTTPRequest.
 */
public abstract class HTTPProvider2Base implements HttpHandler {
	private IVHost vhost = null;
	private String authenticationMethod = "none";

	public void onBind(IVHost vhost, HostPort hostPort) {
		this.vhost = vhost;
	}

	public void setAuthenticationMethod(String authenticationMethod) {
		this.authenticationMethod = authenticationMethod;
	}

	public abstract void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);

	/**
	 * "none" passes; any other method wants the admin's HTTP Basic credentials and, without them,
	 * answers 401 with a WWW-Authenticate header.
	 */
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		if ("none".equalsIgnoreCase(authenticationMethod))
			return true;
		Server server = Server.getInstance();
		if (server.getAdminUser() != null && server.getAdminPassword() != null) {
			String credentials = server.getAdminUser() + ":" + server.getAdminPassword();
			if (("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).equals(req.getHeader("Authorization")))
				return true;
		}
		resp.setHeader("WWW-Authenticate", "Basic realm=\"Streaming Server\"");
		resp.setResponseCode(401);
		return false;
	}

	public void handle(HttpExchange exchange) {
		try {
			HTTPResponse resp = new HTTPResponse();
			onHTTPRequest(vhost, new HTTPRequest(exchange), resp);
			resp.send(exchange);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPProvider2Base.class).error("HTTP request failed: " + e);
		} finally {
			exchange.close();
		}
	}
}
