/*
 * Serializable width and height pair, both zero by default.
 */
package com.galmetix.haixiu.data;

import java.io.Serializable;

public class SizeData implements Serializable{
	public int width;
	public int height;
}
