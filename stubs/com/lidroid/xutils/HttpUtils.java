// Stand-in for xUtils 2's HttpUtils: real HTTP over HttpURLConnection, callbacks on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "HttpUtils");
        t.setDaemon(true);
        return t;
    });

    private final int timeout;
    private long cacheExpiry; // kept only: nothing is cached

    public HttpUtils() {
        this(15 * 1000);
    }

    public HttpUtils(int connTimeout) {
        timeout = connTimeout;
    }

    public void configDefaultHttpCacheExpiry(long expiry) {
        cacheExpiry = expiry;
    }

    public void send(HttpMethod method, String url, RequestCallBack<String> callBack) {
        send(method, url, null, callBack);
    }

    /**
     * Returns nothing and never calls onStart; the library's send calls onStart first and returns
     * an HttpHandler that can cancel the request.
     */
    public void send(HttpMethod method, String url, RequestParams params, RequestCallBack<String> callBack) {
        run(callBack, () -> new String(readAll(open(method, url, params).getInputStream()), StandardCharsets.UTF_8));
    }

    /** GETs url into the file target (through a .tmp file, so a failed download leaves no target). */
    public void download(String url, String target, RequestCallBack<File> callBack) {
        run(callBack, () -> {
            File file = new File(target), tmp = new File(target + ".tmp");
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            HttpURLConnection c = open(HttpMethod.GET, url, null);
            long total = c.getContentLength(), done = 0, shown = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    // Progress is reported every 64 KB and once at the end, and never for uploads;
                    // the library throttles onLoading by time and also reports upload progress.
                    if (done - shown >= 64 * 1024) {
                        shown = done;
                        long now = done;
                        post(() -> callBack.onLoading(total, now, false));
                    }
                }
            } catch (IOException e) {
                tmp.delete();
                throw e;
            }
            long now = done;
            post(() -> callBack.onLoading(total, now, false));
            if (!tmp.renameTo(file)) throw new IOException("cannot move the download to " + target);
            return file;
        });
    }

    private <T> void run(RequestCallBack<T> callBack, Callable<T> job) {
        POOL.execute(() -> {
            try {
                T result = job.call();
                post(() -> callBack.onSuccess(new ResponseInfo<>(result)));
            } catch (Exception e) {
                HttpException he = e instanceof HttpException ? (HttpException) e
                        : new HttpException(0, "request failed: " + e, e);
                post(() -> callBack.onFailure(he, he.getMessage()));
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Makes the request and returns the connection once a 2xx status came back. */
    HttpURLConnection open(HttpMethod method, String url, RequestParams params) throws IOException, HttpException {
        String query = params == null ? "" : RequestParams.encode(params.query);
        if (!query.isEmpty()) {
            url += url.indexOf('?') < 0 ? "?" : url.endsWith("?") || url.endsWith("&") ? "" : "&";
            url += query;
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        // HttpURLConnection takes only GET, POST, HEAD, OPTIONS, PUT, DELETE and TRACE, so any
        // other method throws a ProtocolException that reaches onFailure; the library sends such
        // methods through its HTTP client.
        c.setRequestMethod(method.name());
        if (method != HttpMethod.GET) {
            byte[] body = new byte[0];
            if (params != null && params.isMultipart()) {
                String boundary = UUID.randomUUID().toString();
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                body = multipart(params, boundary);
            } else if (params != null && !params.body.isEmpty()) {
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                List<String[]> pairs = new ArrayList<>();
                for (RequestParams.Part p : params.body) pairs.add(new String[]{p.name, p.value});
                body = RequestParams.encode(pairs).getBytes(StandardCharsets.UTF_8);
            }
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        int code = c.getResponseCode();
        if (code / 100 != 2) {
            c.disconnect();
            throw new HttpException(code, "HTTP " + code + " " + c.getResponseMessage() + " for " + url, null);
        }
        return c;
    }

    private static byte[] multipart(RequestParams params, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (RequestParams.Part p : params.body) {
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.name + "\"";
            if (p.file != null) head += "; filename=\"" + p.file.getName() + "\"\r\nContent-Type: " + p.mimeType;
            out.write((head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(p.file != null ? Files.readAllBytes(p.file.toPath()) : p.value.getBytes(StandardCharsets.UTF_8));
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
