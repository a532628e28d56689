/*
 * Wraps a media type string with its outer whitespace trimmed, so " image/jpeg " becomes
 * "image/jpeg". parse returns null for null, and toString gives the stored string back unchanged.
 */
package com.galmetix.net;

/**
 * 媒体类型，如 "image/jpeg"、"application/x-www-form-urlencoded; charset=UTF-8"
 */
public final class HXMediaType {

    private final String mediaType;

    private HXMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public static HXMediaType parse(String mediaType) {
        return mediaType == null ? null : new HXMediaType(mediaType.trim());
    }

    @Override
    public String toString() {
        return mediaType;
    }
}
