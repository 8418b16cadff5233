/* Stand-in for the document server, which can't be had: serves a data folder over HTTP (port + 3) and FTP (port - 2). */
package com.peldavia.server;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public class StubServer {

    /** One call of the protocol: takes the request's JSON, answers JSON; an exception's message becomes the error text. */
    public interface Handler {
        JSONObject handle(JSONObject request) throws Exception;
    }

    /** A refusal: answered as {"ok":false,"error":message}. */
    public static class Refused extends Exception {
        public Refused(String message) {
            super(message);
        }
    }

    final File data;
    final int port;
    private HttpServer http;
    private FtpServer ftp;

    public StubServer(File data, int port) {
        this.data = data;
        this.port = port;
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port + 3), 0);
        registerClients();
        RepositoryArea.register(this);
        VerificationArea.register(this);
        http.start();
        startFtp();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (ftp != null) {
            ftp.stop();
        }
    }

    /** FTP at port - 2, user "user" with password "pass" writing into data/ftp. */
    private void startFtp() throws IOException {
        File root = new File(data, "ftp");
        root.mkdirs();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port - 2);
        DataConnectionConfigurationFactory passive = new DataConnectionConfigurationFactory();
        passive.setPassiveAddress("127.0.0.1");
        passive.setPassiveExternalAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(passive.createDataConnectionConfiguration());
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("pass");
        user.setHomeDirectory(root.getAbsolutePath());
        user.setAuthorities(List.of(new WritePermission()));
        try {
            UserManager users = new PropertiesUserManagerFactory().createUserManager();
            users.save(user);
            factory.setUserManager(users);
            ftp = factory.createServer();
            ftp.start();
        } catch (FtpException e) {
            throw new IOException(e);
        }
    }

    /** The clients area: configuration, clients, users, workflows and the record of submissions. */
    private void registerClients() {
        handle("/clients/checkConnection", request -> new JSONObject());
        handle("/clients/configuration", request -> new JSONObject().put("configuration", settings(request).getJSONObject("configuration")));
        handle("/clients/isLoginRequired", request -> new JSONObject().put("loginRequired", settings(request).getBoolean("loginRequired")));
        handle("/clients/clientIsAllowed", request -> {
            settings(request);
            return request.has("name") ? login(request) : new JSONObject();
        });
        handle("/clients/login", this::login);
        handle("/clients/silentLogin", this::login);
        handle("/clients/workflows", request -> {
            settings(request);
            JSONArray workflows = readJson("workflows.json").getJSONArray("workflows");
            JSONArray answer = new JSONArray();
            for (int i = 0; i < workflows.length(); i++) {
                JSONObject workflow = workflows.getJSONObject(i);
                JSONArray questions = new JSONArray();
                for (int j = 0; j < workflow.getJSONArray("questions").length(); j++) {
                    JSONObject question = workflow.getJSONArray("questions").getJSONObject(j);
                    questions.put(new JSONObject().put("id", question.getInt("id")).put("label", question.getString("label"))
                            .put("defaultValue", question.getString("defaultValue")).put("pickList", question.getJSONArray("items").length() > 0));
                }
                answer.put(new JSONObject().put("id", workflow.getInt("id")).put("name", workflow.getString("name")).put("questions", questions));
            }
            return new JSONObject().put("workflows", answer);
        });
        handle("/clients/workflowImage", request -> {
            byte[] icon = Files.readAllBytes(new File(data, workflow(request).getString("icon")).toPath());
            return new JSONObject().put("icon", Base64.getEncoder().encodeToString(icon));
        });
        handle("/clients/itemList", request -> {
            JSONArray questions = workflow(request).getJSONArray("questions");
            for (int i = 0; i < questions.length(); i++) {
                if (questions.getJSONObject(i).getInt("id") == request.getInt("question")) {
                    return new JSONObject().put("items", questions.getJSONObject(i).getJSONArray("items"));
                }
            }
            throw new Refused("Unknown question " + request.getInt("question"));
        });
        handle("/clients/prepareFtpStore", request -> {
            workflow(request);
            new File(data, "ftp/Workflow-" + request.getInt("workflow") + "/" + request.getString("folder")).mkdirs();
            return new JSONObject();
        });
        handle("/clients/saveVariables", request -> {
            workflow(request);
            JSONObject answers = answers();
            JSONObject client = answers.optJSONObject(request.optString("clientID"));
            answers.put(request.optString("clientID"), (client == null ? new JSONObject() : client)
                    .put(String.valueOf(request.getInt("workflow")), request.getJSONObject("answers")));
            writeJson("answers.json", answers);
            return new JSONObject();
        });
        handle("/clients/storeVariables", request -> {
            JSONObject workflow = workflow(request);
            String folder = "ftp/Workflow-" + workflow.getInt("id") + "/" + request.getString("folder");
            String[] files = new File(data, folder).list((dir, name) -> !name.equals("submission.json"));
            if (files == null) {
                throw new Refused("Nothing was stored in " + folder);
            }
            Arrays.sort(files);
            JSONObject client = answers().optJSONObject(request.optString("clientID"));
            JSONObject saved = client == null ? null : client.optJSONObject(String.valueOf(workflow.getInt("id")));
            writeJson(folder + "/submission.json", new JSONObject().put("workflow", workflow.getInt("id")).put("name", workflow.getString("name"))
                    .put("filename", request.getString("filename")).put("singlePages", request.getBoolean("singlePages"))
                    .put("files", new JSONArray(Arrays.asList(files))).put("answers", saved == null ? new JSONObject() : saved));
            return new JSONObject();
        });
    }

    /** Accepts the request's client with the user it names. */
    private JSONObject login(JSONObject request) throws Exception {
        settings(request);
        if (!checkUser(request.optString("name"), request.optString("password"))) {
            throw new Refused("Wrong user name or password");
        }
        return new JSONObject();
    }

    /** server.json, when it allows the request's client (by its clientID, or any client with "*"). */
    private JSONObject settings(JSONObject request) throws Exception {
        JSONObject settings = readJson("server.json");
        JSONArray clients = settings.getJSONArray("clients");
        for (int i = 0; i < clients.length(); i++) {
            if (clients.getString(i).equals("*") || clients.getString(i).equals(request.optString("clientID"))) {
                return settings;
            }
        }
        throw new Refused("Client not allowed: " + request.optString("clientID"));
    }

    /** The workflow of workflows.json whose id the request names, for an allowed client. */
    private JSONObject workflow(JSONObject request) throws Exception {
        settings(request);
        JSONArray workflows = readJson("workflows.json").getJSONArray("workflows");
        for (int i = 0; i < workflows.length(); i++) {
            if (workflows.getJSONObject(i).getInt("id") == request.getInt("workflow")) {
                return workflows.getJSONObject(i);
            }
        }
        throw new Refused("Unknown workflow " + request.getInt("workflow"));
    }

    /** answers.json: the answers saveVariables keeps, by client id and workflow id. */
    private JSONObject answers() throws IOException {
        return new File(data, "answers.json").exists() ? readJson("answers.json") : new JSONObject();
    }

    /** Serves POST path with the handler. */
    public void handle(String path, final Handler handler) {
        http.createContext(path, exchange -> {
            JSONObject answer;
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                String text = body.toString(StandardCharsets.UTF_8);
                answer = handler.handle(new JSONObject(text.isEmpty() ? "{}" : text));
                answer.put("ok", true);
            } catch (Exception e) {
                answer = new JSONObject(Map.of("ok", false, "error", String.valueOf(e.getMessage())));
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** Serves path (GET included) with a plain HTTP handler. */
    public void serve(String path, com.sun.net.httpserver.HttpHandler h) {
        http.createContext(path, h);
    }

    /** A JSON file of the data folder. */
    public JSONObject readJson(String name) throws IOException {
        try {
            return new JSONObject(Files.readString(new File(data, name).toPath()));
        } catch (JSONException e) {
            throw new IOException(name + ": " + e.getMessage(), e);
        }
    }

    public void writeJson(String name, JSONObject value) throws IOException {
        try {
            Files.writeString(new File(data, name).toPath(), value.toString(2));
        } catch (JSONException e) {
            throw new IOException(name + ": " + e.getMessage(), e);
        }
    }

    /** True when users.json holds this name with this password. */
    public boolean checkUser(String name, String password) throws IOException {
        try {
            JSONArray users = readJson("users.json").getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (user.getString("name").equals(name) && user.getString("password").equals(password)) {
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            throw new IOException("users.json: " + e.getMessage(), e);
        }
    }

    /** java com.peldavia.server.StubServer DATA_FOLDER PORT */
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File(args[0]), Integer.parseInt(args[1]));
        server.start();
        System.out.println("Serving " + args[0] + " at port " + args[1]);
    }
}
