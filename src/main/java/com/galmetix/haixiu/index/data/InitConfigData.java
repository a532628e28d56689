/*
 * Holds startup settings: a needUpdate flag and an image config with a token and a domain.
 * getImage creates an empty UpdateImageConfig when none was set, so it does not return null.
 */
package com.galmetix.haixiu.index.data;

import com.galmetix.hxapi.HXBaseData;

public class InitConfigData extends HXBaseData {

	private UpdateImageConfig image;
	public boolean needUpdate;

	public static class UpdateImageConfig {
		public String token = "";
		public String domain = "";
	}

	public UpdateImageConfig getImage() {
		if (image == null) {
			image = new UpdateImageConfig();
		}
		return image;
	}
}
