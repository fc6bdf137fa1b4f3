/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the answer, then sends it whole: 200 unless a provider set another code.
 */
public class HTTPResponse implements IHTTPResponse {
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private int code = 200;

	public OutputStream getOutputStream() {
		return body;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public void setResponseCode(int code) {
		this.code = code;
	}

	public void send(HttpExchange exchange) throws IOException {
		for (Map.Entry<String, String> header : headers.entrySet())
			exchange.getResponseHeaders().set(header.getKey(), header.getValue());
		byte[] bytes = body.toByteArray();
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
			exchange.getResponseBody().write(bytes);
	}
}
