/*
 * A serializable key/value pair whose key prefix picks a player label: keys starting with ccYT=
 * are labelled yt, and any other key, a null one included, is labelled vdo.
 */
package com.zallezo.cloudcast;

import java.io.Serializable;

public class KeyValue implements Serializable {
	
	private String key = null;
	private String value = null;
	
	public KeyValue() {
		
	}
	
	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getValue() {
		return value;
	}
	
	public String getLabel() {
		return key != null && key.startsWith("ccYT=") ? "yt" : "vdo"; 
	}
	
	public boolean isAmpersandKey() {
		return key != null && key.startsWith("ccYT=") && key.contains("&");
	}
	
}
