package com.peldavia.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peldavia.TestServer;
import com.peldavia.sdk.api.clients.ClientTypes;
import com.peldavia.sdk.api.clients.Connection;
import com.peldavia.sdk.api.clients.communication.ItemList;
import com.peldavia.sdk.api.clients.communication.QuestionSettings;
import com.peldavia.sdk.api.clients.communication.WorkflowSettings;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

public class ClientsAreaTest {
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private Connection connect(String clientID) {
        return new Connection("localhost", server.port + 3, clientID, ClientTypes.Mobile, false);
    }

    @Test
    public void onlyListedClientsAreAllowed() throws Exception {
        File settings = new File(server.data, "server.json");
        Files.writeString(settings.toPath(), Files.readString(settings.toPath()).replace("\"*\"", "\"device-1\""));

        Connection unknown = connect("device-2");
        assertFalse(unknown.clientIsAllowed("phone"));
        assertTrue(unknown.getLastError().contains("device-2"));
        assertNull(unknown.getConfiguration("device-2", ""));
        assertTrue(connect("device-1").clientIsAllowed("phone"));
    }

    @Test
    public void loginAndSilentLoginCheckThePassword() throws Exception {
        Connection connection = connect("device-1");
        assertFalse(connection.login("tester", "wrong", null));
        assertFalse(connection.getLastError().isEmpty());
        assertFalse(connection.silentLogin("tester", "wrong", null));
        assertFalse(connection.clientIsAllowed("device-1", "tester", "wrong", "", "", "phone"));
        assertFalse(connection.login("nobody", "secret", null));

        assertTrue(connection.login("tester", "secret", null));
        assertNull(connection.getLastError());
        assertTrue(connection.silentLogin("tester", "secret", null));
        assertTrue(connection.clientIsAllowed("device-1", "tester", "secret", "", "", "phone"));
    }

    @Test
    public void configurationComesThroughAndConnects() throws Exception {
        Connection connection = connect("device-1");
        assertFalse(connection.isConnected());
        JSONObject configuration = new JSONObject(connection.getConfiguration("device-1", ""));
        assertTrue(connection.isConnected());
        assertEquals("Documents", configuration.getString("DefaultFolder"));
        assertEquals("1", configuration.getString("AllowFolderBrowse"));
        assertEquals("0", configuration.getString("AllowVerification"));
        assertTrue(connection.isLoginRequired());
        connection.dispose();
        assertFalse(connection.isConnected());
    }

    @Test
    public void workflowsComeWithQuestionsPickListsAndIcons() throws Exception {
        Connection connection = connect("device-1");
        List<WorkflowSettings> workflows = connection.getWorkflows(true);
        assertEquals(2, workflows.size());
        assertEquals("Invoices", workflows.get(0).getName());
        QuestionSettings question = workflows.get(0).getQuestionsJson()[0];
        assertEquals("Department", question.getLabel());
        assertEquals("Sales", question.getDefaultValue());
        assertTrue(question.getPickList());
        assertEquals(0, workflows.get(1).getQuestionsJson().length);

        List<ItemList> items = connection.getItemList(1, question.getId());
        assertEquals("Purchasing", items.get(1).getValue());
        assertEquals(3, items.size());
        assertNull(connection.getItemList(1, 99));
        assertArrayEquals(Files.readAllBytes(new File(server.data, "icons/2.png").toPath()),
                connection.getWorkflowImage(2).getIcon());
    }

    @Test(expected = IOException.class)
    public void unreachableServerThrowsIOException() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        new Connection("localhost", closed, "device-1", ClientTypes.Mobile, false).checkConnection();
    }

    @Test
    public void submissionLandsWithTheSavedAnswers() throws Exception {
        Connection connection = connect("device-1");
        WorkflowSettings invoices = connection.getWorkflows(false).get(0);
        invoices.getQuestionsJson()[0].setAnswer("Purchasing");
        connection.saveVariables(invoices);
        connection.prepareFtpStore(1, "scan");

        byte[] page = {(byte) 0x89, 'P', 'N', 'G', 0, 13, 10, (byte) 0xFF};
        FTPClient ftp = new FTPClient();
        ftp.connect(connection.getServerAddress(), server.port - 2);
        assertTrue(ftp.login("user", "pass"));
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        assertTrue(ftp.storeFile("Workflow-1/scan/scan_1", new ByteArrayInputStream(page)));
        ftp.disconnect();
        connection.storeVariables(1, "", "scan-end", true, true, "scan", null);

        File folder = new File(server.data, "ftp/Workflow-1/scan");
        assertArrayEquals(page, Files.readAllBytes(new File(folder, "scan_1").toPath()));
        JSONObject record = new JSONObject(Files.readString(new File(folder, "submission.json").toPath()));
        assertEquals("Invoices", record.getString("name"));
        assertEquals("[\"scan_1\"]", record.getJSONArray("files").toString());
        assertTrue(record.getBoolean("singlePages"));
        assertEquals("Purchasing", record.getJSONObject("answers").getString("1"));
    }
}
