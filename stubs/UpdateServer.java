/*
 * Stand-in for the update server that the SDK talks to (the real one can't be had here); it also
 * stands in for the HTTP proxy that DownloadParams.setProxyHost names. It answers from the files in
 * DIR and from the request, on 127.0.0.1 only:
 *   POST /update   the update check; request headers "system" (the device's system version) and
 *                  "applist" (package:versionCode,...); the answer is the update XML.
 *   GET /NAME      the file DIR/NAME, whole (200) or from byte K on (206, "Range: bytes=K-");
 *                  B_i.zip is the i-th 10 MiB part of DIR/B.zip where DIR has no B_i.zip.
 * A system image is DIR/system-V.zip, an app package DIR/P-N.apk (package P, version code N).
 *
 * Run: java stubs/UpdateServer.java DIR [PORT]   (port 0 picks a free port; the first line of
 * output is the address it listens on)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    /** SplitDownloader's part size. */
    static final long PART_SIZE = 10 * 1024 * 1024L;
    static final Pattern SYSTEM_FILE = Pattern.compile("system-(.+)\\.zip");
    static final Pattern APP_FILE = Pattern.compile("(.+)-(\\d+)\\.apk");
    static final Pattern PART_FILE = Pattern.compile("(.+)_(\\d+)\\.zip");

    final File dir;
    String base;

    UpdateServer(File dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(new File(args[0]));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        server.base = "http://127.0.0.1:" + http.getAddress().getPort();
        System.out.println(server.base);
        System.out.flush();
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            // a request in proxy form carries an absolute URL: only its path counts
            String path = exchange.getRequestURI().getPath();
            // Unlike a real HTTP proxy, which forwards each request to the host named in its URL
            // and tunnels CONNECT requests, this stub answers every request itself from DIR, and a
            // CONNECT request falls through to the 404 branch.
            String method = exchange.getRequestMethod();
            if ("POST".equals(method) && "/update".equals(path)) {
                exchange.getRequestBody().readAllBytes();
                byte[] xml = updateXml(exchange.getRequestHeaders().getFirst("system"),
                        exchange.getRequestHeaders().getFirst("applist")).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                exchange.sendResponseHeaders(200, xml.length);
                exchange.getResponseBody().write(xml);
            } else if ("GET".equals(method) && path.lastIndexOf('/') == 0) {
                sendFile(exchange, path.substring(1));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            System.err.println("UpdateServer: " + e);
        } finally {
            exchange.close();
        }
    }

    String updateXml(String system, String applist) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<YunOS_Update>\n");
        xml.append("  <FOTA_Info>\n    <FOTA_Image>\n");
        File image = null;
        String version = null;
        for (File file : listFiles()) {
            Matcher m = SYSTEM_FILE.matcher(file.getName());
            if (m.matches() && !m.group(1).equals(system)) {
                image = file;
                version = m.group(1);
            }
        }
        if (image == null) {
            xml.append("      <Error>NoUpdateAvailable</Error>\n");
        } else {
            long parts = Math.max(1, (image.length() + PART_SIZE - 1) / PART_SIZE);
            xml.append("      <Error>NoError</Error>\n")
                    .append("      <SystemVersion>").append(version).append("</SystemVersion>\n")
                    .append("      <Size>").append(image.length()).append("</Size>\n")
                    .append("      <DownloadMd5>").append(md5(image)).append("</DownloadMd5>\n")
                    .append("      <SplitNum>").append(parts).append("</SplitNum>\n")
                    .append("      <DownloadUrl>").append(base).append('/').append(image.getName())
                    .append("</DownloadUrl>\n");
        }
        xml.append("    </FOTA_Image>\n  </FOTA_Info>\n");

        Map<String, Integer> installed = new HashMap<>();
        if (applist != null) {
            for (String app : applist.split(",")) {
                int colon = app.lastIndexOf(':');
                if (colon > 0) {
                    installed.put(app.substring(0, colon).trim(), Integer.parseInt(app.substring(colon + 1).trim()));
                }
            }
        }
        StringBuilder items = new StringBuilder();
        for (File file : listFiles()) {
            Matcher m = APP_FILE.matcher(file.getName());
            if (m.matches() && installed.containsKey(m.group(1))
                    && installed.get(m.group(1)) < Integer.parseInt(m.group(2))) {
                items.append("      <UpdateItem>\n")
                        .append("        <PackageName>").append(m.group(1)).append("</PackageName>\n")
                        .append("        <VersionCode>").append(m.group(2)).append("</VersionCode>\n")
                        .append("        <Size>").append(file.length()).append("</Size>\n")
                        .append("        <DownloadUrl>").append(base).append('/').append(file.getName())
                        .append("</DownloadUrl>\n      </UpdateItem>\n");
            }
        }
        xml.append("  <UPDATE_Info>\n    <Error>")
                .append(items.length() > 0 ? "NoError" : "NoUpdateAvailable")
                .append("</Error>\n    <list>\n").append(items).append("    </list>\n  </UPDATE_Info>\n");
        return xml.append("</YunOS_Update>\n").toString();
    }

    File[] listFiles() {
        File[] files = dir.listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Sends the file NAME, or the part of B.zip that B_i.zip names, from the Range offset on. */
    void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(dir, name);
        long start = 0;
        long end;
        if (file.isFile()) {
            end = file.length();
        } else {
            Matcher m = PART_FILE.matcher(name);
            file = m.matches() ? new File(dir, m.group(1) + ".zip") : null;
            long index = m.matches() ? Long.parseLong(m.group(2)) : 0;
            if (file == null || !file.isFile() || index < 1 || (index - 1) * PART_SIZE >= file.length()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            start = (index - 1) * PART_SIZE;
            end = Math.min(index * PART_SIZE, file.length());
        }
        long offset = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher r = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range.trim());
        if (r != null && r.matches()) {
            offset = Long.parseLong(r.group(1));
            if (start + offset >= end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + (end - start));
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + offset + "-" + (end - start - 1) + "/" + (end - start));
        }
        long length = end - start - offset;
        exchange.sendResponseHeaders(r != null && r.matches() ? 206 : 200, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start + offset);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[64 * 1024];
            while (length > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                length -= n;
            }
        }
    }
}
