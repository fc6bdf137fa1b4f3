/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.request;

/**
 * The function of an RTMP call; the plug-in only hands it on.
 */
public class RequestFunction {
}
