/*
 * Holds discover-page data as two lists of DiscoverItem, banner and list. The getters build an
 * empty list or a fresh SizeData when the field is null, so callers get a non-null value even when
 * the data lacks those parts.
 */
package com.galmetix.haixiu.index.data;

import com.galmetix.haixiu.data.SizeData;
import com.galmetix.hxapi.HXBaseData;

import java.util.ArrayList;
import java.util.List;

public class DiscoverData extends HXBaseData {

	private List<DiscoverItem> banner;
	private List<DiscoverItem> list;

	public static class DiscoverItem {
		public String id = "";
		public String title = "";
		public String tag = "";
		public String desc = "";
		public String link = "";
		public String image = "";

		private SizeData size;

		public SizeData getSize() {
			if (size == null) {
				size = new SizeData();
			}
			return size;
		}
	}

	public List<DiscoverItem> getBanner() {
		if (banner == null) {
			banner = new ArrayList<>();
		}
		return banner;
	}

	public List<DiscoverItem> getList() {
		if (list == null) {
			list = new ArrayList<>();
		}
		return list;
	}
}
