/*
 * Feeds a Response of Attribute Name/Value pairs through the parser's SAX handler, then checks the
 * lookups. The escaped ampersand comes back as a plain &, and a name that was never sent gives an
 * empty string rather than null.
 */
package com.lanteza.wms.plugin.loadbalancer.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;

class LoadBalancerClientXMLParserTest {
	@Test
	void attributeListFillsTheMap() throws Exception {
		String xml = "<Response><Attribute><Name>Server-Status</Name><Value>OK</Value></Attribute>"
				+ "<Attribute><Name>Server-ClientID</Name><Value>42</Value></Attribute>"
				+ "<Attribute><Name>Server-Note</Name><Value>a &amp; b</Value></Attribute></Response>";
		LoadBalancerClientXMLParser parser = new LoadBalancerClientXMLParser();

		// The parser supplies the handler, and SAX drives it over the whole document before any
		// lookup.
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), parser.getDefaultHandler());

		assertEquals("OK", parser.getKeyValue("Server-Status"));
		assertEquals("42", parser.getKeyValue("Server-ClientID"));
		assertEquals("a & b", parser.getKeyValue("Server-Note"));
		assertEquals("", parser.getKeyValue("Server-Missing"));
	}
}
