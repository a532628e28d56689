/*
 * Describes one block of a post; type is TYPE_IMAGE or TYPE_TEXT, deciding whether the image paths
 * and size or content apply.
 */
package com.galmetix.haixiu.publish.data;

import java.io.Serializable;

public class PublishItemData implements Serializable {

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_TEXT = 1;

    public int type;
    public String originImagePath = ""; // 图片：原始图
    public String editImagePath = ""; // 图片：编辑图
    public String uploadedImageUrl = ""; // 图片：已上传生成Url
    public int imageWidth;
    public int imageHeight;

    public String content = ""; // 文本
    public String pid = "";
}
