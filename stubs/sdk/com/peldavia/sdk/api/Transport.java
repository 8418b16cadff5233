/* Stand-in for the document server's client SDK, which can't be had: the one HTTP request each call makes. */
package com.peldavia.sdk.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Transport {

    /**
     * POSTs the body as JSON to http(s)://server:port/path and returns the server's JSON answer,
     * {"ok":true,...} or {"ok":false,"error":"text"}. A server that can't be reached throws IOException.
     */
    public static JSONObject call(String server, int port, boolean ssl, String path, JSONObject body) throws IOException {
        URL url = new URL((ssl ? "https" : "http") + "://" + server + ":" + port + path);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setConnectTimeout(5000);
        http.setReadTimeout(30000);
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            OutputStream out = http.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; in != null && (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
            return new JSONObject(new String(buffer.toByteArray(), "UTF-8"));
        } catch (JSONException e) {
            throw new IOException("Malformed answer from " + url, e);
        } finally {
            http.disconnect();
        }
    }
}
