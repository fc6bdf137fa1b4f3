/* Stand-in for the host server's API, written from the plug-in's calls; not the host's own code. */
package com.lanteza.wms.util;

public class IOPerformanceCounter {
	private double messagesOutBytesRate = 0;

	public double getMessagesOutBytesRate() {
		return messagesOutBytesRate;
	}

	public void setMessagesOutBytesRate(double messagesOutBytesRate) {
		this.messagesOutBytesRate = messagesOutBytesRate;
	}
}
