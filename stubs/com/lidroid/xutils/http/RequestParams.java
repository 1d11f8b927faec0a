// Stand-in for xUtils 2's RequestParams: query and form/multipart body parameters.
package com.lidroid.xutils.http;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    /** One body part: a text value, or a file with its mime type. */
    public static class Part {
        public final String name, value, mimeType;
        public final File file;

        Part(String name, String value, File file, String mimeType) {
            this.name = name;
            this.value = value == null ? "" : value;
            this.file = file;
            this.mimeType = mimeType == null ? "application/octet-stream" : mimeType;
        }
    }

    /**
     * Public lists here, read directly by HttpUtils; the library keeps its parameter lists
     * private.
     */
    public final List<String[]> query = new ArrayList<>();
    public final List<Part> body = new ArrayList<>();

    public void addQueryStringParameter(String name, String value) {
        query.add(new String[]{name, value == null ? "" : value});
    }

    public void addBodyParameter(String name, String value) {
        body.add(new Part(name, value, null, null));
    }

    public void addBodyParameter(String name, File file) {
        addBodyParameter(name, file, null);
    }

    public void addBodyParameter(String name, File file, String mimeType) {
        body.add(new Part(name, null, file, mimeType));
    }

    public boolean isMultipart() {
        for (Part p : body) if (p.file != null) return true;
        return false;
    }

    /** Joins name=value pairs with &, URL-encoded as UTF-8. */
    public static String encode(List<String[]> pairs) {
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] p : pairs) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
