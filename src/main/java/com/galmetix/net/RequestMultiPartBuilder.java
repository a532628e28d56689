/*
 * Collects parts as header maps paired by index with bodies. build serializes them all at once
 * into an in-memory buffer in multipart layout, separated by a random boundary. The returned body
 * copies that buffer to the sink on each write and reports the chosen type with the boundary
 * appended.
 */
package com.galmetix.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * multipart 请求体的构造
 */
public class RequestMultiPartBuilder {

    public static final HXMediaType FORM = HXMediaType.parse("multipart/form-data");

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * A random UUID is drawn once per builder, so repeated build calls on the same builder use the
     * same boundary.
     */
    private final String boundary = UUID.randomUUID().toString();
    private HXMediaType type = FORM;
    private final List<Map<String, String>> partHeaders = new ArrayList<Map<String, String>>();
    private final List<HXRequestBody> partBodies = new ArrayList<HXRequestBody>();

    public RequestMultiPartBuilder type(HXMediaType type) {
        this.type = type;
        return this;
    }

    public RequestMultiPartBuilder addPart(Map<String, String> headers, HXRequestBody body) {
        partHeaders.add(headers);
        partBodies.add(body);
        return this;
    }

    public HXRequestBody build() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < partBodies.size(); i++) {
                // Each part is laid out as "--boundary", then its headers, a Content-Type line
                // when the body has one, a blank line, the body bytes, and a closing CRLF.
                StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n");
                for (Map.Entry<String, String> header : partHeaders.get(i).entrySet()) {
                    head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
                HXRequestBody body = partBodies.get(i);
                if (body.contentType() != null) {
                    head.append("Content-Type: ").append(body.contentType()).append("\r\n");
                }
                out.write(head.append("\r\n").toString().getBytes(UTF8));
                body.writeTo(out);
                out.write("\r\n".getBytes(UTF8));
            }
            // The closing delimiter adds two more dashes after the boundary.
            out.write(("--" + boundary + "--\r\n").getBytes(UTF8));
        } catch (IOException e) {
            // Only a part's writeTo can throw here, and its exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // For example, "multipart/form-data; boundary=" followed by the UUID.
        final HXMediaType contentType = HXMediaType.parse(type + "; boundary=" + boundary);
        return new HXRequestBody() {
            @Override
            public HXMediaType contentType() {
                return contentType;
            }

            @Override
            public void writeTo(OutputStream sink) throws IOException {
                // Parts added after build are not in this body; the buffer is fixed and can be
                // written out repeatedly.
                out.writeTo(sink);
            }
        };
    }
}
