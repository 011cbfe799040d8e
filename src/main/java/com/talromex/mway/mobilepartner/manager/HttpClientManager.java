package com.talromex.mway.mobilepartner.manager;

import com.talromex.mway.mobilepartner.model.Result;
import com.talromex.mway.mobilepartner.utils.LogHelper;
import com.talromex.mway.mobilepartner.utils.MyBase64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP requests over HttpURLConnection. Blocking: call it from a worker thread.
 */
public class HttpClientManager {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Returns the body of a 2xx reply, or null on any failure (bad URL, no connection, timeout,
     * other status).
     */
    public byte[] httpGet(String url) {
        Result reply = httpRequest("GET", url, null, null, null, null);
        if (reply.getCode() < 200 || reply.getCode() >= 300) {
            return null;
        }
        return (byte[]) reply.getData();
    }

    /**
     * Sends one request and returns the reply whatever its status: code is the HTTP status and
     * data the reply body as byte[] (empty when there is none). When no reply came (bad URL, no
     * connection, timeout) code is -1 and data the error text. body null sends no body; user
     * non-null adds HTTP Basic authentication with user and password.
     */
    public Result httpRequest(String method, String url, String contentType, byte[] body,
            String user, String password) {
        Result result = new Result();
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);
            if (user != null) {
                String pair = user + ":" + (password == null ? "" : password);
                conn.setRequestProperty("Authorization",
                        "Basic " + MyBase64.encodeToString(pair.getBytes("UTF-8")));
            }
            if (body != null) {
                conn.setDoOutput(true);
                if (contentType != null) {
                    conn.setRequestProperty("Content-Type", contentType);
                }
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            result.setCode(code);
            result.setData(out.toByteArray());
        } catch (Exception e) {
            LogHelper.trace(method + " " + url + " error:" + e);
            result.setCode(-1);
            result.setData(e.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }
}
