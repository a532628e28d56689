/*
 * Serializable author record whose name, avatar and id default to empty strings, not null.
 */
package com.galmetix.haixiu.data;

import java.io.Serializable;

public class AuthorData implements Serializable {
	public String name = "";
	public String avatar = "";
	public String id = "";
}
