/*
 * Models a sticker catalogue response as categories, each with its own stickers and flags. Both
 * getters create an empty list on first access, so callers can iterate or add without null checks.
 */
package com.galmetix.haixiu.publish.data;

import com.galmetix.hxapi.HXBaseData;

import java.util.ArrayList;
import java.util.List;

public class HXStickerListData extends HXBaseData {

    private List<Category> list;

    public List<Category> getList() {
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    public static class Category {
        public int categoryId;
        public String name;
        public boolean hasNew;
        /**
         * Kept on the object with no other use in the code here.
         */
        public boolean isExpanded;
        private List<StickerData> stickerList;

        public List<StickerData> getStickerList() {
            if (stickerList == null) {
                stickerList = new ArrayList<>();
            }
            return stickerList;
        }
    }
}
