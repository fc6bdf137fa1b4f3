/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request as the JDK's server received it. The stand-in serves plain HTTP only.
 */
public class HTTPRequest implements IHTTPRequest {
	private final HttpExchange exchange;
	private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
	private boolean bodyParsed = false;

	public HTTPRequest(HttpExchange exchange) {
		this.exchange = exchange;
		addParameters(exchange.getRequestURI().getRawQuery());
	}

	public void parseBodyForParams() {
		if (bodyParsed)
			return;
		bodyParsed = true;
		try {
			addParameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
		}
	}

	private void addParameters(String encoded) {
		if (encoded == null)
			return;
		for (String pair : encoded.split("&")) {
			if (pair.length() == 0)
				continue;
			int equals = pair.indexOf('=');
			String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
			String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
			parameters.computeIfAbsent(name, key -> new ArrayList<String>()).add(value);
		}
	}

	public Map<String, List<String>> getParameterMap() {
		return parameters;
	}

	public String getRemoteAddr() {
		return exchange.getRemoteAddress().getAddress().getHostAddress();
	}

	public String getQueryString() {
		String query = exchange.getRequestURI().getRawQuery();
		return query == null ? "" : query;
	}

	public boolean isSecure() {
		return false;
	}

	public int getServerPort() {
		return exchange.getLocalAddress().getPort();
	}

	public String getRequestURL() {
		return exchange.getRequestURI().getPath().substring(1);
	}

	public String getRequestURI() {
		return exchange.getRequestURI().getPath();
	}

	public String getHeader(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}
}
