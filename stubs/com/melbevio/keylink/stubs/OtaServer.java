/*
 * Stand-in for the OTA update server whose builds endpoint DownloadHelper and UpdateApplication
 * read (its addresses in the code are placeholders). It serves, on the loopback address only,
 * a builds JSON listing a folder: each subfolder is one build, named by its build number, and
 * its files are that build's uploads; and the files themselves under /files/<build>/<name>.
 * Point the app at it with -Dkeylink.ota.url=http://127.0.0.1:<port>.
 */
package com.melbevio.keylink.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class OtaServer {

    /** Starts serving folder on the loopback port (0 picks a free one); getAddress() tells it. */
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, folder));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("keylink.ota.url=http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.endsWith("/builds")) {
            String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/files/";
            body = buildsJson(folder, base).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            File file = new File(folder, path.startsWith("/files/") ? path.substring(7) : "");
            if (!path.startsWith("/files/") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static String buildsJson(File folder, String base) {
        StringBuilder sb = new StringBuilder("{\"builds\":[");
        File[] builds = folder.listFiles(File::isDirectory);
        for (int i = 0; builds != null && i < builds.length; i++) {
            String build = builds[i].getName();
            sb.append(i > 0 ? "," : "").append("{\"build_number\":").append(quote(build)).append(",\"uploads\":[");
            File[] files = builds[i].listFiles(File::isFile);
            for (int j = 0; files != null && j < files.length; j++) {
                String name = files[j].getName();
                sb.append(j > 0 ? "," : "").append("{\"filename\":").append(quote(name))
                        .append(",\"download_url\":").append(quote(base + build + "/" + name)).append("}");
            }
            sb.append("]}");
        }
        return sb.append("]}").toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
