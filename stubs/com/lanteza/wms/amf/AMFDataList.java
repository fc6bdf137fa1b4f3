/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.amf;

/**
 * The parameters of an RTMP call; the plug-in only hands them on.
 */
public class AMFDataList {
}
