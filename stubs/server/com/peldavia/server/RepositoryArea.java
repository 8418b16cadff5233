/* Stand-in for the document server's repository, which can't be had: a folder tree in data/repository, ids kept while the server runs. */
package com.peldavia.server;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class RepositoryArea {
    private final File root;
    /** The relative path of object id is paths.get(id - 1); null once deleted. The root is -1. */
    private final List<String> paths = new ArrayList<>();
    /** Share token -> shared file. */
    private final Map<String, File> shares = new ConcurrentHashMap<>();

    private RepositoryArea(File root) {
        this.root = root;
    }

    public static void register(StubServer server) {
        RepositoryArea area = new RepositoryArea(new File(server.data, "repository"));
        handle(server, "/repository/login", request -> new JSONObject());
        handle(server, "/repository/search", request -> area.search(request.getString("query")));
        handle(server, "/repository/folders", request -> area.children(request.getInt("parent"), request.optString("filter"), true));
        handle(server, "/repository/files", request -> area.children(request.getInt("parent"), request.optString("filter"), false));
        handle(server, "/repository/thumbnail", request -> new JSONObject().put("data", Base64.getEncoder().encodeToString(
                thumbnail(area.file(request.getInt("id")), request.getInt("width"), request.getInt("height"), request.getInt("page")))));
        handle(server, "/repository/share", request -> {
            String token = UUID.randomUUID().toString();
            area.shares.put(token, area.file(request.getInt("id")));
            return new JSONObject().put("token", token);
        });
        handle(server, "/repository/unshare", request -> {
            if (area.shares.remove(request.getString("token")) == null) {
                throw new StubServer.Refused("no share " + request.getString("token"));
            }
            return new JSONObject();
        });
        handle(server, "/repository/delete", request -> area.delete(request.getInt("id")));
        handle(server, "/repository/print", request -> new JSONObject().put("data", Base64.getEncoder().encodeToString(
                print(area.file(request.getInt("id"))))));
        handle(server, "/repository/upload", request -> area.upload(request.getInt("parent"), request.getString("name"), request.getString("data")));
        server.serve("/share/", exchange -> {
            File file = area.shares.get(exchange.getRequestURI().getPath().substring("/share/".length()));
            if (file == null || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
    }

    /** Serves path with the handler once the request's user and password are found in users.json. */
    static void handle(StubServer server, String path, StubServer.Handler handler) {
        server.handle(path, request -> {
            if (!server.checkUser(request.optString("user"), request.optString("password"))) {
                throw new StubServer.Refused("Wrong user name or password");
            }
            return handler.handle(request);
        });
    }

    private synchronized File file(int id) throws StubServer.Refused {
        String path = id == -1 ? "" : id > 0 && id <= paths.size() ? paths.get(id - 1) : null;
        if (path == null) {
            throw new StubServer.Refused("no object with id " + id);
        }
        return new File(root, path);
    }

    /** The object's id, given on first sight of its path. */
    private synchronized int id(File file) {
        String path = root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        if (!paths.contains(path)) {
            paths.add(path);
        }
        return paths.indexOf(path) + 1;
    }

    private JSONObject object(File file) throws Exception {
        boolean folder = file.isDirectory();
        return new JSONObject().put("id", id(file)).put("name", file.getName()).put("isFolder", folder)
                .put("pages", folder ? 0 : pages(file)).put("type", folder ? -1 : type(file.getName()));
    }

    private JSONObject objects(List<File> files) throws Exception {
        JSONArray objects = new JSONArray();
        for (File file : files) {
            objects.put(object(file));
        }
        return new JSONObject().put("objects", objects);
    }

    private JSONObject search(String query) throws Exception {
        try (Stream<Path> tree = Files.walk(root.toPath())) {
            return objects(tree.skip(1).sorted().map(Path::toFile)
                    .filter(file -> !file.isHidden() && file.getName().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList()));
        }
    }

    /** The folders (or the files) directly in folder parent whose names contain the filter, sorted by name. */
    private JSONObject children(int parent, String filter, boolean folders) throws Exception {
        File[] children = file(parent).listFiles();
        if (children == null) {
            throw new StubServer.Refused("folder " + parent + " doesn't exist");
        }
        return objects(Arrays.stream(children)
                .filter(file -> !file.isHidden() && file.isDirectory() == folders
                        && file.getName().toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT)))
                .sorted(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList()));
    }

    private JSONObject delete(int id) throws Exception {
        File file = file(id);
        if (!file.isFile()) {
            throw new StubServer.Refused(file.getName() + " is not a file");
        }
        Files.delete(file.toPath());
        synchronized (this) {
            paths.set(id - 1, null);
        }
        return new JSONObject();
    }

    private JSONObject upload(int parent, String name, String data) throws Exception {
        File folder = file(parent);
        if (!folder.isDirectory()) {
            throw new StubServer.Refused("folder " + parent + " doesn't exist");
        }
        File file = new File(folder, name);
        Files.write(file.toPath(), Base64.getDecoder().decode(data));
        return new JSONObject().put("id", id(file));
    }

    /** The type code of a file name: 0 jpg/jpeg, 1 png, 2 bmp, 3 pdf, -1 other. */
    static int type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (ext.equals("jpg") || ext.equals("jpeg")) {
            return 0;
        } else if (ext.equals("png")) {
            return 1;
        } else if (ext.equals("bmp")) {
            return 2;
        } else if (ext.equals("pdf")) {
            return 3;
        }
        return -1;
    }

    /** A PDF's page count; 1 for any other file. */
    static int pages(File file) throws Exception {
        if (type(file.getName()) != 3) {
            return 1;
        }
        try (PDDocument pdf = Loader.loadPDF(file)) {
            return pdf.getNumberOfPages();
        }
    }

    /** A JPEG of an image, or of a PDF's page (from 1), scaled to fit width x height. */
    static byte[] thumbnail(File file, int width, int height, int page) throws Exception {
        BufferedImage image;
        if (type(file.getName()) == 3) {
            try (PDDocument pdf = Loader.loadPDF(file)) {
                PDRectangle box = pdf.getPage(page - 1).getCropBox();
                image = new PDFRenderer(pdf).renderImage(page - 1, Math.min(width / box.getWidth(), height / box.getHeight()));
            }
        } else {
            image = ImageIO.read(file);
            if (image == null) {
                throw new StubServer.Refused("no image in " + file.getName());
            }
        }
        double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
        BufferedImage scaled = new BufferedImage(Math.max(1, (int) Math.round(image.getWidth() * scale)),
                Math.max(1, (int) Math.round(image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), Color.WHITE, null);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** The file as a PDF: a PDF as it is, an image fitted on an A4 page. */
    static byte[] print(File file) throws Exception {
        if (type(file.getName()) == 3) {
            return Files.readAllBytes(file.toPath());
        }
        try (PDDocument pdf = new PDDocument()) {
            PDImageXObject image = PDImageXObject.createFromFileByContent(file, pdf);
            PDPage page = new PDPage(PDRectangle.A4);
            pdf.addPage(page);
            float scale = Math.min(PDRectangle.A4.getWidth() / image.getWidth(), PDRectangle.A4.getHeight() / image.getHeight());
            try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                content.drawImage(image, 0, PDRectangle.A4.getHeight() - image.getHeight() * scale, image.getWidth() * scale, image.getHeight() * scale);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.save(out);
            return out.toByteArray();
        }
    }
}
