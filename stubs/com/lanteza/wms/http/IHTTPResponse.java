/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse {
	public OutputStream getOutputStream();
	public void setHeader(String name, String value);
	public String getHeader(String name);
	public void setResponseCode(int code);
}
