/*
 * Makes sure a Python interpreter, and pip when present, can be found, and records their paths in
 * a properties file under the plugin's python folder. ensurePythonInstalled tries a configured
 * executable first, then the cached properties, and downloads only after both. A download asks the
 * GitHub releases API for a matching standalone CPython build, streams the archive to disk,
 * unpacks it in Java or with the system tar command, and searches the tree for the binaries.
 * getPythonBinary and getPipBinary later answer from the configured path or the properties file
 * without touching the network.
 */
package dev.spider.pyrunner.node;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.spider.pyrunner.PyRunnerPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Manages Python binary installation.
 * <ul>
 *   <li>Local platform key (e.g. {@code linux-x64, darwin-arm64, win-x64})</li>
 *   <li>Whether Python is already installed</li>
 *   <li>Python binary path</li>
 * </ul>
 */
public class PythonDownloader {

    /**
     * Base listing endpoint; findReleaseAsset appends a page-size query to it when it builds the
     * request.
     */
    private static final String RELEASES_API =
            "https://api.github.com/repos/astral-sh/python-build-standalone/releases";

    private final PyRunnerPlugin plugin;
    private final File pythonDir;       // data/python/
    private final File propsFile;       // data/python/python.properties
    private Consumer<String> logSink; // active log sink (set during install check, cleared after)

    public PythonDownloader(PyRunnerPlugin plugin) {
        this.plugin = plugin;
        // Both paths sit under the plugin data folder; nothing is created on disk until
        // downloadPython calls mkdirs.
        this.pythonDir = new File(plugin.getDataFolder(), "python");
        this.propsFile = new File(pythonDir, "python.properties");
    }

    /**
     * Ensure Python + pip are installed.
     * <ul>
     *   <li>If {@code python-executable} config is set, uses that binary directly.</li>
     *   <li>Otherwise, downloads from astral-sh/python-build-standalone.</li>
     * </ul>
     *
     * @param logSink extra sink for progress messages, may be null; messages always go to the plugin logger too
     * @return true if a usable Python binary is available
     */
    public synchronized boolean ensurePythonInstalled(Consumer<String> logSink) {
        // The sink is kept in a field so the private log helper can reach it from every step. The
        // method is synchronized, so two concurrent checks cannot overwrite each other's sink.
        this.logSink = logSink;
        try {
            return doEnsurePythonInstalled();
        } finally {
            // Cleared in finally, even after an exception, so a later check without a sink never
            // writes to an earlier caller's sink.
            this.logSink = null;
        }
    }

    /**
     * Ensure Python + pip are installed (same as above, logs to plugin.getLogger()).
     */
    public synchronized boolean ensurePythonInstalled() {
        return ensurePythonInstalled(null);
    }

    private boolean doEnsurePythonInstalled() {
        String custom = plugin.getPyConfig().getPythonExecutable();
        // A configured path overrides any cached download, and it is used only when the file both
        // exists and is executable.
        if (custom != null && !custom.isBlank()) {
            File f = new File(custom);
            if (f.exists() && f.canExecute()) {
                log("Using custom Python binary: " + custom);
                // The properties are rewritten on every check so they follow the configured path;
                // a null pip is simply left out.
                saveProps(custom, resolvePipFromPython(custom));
                return true;
            }
            log("[ERROR] Custom python-executable not found or not executable: " + custom);
            // Returns false without falling back to a download.
            return false;
        }

        if (propsFile.exists()) {
            Properties p = loadProps();
            String pyPath = p.getProperty("python");
            // Only existence is checked, not whether the binary runs; a path that no longer exists
            // leads to a fresh download.
            if (pyPath != null && new File(pyPath).exists()) {
                log("Python already installed: " + pyPath);
                return true;
            }
            log("Cached Python path not found, re-downloading...");
            // Removing the properties first means a failed download leaves no stale path for
            // getPythonBinary to return.
            propsFile.delete();
        }
        return downloadPython();
    }

    /**
     * Get the path to the Python binary (custom or cached).
     */
    public String getPythonBinary() {
        String custom = plugin.getPyConfig().getPythonExecutable();
        if (custom != null && !custom.isBlank()) {
            return custom;
        }
        // Reads the properties file on every call; with no custom path and no cached file, the
        // result is null.
        Properties p = loadProps();
        return p.getProperty("python");
    }

    /**
     * Get the path to pip (custom or cached).
     */
    public String getPipBinary() {
        String custom = plugin.getPyConfig().getPythonExecutable();
        if (custom != null && !custom.isBlank()) {
            // Derived from the executable's folder on each call, so a pip added next to a custom
            // Python is found without reinstalling.
            return resolvePipFromPython(custom);
        }
        Properties p = loadProps();
        return p.getProperty("pip");
    }

    // ── Download Logic ────────────────────────────────────────────────────────

    private boolean downloadPython() {
        try {
            // The folder must exist before the archive and the properties file are written into
            // it.
            pythonDir.mkdirs();
            log("Fetching Python release info...");
            plugin.getWebhookManager().send("python-download", ":arrow_down: Fetching Python release info...", 0x3498DB);

            String os     = detectOS();
            String arch   = detectArch();
            // trim makes a value of only spaces behave like no pin.
            String pinned = plugin.getPyConfig().getPythonVersion().trim();
            log("Detected platform: " + os + "-" + arch);

            // ── Find the right standalone build from GitHub Releases ──
            String[] assetInfo = findReleaseAsset(os, arch, pinned);
            // Null means no asset matched among the fetched releases. Network and JSON errors
            // throw instead and reach the catch below.
            if (assetInfo == null) {
                log("[ERROR] Could not find a suitable Python release for " + os + "-" + arch
                    + (pinned.isEmpty() ? "" : " (version " + pinned + ")"));
                return false;
            }
            // The array order is set by findReleaseAsset: URL, file name, then version.
            String downloadUrl = assetInfo[0];
            String filename    = assetInfo[1];
            String version     = assetInfo[2];
            log("Selected Python version: " + version);
            log("Downloading: " + downloadUrl);
            plugin.getWebhookManager().send("python-download", ":arrow_down: Downloading Python " + version + " (" + os + "-" + arch + ")...", 0x3498DB);

            // The archive is saved inside the python folder itself, next to the tree it unpacks
            // into.
            File archiveFile = new File(pythonDir, filename);
            downloadFile(downloadUrl, archiveFile);

            log("Download complete. Extracting...");

            // Chosen by the archive's type, since the release filter accepts both on every OS.
            String extractedDir;
            if (filename.endsWith(".zip")) {
                extractedDir = extractZip(archiveFile, pythonDir);
            } else {
                extractedDir = extractTar(archiveFile, pythonDir);
            }

            // Only extractTar returns null, which it does when tar exits non-zero; extractZip
            // either returns a name or throws.
            if (extractedDir == null) {
                log("[ERROR] Extraction failed.");
                return false;
            }

            // Deleted only after extraction succeeds; on an early return the archive stays on
            // disk.
            archiveFile.delete();

            // ── Locate python and pip binaries ──
            File extractedPath = new File(pythonDir, extractedDir);
            log("Looking in: " + extractedPath.getAbsolutePath());

            String pythonBin;
            String pipBin;

            // Windows builds are searched recursively for python.exe. pip.exe is optional, and
            // without it pipBin stays null.
            if (os.equals("win")) {
                File winPy  = findFile(extractedPath, "python.exe");
                File winPip = findFile(extractedPath, "pip.exe");
                if (winPy == null) {
                    log("[ERROR] Could not locate python.exe in extracted archive.");
                    return false;
                }
                pythonBin = winPy.getAbsolutePath();
                pipBin    = winPip != null ? winPip.getAbsolutePath() : null;
            } else {
                // Linux/Mac: look in bin/ or install/bin/
                File binDir = new File(extractedPath, "bin");
                // Binaries sit either directly under bin or under install/bin; when neither holds
                // python, the recursive search below walks the whole tree.
                if (!binDir.exists()) binDir = new File(new File(extractedPath, "install"), "bin");

                File pyFile = new File(binDir, "python3");
                // python3 is tried before python, and the recursive fallback keeps the same order.
                if (!pyFile.exists()) pyFile = new File(binDir, "python");
                if (!pyFile.exists()) {
                    pyFile = findFile(extractedPath, "python3");
                    if (pyFile == null) pyFile = findFile(extractedPath, "python");
                }
                if (pyFile == null) {
                    log("[ERROR] Could not locate python3 binary in extracted archive.");
                    return false;
                }
                pythonBin = pyFile.getAbsolutePath();
                // Sets the execute bit, which files written by extractZip do not carry.
                pyFile.setExecutable(true);

                // pip is looked for only in binDir, not recursively, and a missing pip still
                // counts as a successful install.
                File pipFile = new File(binDir, "pip3");
                if (!pipFile.exists()) pipFile = new File(binDir, "pip");
                if (pipFile.exists()) {
                    pipFile.setExecutable(true);
                    pipBin = pipFile.getAbsolutePath();
                } else {
                    pipBin = null;
                }
            }

            // Written only once both paths are known, so doEnsurePythonInstalled finds a
            // properties file only after a complete install.
            saveProps(pythonBin, pipBin);

            log("Python installed successfully!");
            log("  python: " + pythonBin);
            if (pipBin != null) log("  pip:    " + pipBin);
            plugin.getWebhookManager().send("python-download", ":white_check_mark: Python " + version + " installed successfully!", 0x2ECC71);
            return true;

        } catch (Exception e) {
            log("[ERROR] Python download failed: " + e.getMessage());
            plugin.getLogger().severe("Python download failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Query GitHub API for python-build-standalone releases
     * and find the matching download asset for the current platform and version.
     *
     * @param os     "linux", "darwin", or "win"
     * @param arch   "x64" or "arm64"
     * @param pinned specific version like "3.12.10", or empty for latest
     * @return [downloadUrl, filename, pythonVersion] or null
     */
    private String[] findReleaseAsset(String os, String arch, String pinned) throws Exception {
        // Redirect.ALWAYS follows every redirect, including ones that lead to other hosts.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .build();

        // Fetch a short list of most-recent releases so older versions are also reachable
        HttpRequest req = HttpRequest.newBuilder()
                // A JVM property can point this at another server, such as a local stand-in.
                .uri(URI.create(System.getProperty("pyrunner.releases-api", RELEASES_API) + "?per_page=5"))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/vnd.github+json")
                .GET()
                .build();

        // A body that is not a JSON array, such as an error object, makes getAsJsonArray below
        // throw.
        HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());

        // Build the platform suffix (e.g. "x86_64-unknown-linux-gnu", "aarch64-apple-darwin")
        String osSuffix = buildOsSuffix(os, arch);

        JsonArray releases = JsonParser.parseString(resp.body()).getAsJsonArray();
        // Releases and their assets are scanned in the order returned, and the first asset that
        // passes every filter wins. Only five releases are fetched, so a pinned version older than
        // those is never found.
        for (JsonElement re : releases) {
            JsonObject release = re.getAsJsonObject();
            JsonArray assets = release.getAsJsonArray("assets");
            // A release without an assets array is skipped.
            if (assets == null) continue;

            for (JsonElement ae : assets) {
                JsonObject asset = ae.getAsJsonObject();
                String url = asset.get("browser_download_url").getAsString();

                // Must be a cpython .tar.gz or .zip archive
                if (!(url.endsWith(".tar.gz") || url.endsWith(".zip"))) continue;
                // Requiring cpython- also guarantees that extractVersionFromFilename finds its
                // marker.
                if (!url.contains("cpython-")) continue;
                // Debug, free-threaded and no-optimisation variants are dropped, so only the
                // default build can be chosen.
                if (url.contains("-debug-") || url.contains("freethreaded")
                        || url.contains("-noopt-")) continue;
                // The target triple separates platforms, e.g. x86_64-unknown-linux-gnu versus
                // aarch64-apple-darwin. A pinned value must be followed by a dot or a plus in the
                // URL, e.g. "3.12" matches "cpython-3.12.12+..." and "3.12.10" matches
                // "cpython-3.12.10+...", while "3.1" does not match "cpython-3.12...".
                if (!url.contains(osSuffix)) continue;

                // If a specific version was pinned, check it
                if (!pinned.isEmpty() && !url.contains("cpython-" + pinned + ".")
                        && !url.contains("cpython-" + pinned + "+")) continue;

                // The file name is the text after the last slash of the URL.
                String filename = url.substring(url.lastIndexOf('/') + 1);
                String version  = extractVersionFromFilename(filename);
                return new String[]{url, filename, version};
            }
        }

        // Also null when no asset carries the platform triple in any of the fetched releases.
        return null;
    }

    /**
     * Build the target triple used in python-build-standalone asset filenames.
     * e.g. "x86_64-unknown-linux-gnu", "aarch64-apple-darwin", "x86_64-pc-windows-msvc"
     */
    private String buildOsSuffix(String os, String arch) {
        // Windows always maps to the x86_64 triple, even when detectArch reports arm64. The
        // default branch gives the x86_64 Linux triple.
        switch (os) {
            case "linux":
                return (arch.equals("arm64") ? "aarch64" : "x86_64") + "-unknown-linux-gnu";
            case "darwin":
                return (arch.equals("arm64") ? "aarch64" : "x86_64") + "-apple-darwin";
            case "win":
                return "x86_64-pc-windows-msvc";
            default:
                return "x86_64-unknown-linux-gnu";
        }
    }

    /**
     * Extract Python version from asset filename like
     * "cpython-3.12.12+20260310-x86_64-unknown-linux-gnu-install_only.tar.gz"
     * → "3.12.12"
     */
    private String extractVersionFromFilename(String filename) {
        // With cpython-3.12.10+X-x86_64-..., start becomes 8 and the plus sits at 15, before the
        // first dash, so the result is 3.12.10.
        int start = filename.indexOf("cpython-");
        if (start < 0) return "unknown";
        start += "cpython-".length();
        int plus  = filename.indexOf('+', start);
        int dash  = filename.indexOf('-', start);
        int end   = (plus > 0 && (dash < 0 || plus < dash)) ? plus : dash;
        // When neither a plus nor a dash follows, end is -1, and the rest of the name after the
        // marker is returned.
        return end > start ? filename.substring(start, end) : filename.substring(start);
    }

    /**
     * Download file from URL to local destination.
     */
    private void downloadFile(String url, File dest) throws Exception {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .build();

        // The request timeout is 15 minutes, while the connect timeout stays at 30 seconds.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofMinutes(15))
                .GET()
                .build();

        HttpResponse<InputStream> resp = client.send(req, HttpResponse.BodyHandlers.ofInputStream());
        // An error page is no archive: fail here with the status rather than at extraction.
        if (resp.statusCode() != 200) {
            // The body stream is closed before throwing so the connection is released.
            resp.body().close();
            throw new IOException("HTTP " + resp.statusCode() + " from " + url);
        }

        // -1 when the server sends no length, and then no progress is logged at all.
        long total = resp.headers().firstValueAsLong("Content-Length").orElse(-1);

        try (InputStream in = new BufferedInputStream(resp.body(), 65536);
             FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[65536];
            int n;
            long downloaded = 0;
            long lastLogTime = System.currentTimeMillis();
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                downloaded += n;

                long now = System.currentTimeMillis();
                // Progress is logged at most once every 5 seconds. For example, 30 MB of 60 MB
                // gives 30*100/60 = 50; the product is a long, so large sizes do not overflow
                // before the division.
                if (total > 0 && (now - lastLogTime) >= 5000) {
                    int pct = (int) (downloaded * 100 / total);
                    log("  Download progress: " + pct + "% (" + (downloaded / 1024 / 1024) + " MB / " + (total / 1024 / 1024) + " MB)");
                    lastLogTime = now;
                }
            }
        }
    }

    /**
     * Extract .zip file.
     */
    private String extractZip(File archive, File destDir) throws IOException {
        String firstDir = null;
        // The trailing separator stops a sibling such as python2 from passing the prefix test
        // meant for python.
        String destRoot = destDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // The top folder comes from the first entry path that contains a slash, e.g.
                // python/bin/python.exe gives python; later entries are not checked against it.
                if (firstDir == null && name.contains("/")) {
                    firstDir = name.substring(0, name.indexOf('/'));
                }
                File out = new File(destDir, name);
                // Skip entries that would land outside the destination directory
                if (!out.getCanonicalPath().startsWith(destRoot)) {
                    zip.closeEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent folders are created because a zip need not list directory entries
                    // before the files inside them.
                    out.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = zip.read(buf)) != -1) fos.write(buf, 0, n);
                    }
                }
                zip.closeEntry();
            }
        }
        // When no entry has a nested path, the archive name without .zip is returned.
        return firstDir != null ? firstDir : archive.getName().replace(".zip", "");
    }

    /**
     * Extract .tar.gz using system tar command.
     */
    private String extractTar(File archive, File destDir) throws IOException, InterruptedException {
        // Names present before extraction are recorded so that the new top-level folder can be
        // told apart afterwards.
        Set<String> before = new HashSet<>();
        File[] pre = destDir.listFiles();
        if (pre != null) for (File f : pre) before.add(f.getName());

        // Relies on a tar command on the PATH, with no compression flag given.
        ProcessBuilder pb = new ProcessBuilder("tar", "xf", archive.getAbsolutePath(),
                                                "-C", destDir.getAbsolutePath());
        // stderr is merged into stdout so one reader drains both; reading to the end before
        // waitFor keeps tar from blocking on a full pipe.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = br.readLine()) != null) log("  tar: " + line);
        }
        int exit = p.waitFor();
        if (exit != 0) {
            log("[ERROR] tar exited with code " + exit);
            return null;
        }

        File[] after = destDir.listFiles();
        if (after != null) {
            for (File f : after) {
                // The first folder that did not exist before is taken. If the target folder was
                // already present, nothing counts as new and the archive name is returned instead.
                if (f.isDirectory() && !before.contains(f.getName())) {
                    log("Extracted to: " + f.getName());
                    return f.getName();
                }
            }
        }
        return archive.getName().replace(".tar.gz", "").replace(".tar.zst", "");
    }

    /**
     * Recursively find a file by name.
     */
    private File findFile(File dir, String name) {
        // Depth-first: entries are checked in listing order, and each subfolder is searched fully
        // before later siblings. listFiles gives no fixed order, so with several matches the one
        // returned may vary.
        if (!dir.isDirectory()) return null;
        File[] children = dir.listFiles();
        if (children == null) return null;
        for (File f : children) {
            if (f.isFile() && f.getName().equals(name)) return f;
            if (f.isDirectory()) {
                File found = findFile(f, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ── Platform Detection ────────────────────────────────────────────────────

    private String detectOS() {
        String os = System.getProperty("os.name", "").toLowerCase();
        // Any os.name not matched by the first two tests is treated as linux.
        if (os.contains("win")) return "win";
        if (os.contains("mac") || os.contains("darwin")) return "darwin";
        return "linux";
    }

    private String detectArch() {
        String arch = System.getProperty("os.arch", "").toLowerCase();
        // Only aarch64 and arm64 count as ARM; every other architecture is treated as x64.
        if (arch.equals("aarch64") || arch.equals("arm64")) return "arm64";
        return "x64";
    }

    // ── pip Resolution ──────────────────────────────────────────────────

    private String resolvePipFromPython(String pythonPath) {
        File pyFile = new File(pythonPath);
        File binDir = pyFile.getParentFile();
        // A bare name such as python3 has no parent folder, so no pip is reported.
        if (binDir == null) return null;
        String os = detectOS();
        if (os.equals("win")) {
            File pipExe = new File(binDir, "pip.exe");
            return pipExe.exists() ? pipExe.getAbsolutePath() : null;
        } else {
            File pip3 = new File(binDir, "pip3");
            // pip3 is preferred over pip.
            if (pip3.exists()) return pip3.getAbsolutePath();
            File pip = new File(binDir, "pip");
            return pip.exists() ? pip.getAbsolutePath() : null;
        }
    }

    // ── Properties ────────────────────────────────────────────────────────────

    private Properties loadProps() {
        Properties p = new Properties();
        // A missing or unreadable file yields empty properties, so every lookup returns null.
        if (propsFile.exists()) {
            try (FileInputStream fis = new FileInputStream(propsFile)) {
                p.load(fis);
            } catch (IOException ignored) {}
        }
        return p;
    }

    private void saveProps(String pythonBin, String pipBin) {
        Properties p = new Properties();
        p.setProperty("python", pythonBin);
        // Leaving out the pip key makes getPipBinary return null for a downloaded install.
        if (pipBin != null) p.setProperty("pip", pipBin);
        // Replaces the whole file. A write failure is only logged, and the caller still reports
        // success.
        try (FileOutputStream fos = new FileOutputStream(propsFile)) {
            p.store(fos, "PyRunner binary paths");
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save python.properties: " + e.getMessage());
        }
    }

    private void log(String msg) {
        // Sink first, then the plugin logger, so every message reaches the logger whether or not a
        // sink is set.
        if (logSink != null) logSink.accept(msg);
        plugin.getLogger().info(msg);
    }
}
