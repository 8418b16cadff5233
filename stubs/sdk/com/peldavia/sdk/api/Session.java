/* Stand-in for the document server's client SDK, which can't be had: what the repository and verification connections share. */
package com.peldavia.sdk.api;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Session {
    private final String area;
    protected final String server;
    protected final int port;
    private final String clientID;
    protected final boolean ssl;
    private String lastError;
    private String user;
    private String password;
    private boolean connected;

    /** area: the server's path for this connection's calls, such as "/repository". */
    protected Session(String area, String server, int port, String clientID, boolean ssl) {
        this.area = area;
        this.server = server;
        this.port = port;
        this.clientID = clientID;
        this.ssl = ssl;
    }

    public String getLastError() { return lastError; }

    /** Checks the user on the server; from then on every call carries the name and password. */
    public boolean login(String name, String password) throws IOException {
        this.user = name;
        this.password = password;
        connected = call("/login") != null;
        if (!connected) {
            dispose();
        }
        return connected;
    }

    public boolean isConnected() { return connected; }

    public void logout() throws IOException {
        dispose();
    }

    public void dispose() {
        user = null;
        password = null;
        connected = false;
    }

    /** One request to area + path with the client, the user and the given names and values; null, with getLastError, on a refusal. */
    protected JSONObject call(String path, Object... namesAndValues) throws IOException {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("clientID", clientID);
        body.put("user", user);
        body.put("password", password);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            body.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        JSONObject answer = Transport.call(server, port, ssl, area + path, new JSONObject(body));
        lastError = answer.optBoolean("ok") ? null : answer.optString("error");
        return lastError == null ? answer : null;
    }
}
