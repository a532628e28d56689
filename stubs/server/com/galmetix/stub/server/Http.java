/*
 * Part of the stand-in server (see StandInServer): one HTTP request as it arrived, and the reply.
 */
package com.galmetix.stub.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Http {

    public static class Part {
        public final String name;
        public final String filename;
        public final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }
    }

    public static class Request {
        public String method;
        public String scheme;
        public String host;
        public String path;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public final Map<String, List<String>> query = new LinkedHashMap<String, List<String>>();
        public final Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
        public final List<Part> parts = new ArrayList<Part>();
        public byte[] body = new byte[0];

        /** A business parameter: from the form or multipart body first, then the query. */
        public String param(String name) {
            List<String> values = form.get(name);
            if (values == null) {
                values = query.get(name);
            }
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public Part file() {
            for (Part part : parts) {
                if (part.filename != null) {
                    return part;
                }
            }
            return null;
        }

        public String cookie(String name) {
            String header = headers.get("cookie");
            if (header == null) {
                return null;
            }
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    String value = kv[1];
                    return value.startsWith("\"") && value.endsWith("\"") && value.length() > 1
                            ? value.substring(1, value.length() - 1) : value;
                }
            }
            return null;
        }

        void parseBody() {
            String type = headers.get("content-type");
            if (type == null) {
                return;
            }
            if (type.startsWith("application/x-www-form-urlencoded")) {
                decodeQuery(new String(body, StandardCharsets.UTF_8), form);
            } else if (type.startsWith("multipart/form-data")) {
                // The boundary is taken as all the text after boundary=, so quotes around it or a
                // parameter after it would stay in the delimiter, though multipart/form-data
                // allows both.
                String boundary = type.substring(type.indexOf("boundary=") + 9).trim();
                parseMultipart(boundary);
            }
        }

        private void parseMultipart(String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delimiter, headerEnd);
                if (headerEnd < 0 || next < 0) {
                    break;
                }
                String head = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] data = new byte[next - 2 - (headerEnd + 4)];
                System.arraycopy(body, headerEnd + 4, data, 0, data.length);
                String name = attribute(head, "name");
                String filename = attribute(head, "filename");
                parts.add(new Part(name, filename, data));
                if (filename == null) {
                    add(form, name, new String(data, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static String attribute(String head, String key) {
            String marker = " " + key + "=\"";
            int i = head.indexOf(marker);
            if (i < 0) {
                marker = ";" + key + "=\"";
                i = head.indexOf(marker);
            }
            if (i < 0) {
                return null;
            }
            int from = i + marker.length();
            return head.substring(from, head.indexOf('"', from));
        }
    }

    public static class Response {
        public int status = 200;
        public String contentType = "application/json; charset=utf-8";
        public byte[] body = new byte[0];
        public final List<String> cookies = new ArrayList<String>();
        public String location;

        public static Response of(String contentType, byte[] body) {
            Response response = new Response();
            response.contentType = contentType;
            response.body = body;
            return response;
        }

        public static Response html(String html) {
            return of("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public static Response redirect(String location) {
            Response response = html("");
            response.status = 302;
            response.location = location;
            return response;
        }

        public static Response notFound() {
            Response response = html("<html><head><title>404</title></head></html>");
            response.status = 404;
            return response;
        }
    }

    static void decodeQuery(String query, Map<String, List<String>> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            add(into, URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    static void add(Map<String, List<String>> map, String key, String value) {
        List<String> values = map.get(key);
        if (values == null) {
            values = new ArrayList<String>();
            map.put(key, values);
        }
        values.add(value);
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
