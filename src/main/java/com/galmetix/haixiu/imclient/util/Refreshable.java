/*
 * Contract for views or screens whose content can be reloaded on demand.
 */
package com.galmetix.haixiu.imclient.util;

public interface Refreshable {
	
	/**
	 * 刷新
	 */
	public void refresh();
}
