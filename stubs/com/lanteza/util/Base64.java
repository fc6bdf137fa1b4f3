/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.util;

/**
 * Base64 handed on to java.util.Base64; option URL_SAFE (16) takes the URL-safe alphabet.
 */
public class Base64 {
	public static final int URL_SAFE = 16;

	public static byte[] decode(String source, int options) {
		return (options == URL_SAFE ? java.util.Base64.getUrlDecoder() : java.util.Base64.getDecoder()).decode(source);
	}

	public static String encodeBytes(byte[] source, int options) {
		return (options == URL_SAFE ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder()).encodeToString(source);
	}
}
