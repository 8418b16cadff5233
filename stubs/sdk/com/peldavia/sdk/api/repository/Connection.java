/* Stand-in for the document server's client SDK, which can't be had: only the members the app calls. */
package com.peldavia.sdk.api.repository;

import com.peldavia.sdk.api.Transport;
import com.peldavia.sdk.api.repository.communication.GetFileThumbnail_Response;
import com.peldavia.sdk.api.repository.communication.RepositoryFile;
import com.peldavia.sdk.api.repository.communication.RepositoryFolder;
import com.peldavia.sdk.api.repository.communication.RepositoryObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Connection {
    private final String server;
    private final int port;
    private final String clientID;
    private final boolean ssl;
    private String lastError;
    private String user;
    private String password;
    private boolean connected;

    public Connection(String server, int port, String clientID, boolean ssl) {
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
        connected = call("/repository/login") != null;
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

    /** Files and folders anywhere in the tree whose names contain the query, in any case. */
    public List<RepositoryObject> search(String query) throws IOException {
        return objects(call("/repository/search", "query", query));
    }

    /** The folders directly in folder parent (-1 is the root), sorted by name. */
    public List<RepositoryFolder> getFolders(int parent, String filter, boolean recursive) throws IOException {
        return objects(call("/repository/folders", "parent", parent, "filter", filter));
    }

    /** The files directly in folder parent (-1 is the root), sorted by name. */
    public List<RepositoryFile> getFiles(int parent, String filter, boolean recursive) throws IOException {
        return objects(call("/repository/files", "parent", parent, "filter", filter));
    }

    /** A JPEG of the file's page, scaled to fit width x height. */
    public GetFileThumbnail_Response getThumbnail(int id, int revision, ImageFormat format, int width, int height, int page) throws IOException {
        JSONObject answer = call("/repository/thumbnail", "id", id, "width", width, "height", height, "page", page);
        return answer == null ? null : new GetFileThumbnail_Response(Base64.getDecoder().decode(answer.optString("data")));
    }

    /** Shares the file: the address a plain GET downloads it from until cleanDownloadUrl. */
    public String getDownloadUrl(int id) throws IOException {
        JSONObject answer = call("/repository/share", "id", id);
        return answer == null ? null : (ssl ? "https" : "http") + "://" + server + ":" + port + "/share/" + answer.optString("token");
    }

    /** Removes the share at the address getDownloadUrl gave. */
    public boolean cleanDownloadUrl(int id, String share) throws IOException {
        return call("/repository/unshare", "token", share.substring(share.lastIndexOf('/') + 1)) != null;
    }

    public boolean deleteFile(int id) throws IOException {
        return call("/repository/delete", "id", id) != null;
    }

    /** Writes the file as a PDF to fullPath and returns fullPath, or null when the server refused. */
    public String getPrintDocument(int id, int revision, String fullPath, ImageFormat format) throws IOException {
        JSONObject answer = call("/repository/print", "id", id);
        if (answer == null) {
            return null;
        }
        FileOutputStream out = new FileOutputStream(fullPath);
        out.write(Base64.getDecoder().decode(answer.optString("data")));
        out.close();
        return fullPath;
    }

    /** Stores the local file as name in folder parent; returns the new object's id, or null when the server refused. */
    public String upload(String fullPath, String name, int parent) throws IOException {
        RandomAccessFile file = new RandomAccessFile(fullPath, "r");
        byte[] bytes = new byte[(int) file.length()];
        file.readFully(bytes);
        file.close();
        JSONObject answer = call("/repository/upload", "name", name, "parent", parent, "data", Base64.getEncoder().encodeToString(bytes));
        return answer == null ? null : String.valueOf(answer.optInt("id"));
    }

    /** One request with the client and user; the answer, or null with lastError set when the server refused. */
    private JSONObject call(String path, Object... namesAndValues) throws IOException {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("clientID", clientID);
        body.put("user", user);
        body.put("password", password);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            body.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        JSONObject answer = Transport.call(server, port, ssl, path, new JSONObject(body));
        lastError = answer.optBoolean("ok") ? null : answer.optString("error");
        return lastError == null ? answer : null;
    }

    @SuppressWarnings("unchecked")
    private <T extends RepositoryObject> List<T> objects(JSONObject answer) {
        if (answer == null) {
            return null;
        }
        JSONArray array = answer.optJSONArray("objects");
        List<T> objects = new ArrayList<T>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            objects.add((T) (o.optBoolean("isFolder") ? new RepositoryFolder(o.optInt("id"), o.optString("name"))
                    : new RepositoryFile(o.optInt("id"), o.optString("name"), o.optInt("pages"), o.optInt("type"))));
        }
        return objects;
    }
}
