/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.http;

import java.util.List;
import java.util.Map;

public interface IHTTPRequest {
	/**
	 * Adds the form body's parameters to getParameterMap.
	 */
	public void parseBodyForParams();

	/**
	 * The query's parameters, and the form body's once parseBodyForParams has run.
	 */
	public Map<String, List<String>> getParameterMap();
	public String getRemoteAddr();

	/**
	 * The query, "" when there is none.
	 */
	public String getQueryString();
	public boolean isSecure();
	public int getServerPort();

	/**
	 * The path without its leading '/' and without the query.
	 */
	public String getRequestURL();
	public String getRequestURI();
	public String getHeader(String name);
}
