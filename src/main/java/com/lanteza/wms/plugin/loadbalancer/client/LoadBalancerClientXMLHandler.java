/*
 * A SAX handler that reads Attribute elements containing Name and Value children. Each complete
 * pair is written into a map supplied by the caller.
 */
package com.lanteza.wms.plugin.loadbalancer.client;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class LoadBalancerClientXMLHandler extends DefaultHandler{

	private HashMap<String, String> keys = null;
	
	/**
	 * Reset at every element start, so it holds only the text read since the most recent opening
	 * tag.
	 */
	private String elementText = "";
	private String name = "";
	private String value = "";
	
	public LoadBalancerClientXMLHandler(HashMap<String, String> keyHolder) {
		keys = keyHolder;
	}
	

	public void startElement(String uri, String localName, String qName, 
		Attributes attributes) {

		elementText = "";
	}

	
	public void endElement(String uri, String localName, 
		String qName){
		
		if(qName.equalsIgnoreCase("Name")){
			name = elementText;
		}
		if(qName.equalsIgnoreCase("Value")){
			value = elementText;
		}
		// A pair is stored only when both parts are non-empty. A repeated name overwrites the
		// earlier value. After a store, both parts are cleared for the next Attribute.
		if(qName.equalsIgnoreCase("Attribute")){
			if((name.length() > 0)&&(value.length() > 0)){
				keys.put(name, value);
				name = "";
				value = "";
			}
		}
		
		
	}


	public void characters(char[] ch, int start, int length) 
		{
			// Text may come in several chunks, so each is added to the element's text.
			elementText = elementText + new String(ch, start, length);
		}

}
