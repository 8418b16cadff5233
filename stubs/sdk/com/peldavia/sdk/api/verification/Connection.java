/* Stand-in for the document server's client SDK, which can't be had: only the members the app calls. */
package com.peldavia.sdk.api.verification;

import android.util.Base64;

import com.peldavia.sdk.api.Session;
import com.peldavia.sdk.api.verification.communication.GetFileThumbnail_Response;
import com.peldavia.sdk.api.verification.communication.VerificationDocument;
import com.peldavia.sdk.api.verification.communication.VerificationVariable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Connection extends Session {

    public Connection(String server, int port, String clientID, boolean ssl) {
        super("/verification", server, port, clientID, ssl);
    }

    /** The documents waiting in the verification queue. */
    public List<VerificationDocument> getDocuments(boolean refresh) throws IOException {
        JSONObject answer = call("/documents");
        if (answer == null) {
            return null;
        }
        JSONArray array = answer.optJSONArray("documents");
        List<VerificationDocument> documents = new ArrayList<VerificationDocument>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject d = array.optJSONObject(i);
            documents.add(new VerificationDocument(d.optInt("id"), d.optString("name"), d.optString("path"),
                    d.optString("fileName"), d.optString("workflowId"), d.optInt("pages")));
        }
        return documents;
    }

    /** The variables of a queued document; a value the server holds none for is null. */
    public List<VerificationVariable> getVariables(String name, String path, int workflowId) throws IOException {
        JSONObject answer = call("/variables", "name", name, "path", path, "workflowId", String.valueOf(workflowId));
        if (answer == null) {
            return null;
        }
        JSONArray array = answer.optJSONArray("variables");
        List<VerificationVariable> variables = new ArrayList<VerificationVariable>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject v = array.optJSONObject(i);
            variables.add(new VerificationVariable(v.optString("key"), v.optString("name"), v.isNull("value") ? null : v.optString("value"),
                    v.isNull("defaultValue") ? null : v.optString("defaultValue"), v.optBoolean("user")));
        }
        return variables;
    }

    /** Sets the values of a queued document's variables from a JSON array [{"name":key,"value":...}]. */
    public boolean updateVariables(String name, String path, int workflowId, String variablesJson) throws IOException {
        return call("/update", "name", name, "path", path, "workflowId", String.valueOf(workflowId), "variables", variablesJson) != null;
    }

    public boolean approveDocument(String name, String path, String fileName, int workflowId) throws IOException {
        return call("/approve", "name", name, "path", path, "fileName", fileName, "workflowId", String.valueOf(workflowId)) != null;
    }

    public boolean rejectDocument(String name, String path, String fileName, int workflowId) throws IOException {
        return call("/reject", "name", name, "path", path, "fileName", fileName, "workflowId", String.valueOf(workflowId)) != null;
    }

    /** A JPEG of the document's page, scaled to fit width x height. */
    public GetFileThumbnail_Response getThumbnail(String name, String path, String fileName, ImageFormat format, int width, int height, int page) throws IOException {
        JSONObject answer = call("/thumbnail", "name", name, "path", path, "fileName", fileName,
                "width", width, "height", height, "page", page);
        return answer == null ? null : new GetFileThumbnail_Response(Base64.decode(answer.optString("data"), Base64.DEFAULT));
    }

    /** One request with the client and user; the answer, or null with lastError set when the server refused. */
}
