package com.galmetix.haixiu.data;

import java.io.Serializable;

/**
 * Serializable tag with a name and x, y positions, all stored as strings that default to empty.
 */
public class TagData implements Serializable {
	
	public String name = "";
	public String x = "";
	public String y = "";
}
