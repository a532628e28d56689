/*
 * Value object for one picture: its file path, its pixel size and its media store id. Equality and
 * hash use only id and path, so two instances that differ only in width or height count as the
 * same photo.
 */
package com.galmetix.haixiu.photo;

import java.io.Serializable;

/**
 * 媒体库中的一张图片：路径、宽高和媒体库 id
 */
public class PhotoData implements Serializable {

    public String path;
    public int width;
    public int height;
    public int id;

    public PhotoData() {
    }

    public PhotoData(String path, int width, int height, int id) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PhotoData)) {
            return false;
        }
        PhotoData other = (PhotoData) o;
        return id == other.id && (path == null ? other.path == null : path.equals(other.path));
    }

    @Override
    public int hashCode() {
        // 31 times id plus the path hash, with 0 for a null path. It uses the same two fields as
        // equals, so equal photos hash alike.
        return 31 * id + (path == null ? 0 : path.hashCode());
    }

    @Override
    public String toString() {
        return "PhotoData(path=" + path + ", width=" + width + ", height=" + height + ", id=" + id + ")";
    }
}
