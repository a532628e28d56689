/*
 * Holds a page of notices with its count, total and start values. getNotices returns the list
 * field and getUser returns the user field, each created empty on first access when null, so
 * neither getter returns null.
 */
package com.galmetix.haixiu.index.data;

import com.galmetix.haixiu.data.AuthorData;
import com.galmetix.hxapi.HXBaseData;

import java.util.ArrayList;
import java.util.List;

public class NoticeData extends HXBaseData {

	public int count;
	public int total;
	public int start;

	private List<NoticeItem> list;

	public static class NoticeItem {
		public String id = "";
		public String time = "";
		public String title = "";
		public boolean isNew;
		public String message = "";
		public String link = "";

		private AuthorData user;

		public AuthorData getUser() {
			if (user == null) {
				user = new AuthorData();
			}
			return user;
		}
	}

	public List<NoticeItem> getNotices() {
		if (list == null) {
			list = new ArrayList<>();
		}
		return list;
	}
}
