/* Stand-in for the document server's verification queue, which can't be had: data/verification/queue.json and the documents' files. */
package com.peldavia.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.Base64;

public class VerificationArea {
    private static final String QUEUE = "verification/queue.json";

    public static void register(StubServer server) {
        RepositoryArea.handle(server, "/verification/login", request -> new JSONObject());
        RepositoryArea.handle(server, "/verification/documents", request -> documents(server));
        RepositoryArea.handle(server, "/verification/variables", request -> {
            JSONArray documents = server.readJson(QUEUE).getJSONArray("documents");
            return new JSONObject().put("variables", documents.getJSONObject(find(documents, request)).getJSONArray("variables"));
        });
        RepositoryArea.handle(server, "/verification/update", request -> update(server, request));
        RepositoryArea.handle(server, "/verification/approve", request -> move(server, request, "verification/approved.json"));
        RepositoryArea.handle(server, "/verification/reject", request -> move(server, request, "verification/rejected.json"));
        RepositoryArea.handle(server, "/verification/thumbnail", request -> {
            JSONArray documents = server.readJson(QUEUE).getJSONArray("documents");
            File file = file(server, documents.getJSONObject(find(documents, request)));
            return new JSONObject().put("data", Base64.getEncoder().encodeToString(
                    RepositoryArea.thumbnail(file, request.getInt("width"), request.getInt("height"), request.getInt("page"))));
        });
    }

    /** A queued document's file: data/verification/path/fileName. */
    private static File file(StubServer server, JSONObject document) throws Exception {
        return new File(new File(server.data, "verification/" + document.getString("path")), document.getString("fileName"));
    }

    private static JSONObject documents(StubServer server) throws Exception {
        JSONArray queue = server.readJson(QUEUE).getJSONArray("documents");
        JSONArray documents = new JSONArray();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject document = queue.getJSONObject(i);
            documents.put(new JSONObject(document, new String[] {"id", "name", "path", "fileName", "workflowId"})
                    .put("pages", RepositoryArea.pages(file(server, document))));
        }
        return new JSONObject().put("documents", documents);
    }

    /** The index of the document that matches each of name, path, fileName and workflowId the request gives. */
    private static int find(JSONArray documents, JSONObject request) throws Exception {
        for (int i = 0; i < documents.length(); i++) {
            boolean match = true;
            for (String key : new String[] {"name", "path", "fileName", "workflowId"}) {
                match &= !request.has(key) || request.getString(key).equals(documents.getJSONObject(i).getString(key));
            }
            if (match) {
                return i;
            }
        }
        throw new StubServer.Refused("no document " + request.optString("name") + " in the verification queue");
    }

    /** Sets the value of each variable whose key a [{"name":key,"value":...}] entry names. */
    private static synchronized JSONObject update(StubServer server, JSONObject request) throws Exception {
        JSONObject queue = server.readJson(QUEUE);
        JSONArray documents = queue.getJSONArray("documents");
        JSONArray variables = documents.getJSONObject(find(documents, request)).getJSONArray("variables");
        JSONArray values = new JSONArray(request.getString("variables"));
        for (int i = 0; i < values.length(); i++) {
            for (int j = 0; j < variables.length(); j++) {
                if (variables.getJSONObject(j).getString("key").equals(values.getJSONObject(i).getString("name"))) {
                    variables.getJSONObject(j).put("value", values.getJSONObject(i).opt("value"));
                }
            }
        }
        server.writeJson(QUEUE, queue);
        return new JSONObject();
    }

    /** Takes the document out of the queue and keeps it, variables and all, in the named file. */
    private static synchronized JSONObject move(StubServer server, JSONObject request, String name) throws Exception {
        JSONObject queue = server.readJson(QUEUE);
        JSONArray documents = queue.getJSONArray("documents");
        int index = find(documents, request);
        JSONObject kept = new File(server.data, name).exists() ? server.readJson(name) : new JSONObject().put("documents", new JSONArray());
        kept.getJSONArray("documents").put(documents.remove(index));
        server.writeJson(name, kept);
        server.writeJson(QUEUE, queue);
        return new JSONObject();
    }
}
