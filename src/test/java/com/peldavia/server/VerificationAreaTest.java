package com.peldavia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peldavia.TestServer;
import com.peldavia.sdk.api.verification.Connection;
import com.peldavia.sdk.api.verification.ImageFormat;
import com.peldavia.sdk.api.verification.communication.VerificationDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class VerificationAreaTest {
    private TestServer server;
    private Connection verification;

    @Before
    public void start() throws Exception {
        server = new TestServer();
        File incoming = new File(server.data, "verification/incoming");
        incoming.mkdirs();
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            pdf.addPage(new PDPage());
            pdf.save(new File(incoming, "invoice.pdf"));
        }
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", new File(incoming, "note.png"));
        Files.writeString(new File(server.data, "verification/queue.json").toPath(), "{\"documents\":["
                + "{\"id\":7,\"name\":\"Invoice\",\"path\":\"incoming\",\"fileName\":\"invoice.pdf\",\"workflowId\":\"2\",\"variables\":["
                + "{\"key\":\"Total\",\"name\":\"Total amount\",\"value\":\"10\",\"defaultValue\":\"0\",\"user\":true},"
                + "{\"key\":\"Customer\",\"name\":\"Customer\",\"value\":null,\"defaultValue\":\"ACME\",\"user\":false}]},"
                + "{\"id\":8,\"name\":\"Note\",\"path\":\"incoming\",\"fileName\":\"note.png\",\"workflowId\":\"3\",\"variables\":[]}]}");
        verification = new Connection("localhost", server.port + 3, "test-device", false);
        assertTrue(verification.login("tester", "secret"));
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private List<String> variables() throws Exception {
        return verification.getVariables("Invoice", "incoming", 2).stream()
                .map(v -> v.getKey() + "," + v.getName() + "," + v.getValue() + "," + v.getDefaultValue() + "," + v.getUser())
                .collect(Collectors.toList());
    }

    private JSONArray kept(String name) throws Exception {
        return new JSONObject(Files.readString(new File(server.data, "verification/" + name).toPath())).getJSONArray("documents");
    }

    @Test
    public void listsTheQueuedDocumentsEqualByContent() throws Exception {
        List<VerificationDocument> documents = verification.getDocuments(true);
        assertEquals(2, documents.size());
        VerificationDocument invoice = documents.get(0);
        assertEquals("7 Invoice incoming invoice.pdf 2 2", invoice.getId() + " " + invoice.getName() + " " + invoice.getPath()
                + " " + invoice.getFileName() + " " + invoice.getWorkflowId() + " " + invoice.getPages());
        assertEquals(1, documents.get(1).getPages());
        assertEquals(documents, verification.getDocuments(true));
    }

    @Test
    public void variablesComeWithTheirUserFlagAndDefault() throws Exception {
        assertEquals(List.of("Total,Total amount,10,0,true", "Customer,Customer,null,ACME,false"), variables());
    }

    @Test
    public void updateVariablesSetsValuesByKey() throws Exception {
        assertTrue(verification.updateVariables("Invoice", "incoming", 2, "[{\"name\":\"Customer\",\"value\":\"Bolt Ltd\"}]"));
        assertEquals(List.of("Total,Total amount,10,0,true", "Customer,Customer,Bolt Ltd,ACME,false"), variables());
        assertFalse(verification.updateVariables("Invoice", "incoming", 3, "[]"));
        assertEquals("no document Invoice in the verification queue", verification.getLastError());
    }

    @Test
    public void approveAndRejectTakeDocumentsOutOfTheQueueKeepingVariables() throws Exception {
        verification.updateVariables("Invoice", "incoming", 2, "[{\"name\":\"Total\",\"value\":\"12\"}]");
        assertTrue(verification.approveDocument("Invoice", "incoming", "invoice.pdf", 2));
        assertEquals(List.of("Note"), verification.getDocuments(true).stream().map(VerificationDocument::getName).collect(Collectors.toList()));
        assertTrue(verification.rejectDocument("Note", "incoming", "note.png", 3));
        assertTrue(verification.getDocuments(true).isEmpty());
        assertEquals("12", kept("approved.json").getJSONObject(0).getJSONArray("variables").getJSONObject(0).getString("value"));
        assertEquals("Note", kept("rejected.json").getJSONObject(0).getString("name"));
        assertFalse(verification.approveDocument("Invoice", "incoming", "invoice.pdf", 2));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Connection other = new Connection("localhost", server.port + 3, "test-device", false);
        assertFalse(other.login("tester", "wrong"));
        assertEquals("Wrong user name or password", other.getLastError());
        assertFalse(other.isConnected());
        assertNull(other.getDocuments(true));
    }

    @Test
    public void thumbnailShowsTheRequestedPage() throws Exception {
        byte[] jpeg = verification.getThumbnail("Invoice", "incoming", "invoice.pdf", ImageFormat.Jpg, 40, 40, 2).getData();
        assertEquals(40, ImageIO.read(new ByteArrayInputStream(jpeg)).getHeight());
        assertNull(verification.getThumbnail("Invoice", "incoming", "invoice.pdf", ImageFormat.Jpg, 40, 40, 3));
    }
}
