/*
 * Builds a temporary data folder holding server.json, users.json, workflows.json and two icons,
 * then starts a StubServer over it on a free loopback port. Tests read port to write the app's
 * settings and change the server's behaviour by rewriting files under data while it runs. stop()
 * must be called to shut the server and delete the folder.
 */
package com.peldavia;

import com.peldavia.server.StubServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * The stand-in server (HTTP at port + 3, FTP at port - 2) on loopback, serving a data folder of its own in a
 * temporary folder: client "*" allowed, login required, user "tester"/"secret", workflow 1 "Invoices" with
 * question 1 "Department" (pick list Sales, Purchasing, Accounting) and workflow 2 "Letters" without questions.
 * Tests change the data by editing the files in {@link #data}.
 */
public class TestServer {
    public final File data;
    /**
     * The base port found free on loopback; written to the app's settings as is.
     */
    public int port;
    private StubServer server;

    public TestServer() throws Exception {
        data = Files.createTempDirectory("stubserver").toFile();
        write("server.json", """
                {"configuration": {"DefaultFolder": "Documents", "KeepOriginal": "0", "AllowFolderBrowse": "1",
                  "AllowRepository": "1", "AllowVerification": "0", "EnforcePolicy": "0"},
                 "clients": ["*"], "loginRequired": true}""");
        write("users.json", """
                {"users": [{"name": "tester", "password": "secret", "email": "tester@example.com"}]}""");
        write("workflows.json", """
                {"workflows": [
                  {"id": 1, "name": "Invoices", "icon": "icons/1.png", "questions": [{"id": 1, "label": "Department",
                    "defaultValue": "Sales", "items": ["Sales", "Purchasing", "Accounting"]}]},
                  {"id": 2, "name": "Letters", "icon": "icons/2.png", "questions": []}]}""");
        new File(data, "icons").mkdir();
        icon("icons/1.png", 0x1E88E5);
        icon("icons/2.png", 0xFB8C00);
        // The socket is closed before StubServer binds, so the port can be taken in between, or
        // the listeners it opens from that base can be busy; start then throws IOException and a
        // fresh port is tried, up to ten attempts before the last error is rethrown.
        for (int attempt = 1; server == null; attempt++) {
            // Port 0 lets the system pick a free port; the backlog of 1 is enough since nothing
            // connects to this socket.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
            StubServer candidate = new StubServer(data, port);
            try {
                candidate.start();
                server = candidate;
            } catch (IOException e) {
                // The failed candidate is stopped so whatever it did bind is released before the
                // next attempt.
                candidate.stop();
                if (attempt == 10) {
                    throw e;
                }
            }
        }
    }

    /** Stops the server and deletes its data folder. */
    public void stop() throws IOException {
        server.stop();
        try (Stream<Path> paths = Files.walk(data.toPath())) {
            // Files.walk lists a folder before its contents, so reverse order deletes files before
            // the folders holding them, which must be empty to go.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    private void write(String name, String text) throws IOException {
        Files.writeString(new File(data, name).toPath(), text);
    }

    private void icon(String name, int rgb) throws IOException {
        // An 8 by 8 solid colour PNG, enough to be a decodable icon.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, 8, 8);
        ImageIO.write(image, "png", new File(data, name));
    }
}
