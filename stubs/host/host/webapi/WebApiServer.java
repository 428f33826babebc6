// Stands in for the vendor's web API that utilities.JsonRequest posts to (not reachable here): an
// HTTP server on 127.0.0.1 at the port of the app's api_base_url setting. It answers the JSON POSTs
// GetSupportPages (pages.json, by language), GetRelease and GetWirelessRelease (releases.json) and
// SendFeedback (kept in memory), and serves over GET the firmware files and images those answers
// name (bytes made here from their names) and the other files beside this one (manual.html).
package host.webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Reads pages.json and releases.json once, with {base} replaced by the base URL, then sends every
 * request through one handler: POST bodies go to the endpoint switch, and GETs go to generated
 * firmware, generated PNGs or files in DIR. A null answer or any exception becomes an empty 404.
 * The port comes from the base URL, so start() needs settings.xml to define api_base_url.
 */
public class WebApiServer {

    /** This folder: the data files. Runs and tests start in the project's folder. */
    static final Path DIR = Paths.get("stubs/host/host/webapi");

    private final HttpServer server;
    private final String base;
    private final JSONObject pages;
    private final JSONObject releases;
    private final List<JSONObject> feedback = new CopyOnWriteArrayList<>();

    private WebApiServer(String base) throws Exception {
        this.base = base;
        pages = new JSONObject(read("pages.json"));
        releases = new JSONObject(read("releases.json"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(base).getPort()), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the server at the api_base_url of src/main/res/values/settings.xml. */
    public static WebApiServer start() throws Exception {
        String settings = new String(Files.readAllBytes(Paths.get("src/main/res/values/settings.xml")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("name=\"api_base_url\"[^>]*>([^<]+)<").matcher(settings);
        m.find();
        WebApiServer api = new WebApiServer(m.group(1));
        api.server.start();
        return api;
    }

    public void stop() {
        server.stop(0);
    }

    /** The SendFeedback messages accepted so far, oldest first. */
    public List<JSONObject> feedback() {
        return feedback;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Web API at " + start().base + " (Ctrl-C stops it)");
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(DIR.resolve(name)), StandardCharsets.UTF_8).replace("{base}", base);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] body = null;
        String type = "application/json; charset=utf-8";
        try {
            if ("POST".equals(ex.getRequestMethod())) {
                JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject out = answer(path, in);
                body = out == null ? null : out.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("firmware/")) {
                body = firmware(path.substring(9));
                type = "application/octet-stream";
            } else if (path.startsWith("images/") && path.endsWith(".png")) {
                body = image(path);
                type = "image/png";
            } else if (!path.isEmpty() && !path.contains("/") && Files.exists(DIR.resolve(path))) {
                body = Files.readAllBytes(DIR.resolve(path));
                type = path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
            }
        } catch (Exception e) {
            System.err.println("WebApiServer: " + path + ": " + e);
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    private JSONObject answer(String endpoint, JSONObject in) throws Exception {
        switch (endpoint) {
            case "GetSupportPages": {
                String language = in.optString("language");
                return new JSONObject().put("pages", pages.optJSONArray(pages.has(language) ? language : "en"));
            }
            case "GetRelease":
            case "GetWirelessRelease": {
                JSONObject release = releases.getJSONObject(endpoint);
                return new JSONObject().put("version", release.getString("version"))
                        .put("url", base + "firmware/" + release.getString("file"));
            }
            case "SendFeedback": {
                boolean sent = !in.optString("name").trim().isEmpty() && !in.optString("email").trim().isEmpty()
                        && !in.optString("message").trim().isEmpty();
                if (sent) {
                    feedback.add(in);
                }
                return new JSONObject().put("sent", sent);
            }
        }
        return null;
    }

    /** The file of a release: placeholder bytes from its name; a .zip is a DFU package of them. */
    private byte[] firmware(String file) throws Exception {
        boolean known = false;
        for (String key : new String[] {"GetRelease", "GetWirelessRelease"}) {
            known |= file.equals(releases.getJSONObject(key).getString("file"));
        }
        if (!known) {
            return null;
        }
        if (!file.endsWith(".zip")) {
            return bytes(file, 4096);
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            String manifest = "{\"manifest\":{\"application\":{\"bin_file\":\"application.bin\",\"dat_file\":\"application.dat\"}}}";
            entry(out, "manifest.json", manifest.getBytes(StandardCharsets.UTF_8));
            entry(out, "application.bin", bytes(file, 4096));
            entry(out, "application.dat", bytes(file + ".dat", 32));
        }
        return zip.toByteArray();
    }

    private static void entry(ZipOutputStream out, String name, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTime(0);
        out.putNextEntry(e);
        out.write(data);
        out.closeEntry();
    }

    private static byte[] bytes(String seed, int size) {
        byte[] b = new byte[size];
        int x = seed.hashCode();
        for (int i = 0; i < size; i++) {
            x = x * 1103515245 + 12345;
            b[i] = (byte) (x >>> 16);
        }
        return b;
    }

    /** A small PNG of one colour taken from the name. */
    private static byte[] image(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(name.hashCode() & 0x7f7f7f).getRGB();
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
