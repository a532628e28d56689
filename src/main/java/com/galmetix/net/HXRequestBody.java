/*
 * A request body that reports a media type and writes its bytes to a stream. The factory methods
 * wrap a string or a byte array in an anonymous subclass.
 */
package com.galmetix.net;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * 请求体
 */
public abstract class HXRequestBody {

    public abstract HXMediaType contentType();

    public abstract void writeTo(OutputStream out) throws IOException;

    public static HXRequestBody create(HXMediaType contentType, String content) {
        // Encodes the string as UTF-8, and a null string gives an empty body.
        return create(contentType, (content == null ? "" : content).getBytes(Charset.forName("UTF-8")));
    }

    public static HXRequestBody create(final HXMediaType contentType, final byte[] content) {
        return new HXRequestBody() {
            @Override
            public HXMediaType contentType() {
                return contentType;
            }

            @Override
            public void writeTo(OutputStream out) throws IOException {
                // Writes the whole array on each call, so the body can be written more than once.
                out.write(content);
            }
        };
    }
}
