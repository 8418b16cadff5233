/* Stand-in for the document server's client SDK, which can't be had: only the members the app calls. */
package com.peldavia.sdk.api.clients;

import android.util.Base64;

import com.peldavia.sdk.api.Transport;
import com.peldavia.sdk.api.clients.communication.GetWorkflowImage_Response;
import com.peldavia.sdk.api.clients.communication.ItemList;
import com.peldavia.sdk.api.clients.communication.QuestionSettings;
import com.peldavia.sdk.api.clients.communication.WorkflowSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Connection {
    private final String server;
    private final int port;
    private final String clientID;
    private final ClientTypes clientType;
    private final boolean ssl;
    private String lastError;
    private boolean connected;

    public Connection(String server, int port, String clientID, ClientTypes clientType, boolean ssl) {
        this.server = server;
        this.port = port;
        this.clientID = clientID;
        this.clientType = clientType;
        this.ssl = ssl;
    }

    /** One request with this client's id and the given name/value pairs: the answer, or null with lastError when refused. */
    private JSONObject call(String path, Object... pairs) throws IOException {
        JSONObject answer;
        try {
            JSONObject body = new JSONObject().put("clientID", clientID);
            for (int i = 0; i < pairs.length; i += 2) {
                body.put((String) pairs[i], pairs[i + 1]);
            }
            answer = Transport.call(server, port, ssl, path, body);
        } catch (JSONException e) {
            throw new IOException(e);
        } catch (IOException e) {
            lastError = e.getMessage();
            throw e;
        }
        connected = true;
        lastError = answer.optBoolean("ok") ? null : answer.optString("error");
        return lastError == null ? answer : null;
    }

    public String getLastError() { return lastError; }
    public String getServerAddress() { return server; }
    public boolean isConnected() { return connected; }
    public void dispose() { connected = false; }

    public String getConfiguration(String clientID, String filter) throws IOException {
        JSONObject answer = call("/clients/configuration");
        return answer == null ? null : answer.optJSONObject("configuration").toString();
    }

    public boolean checkConnection() throws IOException {
        return call("/clients/checkConnection") != null;
    }

    public boolean clientIsAllowed(String deviceName) throws IOException {
        return call("/clients/clientIsAllowed", "deviceName", deviceName) != null;
    }

    public boolean clientIsAllowed(String clientID, String name, String password, String email, String domain, String deviceName) throws IOException {
        return call("/clients/clientIsAllowed", "deviceName", deviceName, "name", name, "password", password, "email", email) != null;
    }

    public boolean isLoginRequired() throws IOException {
        JSONObject answer = call("/clients/isLoginRequired");
        return answer != null && answer.optBoolean("loginRequired");
    }

    public boolean silentLogin(String name, String password, String domain) throws IOException {
        return call("/clients/silentLogin", "name", name, "password", password) != null;
    }

    public boolean login(String name, String password, String domain) throws IOException {
        return call("/clients/login", "name", name, "password", password) != null;
    }

    public GetWorkflowImage_Response getWorkflowImage(int workflowId) throws IOException {
        JSONObject answer = call("/clients/workflowImage", "workflow", workflowId);
        return answer == null ? null : new GetWorkflowImage_Response(Base64.decode(answer.optString("icon"), Base64.DEFAULT));
    }

    public List<WorkflowSettings> getWorkflows(boolean refresh) throws IOException {
        JSONObject answer = call("/clients/workflows");
        if (answer == null) {
            return null;
        }
        JSONArray workflows = answer.optJSONArray("workflows");
        List<WorkflowSettings> result = new ArrayList<WorkflowSettings>();
        for (int i = 0; i < workflows.length(); i++) {
            JSONObject workflow = workflows.optJSONObject(i);
            JSONArray questions = workflow.optJSONArray("questions");
            QuestionSettings[] settings = new QuestionSettings[questions.length()];
            for (int j = 0; j < settings.length; j++) {
                JSONObject question = questions.optJSONObject(j);
                settings[j] = new QuestionSettings(question.optInt("id"), question.optString("label"),
                        question.optString("defaultValue"), question.optBoolean("pickList"));
            }
            result.add(new WorkflowSettings(workflow.optInt("id"), workflow.optString("name"), settings));
        }
        return result;
    }

    public List<ItemList> getItemList(int workflowId, int questionId) throws IOException {
        JSONObject answer = call("/clients/itemList", "workflow", workflowId, "question", questionId);
        if (answer == null) {
            return null;
        }
        JSONArray items = answer.optJSONArray("items");
        List<ItemList> result = new ArrayList<ItemList>();
        for (int i = 0; i < items.length(); i++) {
            result.add(new ItemList(items.optString(i)));
        }
        return result;
    }

    public void prepareFtpStore(int workflowId, String ftpBasePath) throws IOException {
        call("/clients/prepareFtpStore", "workflow", workflowId, "folder", ftpBasePath);
    }

    public void storeVariables(int workflowId, String domain, String filename, boolean ftpStore, boolean singlePages, String ftpBaseFile, String ftpExtension) throws IOException {
        call("/clients/storeVariables", "workflow", workflowId, "filename", filename, "ftpStore", ftpStore,
                "singlePages", singlePages, "folder", ftpBaseFile, "extension", ftpExtension);
    }

    public void saveVariables(WorkflowSettings workflow) throws IOException {
        Map<String, String> answers = new LinkedHashMap<String, String>();
        for (QuestionSettings question : workflow.getQuestionsJson()) {
            answers.put(String.valueOf(question.getId()), question.getAnswer() == null ? "" : question.getAnswer());
        }
        call("/clients/saveVariables", "workflow", workflow.getId(), "answers", new JSONObject(answers));
    }
}
