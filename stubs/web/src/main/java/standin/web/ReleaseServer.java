/*
 * Serves one canned release and one archive over HTTP on loopback; unlike the GitHub releases API,
 * whose release objects carry many fields, each asset here has only browser_download_url.
 */
package standin.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the python-build-standalone releases API and its downloads, which cannot be
 * reached here. At start it builds one install_only archive from this machine's python3: its
 * python/bin/python3 and pip3 are scripts that run that python3 and its pip. The listing names it
 * for this machine's target triple, and again under a -debug- name and the other CPU's triple.
 *
 * Run: java -cp stubs/web/target/web-1.0.0.jar standin.web.ReleaseServer [port]
 * then start the server with -Dpyrunner.releases-api=http://127.0.0.1:PORT/releases
 */
public class ReleaseServer {

    private final HttpServer server;
    private final byte[]     archive;
    private final String     listing;

    public ReleaseServer(int port) throws IOException, InterruptedException {
        String[] python = run("python3", "-c",
                "import sys, platform; print(sys.executable); print(platform.python_version())").split("\n");
        archive = buildArchive(python[0].trim());
        server  = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base   = "http://127.0.0.1:" + server.getAddress().getPort() + "/download/";
        String date   = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        boolean arm   = System.getProperty("os.arch").equals("aarch64");
        String triple = (arm ? "aarch64" : "x86_64") + "-unknown-linux-gnu";
        String other  = (arm ? "x86_64" : "aarch64") + "-unknown-linux-gnu";
        String prefix = "cpython-" + python[1].trim() + "+" + date + "-";
        JsonArray assets = new JsonArray();
        for (String name : new String[]{prefix + triple + "-debug-full.tar.gz",
                                        prefix + other + "-install_only.tar.gz",
                                        prefix + triple + "-install_only.tar.gz"}) {
            JsonObject asset = new JsonObject();
            asset.addProperty("browser_download_url", base + name);
            assets.add(asset);
        }
        JsonObject release = new JsonObject();
        release.add("assets", assets);
        JsonArray releases = new JsonArray();
        releases.add(release);
        listing = releases.toString();
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        ReleaseServer s = new ReleaseServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("Releases API at http://127.0.0.1:" + s.port() + "/releases");
    }

    public int port()  { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        // Any path outside /download/ gets the listing, and any path under it gets the same
        // archive whatever the file name, so nothing answers 404 as the real endpoints would for
        // unknown paths.
        boolean download = ex.getRequestURI().getPath().startsWith("/download/");
        byte[] body = download ? archive : listing.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", download ? "application/gzip" : "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** A .tar.gz holding python/bin/python3 and pip3, which run the given python3. */
    private static byte[] buildArchive(String python) throws IOException, InterruptedException {
        Path dir = Files.createTempDirectory("release");
        Path bin = Files.createDirectories(dir.resolve("python/bin"));
        script(bin.resolve("python3"), "exec '" + python + "' \"$@\"");
        script(bin.resolve("pip3"), "exec '" + python + "' -m pip \"$@\"");
        File tar = dir.resolve("python.tar.gz").toFile();
        run("tar", "czf", tar.getPath(), "-C", dir.toString(), "python");
        return Files.readAllBytes(tar.toPath());
    }

    private static void script(Path file, String command) throws IOException {
        Files.writeString(file, "#!/bin/sh\n" + command + "\n");
        file.toFile().setExecutable(true);
    }

    private static String run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + " failed: " + out);
        return out;
    }
}
