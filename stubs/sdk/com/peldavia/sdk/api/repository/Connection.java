/* Stand-in for the document server's client SDK, which can't be had: only the members the app calls. */
package com.peldavia.sdk.api.repository;

import android.util.Base64;

import com.peldavia.sdk.api.Session;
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
import java.util.List;

public class Connection extends Session {

    public Connection(String server, int port, String clientID, boolean ssl) {
        super("/repository", server, port, clientID, ssl);
    }

    /** Files and folders anywhere in the tree whose names contain the query, in any case. */
    public List<RepositoryObject> search(String query) throws IOException {
        return objects(call("/search", "query", query));
    }

    /** The folders directly in folder parent (-1 is the root), sorted by name. */
    public List<RepositoryFolder> getFolders(int parent, String filter, boolean recursive) throws IOException {
        return objects(call("/folders", "parent", parent, "filter", filter));
    }

    /** The files directly in folder parent (-1 is the root), sorted by name. */
    public List<RepositoryFile> getFiles(int parent, String filter, boolean recursive) throws IOException {
        return objects(call("/files", "parent", parent, "filter", filter));
    }

    /** A JPEG of the file's page, scaled to fit width x height. */
    public GetFileThumbnail_Response getThumbnail(int id, int revision, ImageFormat format, int width, int height, int page) throws IOException {
        JSONObject answer = call("/thumbnail", "id", id, "width", width, "height", height, "page", page);
        return answer == null ? null : new GetFileThumbnail_Response(Base64.decode(answer.optString("data"), Base64.DEFAULT));
    }

    /** Shares the file: the address a plain GET downloads it from until cleanDownloadUrl. */
    public String getDownloadUrl(int id) throws IOException {
        JSONObject answer = call("/share", "id", id);
        return answer == null ? null : (ssl ? "https" : "http") + "://" + server + ":" + port + "/share/" + answer.optString("token");
    }

    /** Removes the share at the address getDownloadUrl gave. */
    public boolean cleanDownloadUrl(int id, String share) throws IOException {
        return call("/unshare", "token", share.substring(share.lastIndexOf('/') + 1)) != null;
    }

    public boolean deleteFile(int id) throws IOException {
        return call("/delete", "id", id) != null;
    }

    /** Writes the file as a PDF to fullPath and returns fullPath, or null when the server refused. */
    public String getPrintDocument(int id, int revision, String fullPath, ImageFormat format) throws IOException {
        JSONObject answer = call("/print", "id", id);
        if (answer == null) {
            return null;
        }
        FileOutputStream out = new FileOutputStream(fullPath);
        out.write(Base64.decode(answer.optString("data"), Base64.DEFAULT));
        out.close();
        return fullPath;
    }

    /** Stores the local file as name in folder parent; returns the new object's id, or null when the server refused. */
    public String upload(String fullPath, String name, int parent) throws IOException {
        RandomAccessFile file = new RandomAccessFile(fullPath, "r");
        byte[] bytes = new byte[(int) file.length()];
        file.readFully(bytes);
        file.close();
        JSONObject answer = call("/upload", "name", name, "parent", parent, "data", Base64.encodeToString(bytes, Base64.NO_WRAP));
        return answer == null ? null : String.valueOf(answer.optInt("id"));
    }

    /** One request with the client and user; the answer, or null with lastError set when the server refused. */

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
