package com.peldavia.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peldavia.TestServer;
import com.peldavia.sdk.api.repository.Connection;
import com.peldavia.sdk.api.repository.ImageFormat;
import com.peldavia.sdk.api.repository.communication.RepositoryObject;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class RepositoryAreaTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TestServer server;
    private Connection repo;
    private File root;

    @Before
    public void start() throws Exception {
        server = new TestServer();
        root = new File(server.data, "repository");
        new File(root, "Scans/Receipts 2019").mkdirs();
        new File(root, "archive").mkdirs();
        ImageIO.write(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB), "png", new File(root, "Scans/Receipt.png"));
        ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, "photo.jpg"));
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            pdf.addPage(new PDPage());
            pdf.save(new File(root, "contract.pdf"));
        }
        repo = new Connection("localhost", server.port + 3, "test-device", false);
        assertTrue(repo.login("tester", "secret"));
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private static List<String> names(List<? extends RepositoryObject> objects) {
        return objects.stream().map(o -> o.getName() + (o.getIsFolder() ? "/" : " " + o.getType() + " " + o.getPages())).collect(Collectors.toList());
    }

    private static int id(List<? extends RepositoryObject> objects, String name) {
        return objects.stream().filter(o -> o.getName().equals(name)).findFirst().get().getId();
    }

    @Test
    public void listsFoldersAndFilesOfAFolderSortedWithStableIds() throws Exception {
        assertEquals(List.of("archive/", "Scans/"), names(repo.getFolders(-1, "", true)));
        assertEquals(List.of("contract.pdf 3 2", "photo.jpg 0 1"), names(repo.getFiles(-1, "", true)));
        int scans = id(repo.getFolders(-1, "", true), "Scans");
        assertEquals(List.of("Receipt.png 1 1"), names(repo.getFiles(scans, "", true)));
        assertEquals(List.of("Receipts 2019/"), names(repo.getFolders(scans, "", true)));
        assertEquals(scans, id(repo.getFolders(-1, "", true), "Scans"));
    }

    @Test
    public void searchMatchesNamesAnywhereInTheTreeInAnyCase() throws Exception {
        int receipt = id(repo.getFiles(id(repo.getFolders(-1, "", true), "Scans"), "", true), "Receipt.png");
        List<RepositoryObject> found = repo.search("rE");
        assertEquals(List.of("Receipt.png 1 1", "Receipts 2019/"), names(found));
        assertEquals(receipt, id(found, "Receipt.png"));
    }

    @Test
    public void wrongPasswordIsRefusedAndCallsWithoutLoginToo() throws Exception {
        Connection other = new Connection("localhost", server.port + 3, "test-device", false);
        assertFalse(other.login("tester", "wrong"));
        assertEquals("Wrong user name or password", other.getLastError());
        assertFalse(other.isConnected());
        assertNull(other.search(""));
    }

    @Test
    public void shareIsServedByGetUntilRemoved() throws Exception {
        int photo = id(repo.getFiles(-1, "", true), "photo.jpg");
        String url = repo.getDownloadUrl(photo);
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        assertArrayEquals(Files.readAllBytes(new File(root, "photo.jpg").toPath()), get.getInputStream().readAllBytes());
        assertTrue(repo.cleanDownloadUrl(photo, url));
        assertEquals(404, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        assertFalse(repo.cleanDownloadUrl(photo, url));
    }

    @Test
    public void uploadIsListedInItsFolderAndRefusedForAMissingOne() throws Exception {
        File local = folder.newFile("local.png");
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", local);
        int archive = id(repo.getFolders(-1, "", true), "archive");
        String id = repo.upload(local.getPath(), "new.png", archive);
        assertEquals(Integer.parseInt(id), id(repo.getFiles(archive, "", true), "new.png"));
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(root, "archive/new.png").toPath()));
        assertNull(repo.upload(local.getPath(), "x.png", 999));
        assertEquals("no object with id 999", repo.getLastError());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        int photo = id(repo.getFiles(-1, "", true), "photo.jpg");
        assertTrue(repo.deleteFile(photo));
        assertEquals(List.of("contract.pdf 3 2"), names(repo.getFiles(-1, "", true)));
        assertFalse(repo.deleteFile(photo));
    }

    @Test
    public void printWritesThePdfOrAnImageOnAPage() throws Exception {
        List<RepositoryObject> files = repo.search(".");
        String pdf = new File(folder.getRoot(), "print.pdf").getPath();
        assertEquals(pdf, repo.getPrintDocument(id(files, "contract.pdf"), -1, pdf, ImageFormat.Pdf));
        assertArrayEquals(Files.readAllBytes(new File(root, "contract.pdf").toPath()), Files.readAllBytes(new File(pdf).toPath()));
        repo.getPrintDocument(id(files, "photo.jpg"), -1, pdf, ImageFormat.Pdf);
        try (PDDocument printed = Loader.loadPDF(new File(pdf))) {
            assertEquals(1, printed.getNumberOfPages());
            PDResources resources = printed.getPage(0).getResources();
            assertTrue(resources.isImageXObject(resources.getXObjectNames().iterator().next()));
        }
    }

    @Test
    public void thumbnailIsAJpegFittingTheBox() throws Exception {
        List<RepositoryObject> files = repo.search(".");
        byte[] jpeg = repo.getThumbnail(id(files, "Receipt.png"), -1, ImageFormat.Jpg, 40, 40, 1).getData();
        assertEquals(0xD8FF, (jpeg[1] & 0xFF) << 8 | jpeg[0] & 0xFF);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(40, image.getWidth());
        assertEquals(20, image.getHeight());
        image = ImageIO.read(new ByteArrayInputStream(repo.getThumbnail(id(files, "contract.pdf"), -1, ImageFormat.Jpg, 40, 40, 2).getData()));
        assertEquals(40, image.getHeight());
    }
}
