/*
 * Gathers everything one post sends: the title, location, anonymity, edit flags and Douban sync
 * options, plus the ordered text and image blocks. getContentData creates the list on first use,
 * so callers never receive null unless setContentData stored null.
 */
package com.galmetix.haixiu.publish.data;

import java.io.Serializable;
import java.util.ArrayList;

public class PublishData implements Serializable {

    public String tid = "";
    public String ck;
    public String dbcl2;
    public String bid;
    public String ue;
    public String dbtid = "";
    public boolean syncDouban;
    public String title = "";
    public String location = "";
    public boolean anonymity; // 匿名
    public boolean isEdit; // 是否是编辑
    public boolean isEditDouban; // 是否是豆瓣内容编辑
    private ArrayList<PublishItemData> contentData;

    public ArrayList<PublishItemData> getContentData() {
        if (contentData == null) {
            contentData = new ArrayList<>();
        }
        return contentData;
    }

    public void setContentData(ArrayList<PublishItemData> contentData) {
        this.contentData = contentData;
    }
}
