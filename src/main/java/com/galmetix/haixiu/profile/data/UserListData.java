/*
 * Holds a paged list of users, each with an id, link, avatar and name that default to empty
 * strings.
 */
package com.galmetix.haixiu.profile.data;

import com.galmetix.hxapi.HXBaseData;

import java.util.ArrayList;
import java.util.List;

public class UserListData extends HXBaseData {

	private List<UserListItem> list;

	public static class UserListItem {
		public String id = "";

		public String link = "";

		public String avatar = "";

		public String name = "";

	}

	/**
	 * Creates the list on first call, so callers get an empty list rather than null.
	 */
	public List<UserListItem> getList() {
		if (list == null) {
			list = new ArrayList<UserListItem>();
		}
		return list;
	}

	public int count;

	public int start;

	public int total;

}
