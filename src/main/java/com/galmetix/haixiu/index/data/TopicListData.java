/*
 * Holds a page of topics, each with its photos and author. The getters create empty lists or
 * objects when a field is null, so callers such as TopicListAdapter can read nested values without
 * null checks. The classes are Serializable because TopicListAdapter.toDetailAct passes a whole
 * TopicItem as an intent extra.
 */
package com.galmetix.haixiu.index.data;

import com.galmetix.haixiu.data.AuthorData;
import com.galmetix.haixiu.data.SizeData;
import com.galmetix.haixiu.data.TagData;
import com.galmetix.hxapi.HXBaseData;

import java.io.Serializable;
import java.util.ArrayList;

public class TopicListData extends HXBaseData implements Serializable {

	private ArrayList<TopicItem> topics;
	public int count;
	public int start;
	public int total;

	public static class TopicItem extends HXBaseData implements Serializable {

		public String id = "";
		public String title = "";
		public String content = "";
		public String authorId = "";
		public String created = "";
		public String dbtid = "";
		public String updated = "";
		public int comments_count;
		public int like_count;
		public boolean isElited;
		public boolean isAnonymity;
		public boolean isTopped;
		public boolean isLiked;
		public boolean isDouban;
		public boolean isDeleted;
		public boolean isLocked;

		/**
		 * Serializing a TopicItem also serializes these fields, so Photo, AuthorData and the
		 * nested SizeData and TagData all have to be Serializable for the intent extra to work.
		 */
		private ArrayList<Photo> photos;
		private AuthorData author;

		/**
		 * TopicListAdapter calls size() on this result directly, which relies on this getter not
		 * returning null.
		 */
		public ArrayList<Photo> getPhotos() {
			if (photos == null) {
				photos = new ArrayList<>();
			}
			return photos;
		}

		public AuthorData getAuthor() {
			if (author == null) {
				author = new AuthorData();
			}
			return author;
		}
	}

	public static class Photo implements Serializable {
		public String id = "";
		public String seqId = "";
		public String url = "";

		private SizeData size;
		private TagData tag;

		/**
		 * When a photo has no size, a fresh SizeData is created here; its width and height decide
		 * whether TopicListAdapter uses the picture layout.
		 */
		public SizeData getSize() {
			if (size == null) {
				size = new SizeData();
			}
			return size;
		}

		public TagData getTag() {
			if (tag == null) {
				tag = new TagData();
			}
			return tag;
		}
	}

	public ArrayList<TopicItem> getTopics() {
		if (topics == null) {
			topics = new ArrayList<>();
		}
		return topics;
	}
}
