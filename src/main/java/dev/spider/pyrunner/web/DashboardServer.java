/*
 * Serves a password-gated browser dashboard for watching and driving the Python processes the
 * plugin manages, using the JDK's built-in HTTP server. A POST to the login route checks the
 * configured password, enforces a per-address lockout and issues a random session cookie. The
 * status, control, stdin, log and bot-list routes all test that cookie through isAuthenticated,
 * and the start, stop, restart, install and stdin routes also require a non-blank X-PR-Request
 * header. Each of those routes picks a process manager from the ?bot= query parameter, falling
 * back to the default one, then either answers with hand-built JSON or queues the action on the
 * server scheduler's async thread. Logs go out as a recent-lines JSON array and as a Server-Sent
 * Events stream that keeps its request thread until a shared heartbeat write fails; sessions,
 * lockout counters and the memory cache are shared by every request thread.
 */
package dev.spider.pyrunner.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.spider.pyrunner.PyRunnerPlugin;
import dev.spider.pyrunner.node.PythonManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The heartbeat executor is created with the instance and lives until stop, while the request
 * thread pool is created inside start and is reached again only through the server's getExecutor
 * call in stop.
 */
public class DashboardServer {

    /**
     * Source of the config values, the process managers, the scheduler, the logger, the data
     * folder and the version string used throughout.
     */
    private final PyRunnerPlugin plugin;
    /**
     * Stays null until HttpServer.create succeeds in start, and stays null if it throws, which is
     * why stop tests it before use.
     */
    private HttpServer server;

    /**
     * Maps a session token to its absolute expiry time in epoch milliseconds. Entries leave when
     * an expired token is presented, when any new session is created, or when logout names the
     * token.
     */
    private final ConcurrentHashMap<String, Long> sessions = new ConcurrentHashMap<>();
    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms. The login cookie's Max-Age is derived from it as 14,400
     * seconds, so browser and server expire a session at about the same moment.
     */
    private static final long SESSION_TTL_MS = 4 * 60 * 60 * 1000L;

    /**
     * Keyed by the client's IP address as text. Element 0 counts failed logins and element 1 holds
     * the time of the latest failure, from which the lockout is measured.
     */
    private final ConcurrentHashMap<String, long[]> failedAttempts = new ConcurrentHashMap<>();
    /**
     * The fifth failure itself triggers the lockout, because the count is compared after it is
     * incremented.
     */
    private static final int MAX_FAILED_ATTEMPTS = 5;
    /**
     * 5 × 60 × 1000 = 300,000 ms, counted from the most recent failed attempt rather than from the
     * first.
     */
    private static final long LOCKOUT_MS = 5 * 60 * 1000L;

    // Process memory cache (3s TTL) to avoid reading /proc on every poll
    private volatile long cachedMemKb = -1;
    /**
     * Starts at -1, and cachedMemTime starts at 0, so even a first request for pid -1 misses the
     * cache: now minus 0 is far above the TTL.
     */
    private volatile int cachedMemPid = -1;
    private volatile long cachedMemTime = 0;
    /**
     * In milliseconds. The dashboard polls status every 5 seconds, so one polling tab usually
     * still reads the file each time, and the cache mainly absorbs several tabs or bursts.
     */
    private static final long MEM_CACHE_TTL = 3000;

    // SSE heartbeat — scheduled every 15s to detect dead connections
    private final ScheduledExecutorService sseHeartbeatExecutor =
        Executors.newSingleThreadScheduledExecutor(
            r -> { Thread t = new Thread(r, "PyRunner-SSE-Heartbeat"); t.setDaemon(true); return t; });

    /**
     * Only keeps the plugin reference; no socket is bound and no route is registered until start
     * runs.
     */
    public DashboardServer(PyRunnerPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Binds, registers all routes, then starts accepting. Any IOException is logged rather than
     * thrown, so the caller cannot tell from the return whether the dashboard is up.
     */
    public void start() {
        try {
            String bind = plugin.getPyConfig().getDashboardBindAddress();
            int port = plugin.getPyConfig().getDashboardPort();
            InetSocketAddress addr = new InetSocketAddress(bind, port);

            // A backlog of 0 lets the system choose its default queue length for pending
            // connections.
            server = HttpServer.create(addr, 0);

            // Daemon threads for request handling, as many as are busy: each open log stream holds
            // one, so a fixed number of streams could leave none for other requests.
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "PyRunner-Dashboard");
                t.setDaemon(true);
                return t;
            }));

            // HttpServer routes each request to the context with the longest matching path prefix,
            // so "/" also receives any path no other context covers, e.g. /favicon.ico gets the
            // login or dashboard page on GET and 405 otherwise.
            server.createContext("/",               this::handleRoot);
            server.createContext("/api/login",      this::handleLogin);
            server.createContext("/api/logout",     this::handleLogout);
            server.createContext("/api/status",     this::handleStatus);
            server.createContext("/api/start",      this::handleStart);
            server.createContext("/api/stop",       this::handleStop);
            server.createContext("/api/restart",    this::handleRestart);
            server.createContext("/api/install",    this::handleInstall);
            // The two log contexts are told apart by longest-prefix matching; a bare /api/logs
            // matches neither and falls through to the root handler.
            server.createContext("/api/logs/recent",this::handleLogsRecent);
            server.createContext("/api/logs/stream",this::handleLogsStream);
            server.createContext("/api/stdin",      this::handleStdin);
            server.createContext("/api/bots",       this::handleBots);

            // From here handlers may run on several pool threads at once, which is why the session
            // and lockout maps are concurrent maps.
            server.start();
            plugin.getLogger().info("[Dashboard] Running at http://" + bind + ":" + port);
        } catch (IOException e) {
            // Typically reached when the port is taken or the address cannot be bound; server
            // stays null and there is no retry.
            plugin.getLogger().severe("[Dashboard] Failed to start: " + e.getMessage());
        }
    }

    /**
     * Gives running exchanges up to 1 second to finish, then ends the request threads, which
     * interrupts open log streams, and stops the heartbeat thread. Neither executor can be
     * restarted after this.
     */
    public void stop() {
        // The cast holds because start installed a cached thread pool as the executor. shutdownNow
        // interrupts the threads parked in handleLogsStream's sleep loop, which sends them to
        // their cleanup block.
        if (server != null) { server.stop(1); ((ExecutorService) server.getExecutor()).shutdownNow(); }
        // Interrupting the heartbeat thread also stops every stream's scheduled heartbeat, since
        // all of them share this one thread.
        sseHeartbeatExecutor.shutdownNow();
    }

    // ── Auth ──────────────────────────────────────────────────────

    private boolean isAuthenticated(HttpExchange ex) {
        // Only the first Cookie header is read. It may hold several cookies, e.g. "theme=dark;
        // pr_session=abc", which the split on ';' plus trim turns into "theme=dark" and
        // "pr_session=abc".
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) return false;
        for (String part : cookie.split(";")) {
            String trimmed = part.trim();
            if (trimmed.startsWith("pr_session=")) {
                String token = trimmed.substring("pr_session=".length());
                // Every pr_session value is tried in turn. An unknown token is skipped, and an
                // expired one is removed from the map before the loop goes on, so a later valid
                // token in the same header can still succeed.
                Long expiry = sessions.get(token);
                if (expiry != null && System.currentTimeMillis() < expiry) return true;
                if (expiry != null) sessions.remove(token);
            }
        }
        return false;
    }

    /**
     * Called only after a correct password; the returned token becomes the cookie value verbatim.
     */
    private String createSession() {
        long now = System.currentTimeMillis();
        // Lazy cleanup of expired sessions on each new session creation
        sessions.entrySet().removeIf(e -> e.getValue() < now);

        // A random version-4 UUID in its 36-character text form, e.g.
        // "xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx", with no further encoding needed for a cookie
        // value.
        String token = UUID.randomUUID().toString();
        // Stores the absolute deadline, so the check in isAuthenticated is a single comparison
        // with the current time.
        sessions.put(token, now + SESSION_TTL_MS);
        return token;
    }

    // ── Bot resolution from ?bot= query param ────────────────────

    private PythonManager resolveBot(HttpExchange ex) {
        // Parse ?bot=<name> from query string
        String query = ex.getRequestURI().getQuery();
        // Parameters are scanned left to right, and a bot= value that matches no manager is
        // skipped rather than rejected, e.g. "?bot=x&bot=y" with x unknown resolves y, and with
        // both unknown it reaches the default below.
        if (query != null) {
            for (String param : query.split("&")) {
                String[] kv = param.split("=", 2);
                if (kv.length == 2 && kv[0].equals("bot")) {
                    // The value has already passed through URI.getQuery, which decodes percent
                    // escapes, and is decoded once more here before being used as the manager key.
                    String botName = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                    PythonManager mgr = plugin.getPyManager(botName);
                    if (mgr != null) return mgr;
                }
            }
        }
        // Returns the default manager when the parameter is absent, malformed (no '=') or names no
        // manager; handlers answer 404 only if this default is null too.
        return plugin.getPyManager(); // fallback to default
    }

    // ── Routes ────────────────────────────────────────────────────

    private void handleRoot(HttpExchange ex) throws IOException {
        // The method check ignores case, so "get" is accepted as well.
        if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) { respond(ex, 405, "Method Not Allowed"); return; }
        // Both pages share one URL and always answer 200; the login script reloads after success
        // so that this branch then sees the new cookie and serves the dashboard.
        if (!isAuthenticated(ex)) {
            respondHtml(ex, 200, getLoginHtml());
        } else {
            respondHtml(ex, 200, getDashboardHtml());
        }
    }

    /**
     * Handles both the lockout and the password check; every outcome writes a JSON body with an ok
     * flag, which the login page reads to show the error text.
     */
    private void handleLogin(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) { respond(ex, 405, "Method Not Allowed"); return; }
        // Only the address is used, not the port, so clients sharing one address share one failure
        // counter and one lockout.
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        long now = System.currentTimeMillis();
        long[] attempts = failedAttempts.get(ip);
        // Checked before the body is read, so a locked-out client gets no password comparison and
        // no delay at all.
        if (attempts != null && attempts[0] >= MAX_FAILED_ATTEMPTS) {
            long lockoutEnd = attempts[1] + LOCKOUT_MS;
            if (now < lockoutEnd) {
                // Integer division floors the remainder, e.g. 299,999 ms left is reported as
                // "299s".
                long remainSec = (lockoutEnd - now) / 1000;
                respondJson(ex, 429, "{\"ok\":false,\"error\":\"Too many attempts. Try again in " + remainSec + "s\"}");
                return;
            } else { failedAttempts.remove(ip); }
        }
        // The whole body is read into memory before parsing, since the field may appear anywhere
        // in it.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Form encoding is tried first because the login page sends "password=..."; the JSON form
        // is the fallback for clients that post an object.
        String password = parseFormField(body, "password");
        if (password == null) password = parseJsonField(body, "password");
        // When neither parser finds the field, password is null and equals returns false, which
        // counts as a failed attempt.
        if (plugin.getPyConfig().getDashboardPassword().equals(password)) {
            // A success wipes the address's earlier failures, so four failures followed by a
            // success start the next count from zero.
            failedAttempts.remove(ip);
            String token = createSession();
            // HttpOnly keeps the token away from page script, SameSite=Strict stops the browser
            // sending it on cross-site requests, and Path=/ sends it to every route.
            ex.getResponseHeaders().add("Set-Cookie",
                    "pr_session=" + token + "; Path=/; HttpOnly; SameSite=Strict; Max-Age=" + (SESSION_TTL_MS / 1000));
            respondJson(ex, 200, "{\"ok\":true}");
        } else {
            // A first failure creates {0, 0} and then sets it to {1, now}. Trace: failures one to
            // four answer 401; the fifth sets the count to 5 and answers 429; any login within
            // 300,000 ms of that fifth failure is refused at the lockout check.
            long[] current = failedAttempts.computeIfAbsent(ip, k -> new long[]{0, 0});
            current[0]++; current[1] = now;
            // Fixed 1s delay on failed login
            try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
            // The delay above runs on the request thread, holding it for a second per failure; an
            // interrupt during shutdown cuts it short and the response is still written.
            if (current[0] >= MAX_FAILED_ATTEMPTS) {
                respondJson(ex, 429, "{\"ok\":false,\"error\":\"Too many attempts. Locked out for 5 minutes.\"}");
            } else {
                respondJson(ex, 401, "{\"ok\":false,\"error\":\"Invalid password\"}");
            }
        }
    }

    /**
     * Accepts any method and needs neither a valid session nor the X-PR-Request header; every
     * pr_session value in the header is removed, and unknown or expired ones are a no-op.
     */
    private void handleLogout(HttpExchange ex) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String trimmed = part.trim();
                if (trimmed.startsWith("pr_session=")) sessions.remove(trimmed.substring("pr_session=".length()));
            }
        }
        // Max-Age=0 asks the browser to delete the cookie at once; the Path must match the Path=/
        // set at login for it to replace the same cookie.
        ex.getResponseHeaders().add("Set-Cookie", "pr_session=; Path=/; Max-Age=0");
        respondJson(ex, 200, "{\"ok\":true}");
    }

    /**
     * Returns a snapshot of one process; the dashboard calls it on load, every 5 seconds and 600
     * ms after each control action.
     */
    private void handleStatus(HttpExchange ex) throws IOException {
        if (!checkAuth(ex)) return;
        PythonManager mgr = resolveBot(ex);
        if (mgr == null) { respondJson(ex, 404, "{\"ok\":false,\"error\":\"Bot not found\"}"); return; }
        // Goes through the cache, so several tabs polling the same process read /proc at most once
        // per 3 seconds.
        long memKb = getProcessMemoryKbCached(mgr.getPid());
        // Built by hand: the state enum name and the numbers need no escaping, while the entry
        // path goes through jsonString. String.valueOf turns a null path into the text "null".
        // uptimeMs is -1 when the start time is not positive, otherwise elapsed time, e.g. a start
        // 90,000 ms ago gives 90000.
        String json = "{\"state\":\"" + mgr.getState().name() + "\""
                + ",\"uptime\":\"" + mgr.getUptimeString() + "\""
                + ",\"uptimeMs\":" + (mgr.getStartTime() > 0 ? System.currentTimeMillis() - mgr.getStartTime() : -1)
                + ",\"pid\":" + mgr.getPid()
                + ",\"restarts\":" + mgr.getTotalRestarts()
                + ",\"entryFile\":" + jsonString(String.valueOf(mgr.getEntryFilePath()))
                + ",\"memKb\":" + memKb + "}";
        respondJson(ex, 200, json);
    }

    /**
     * Synchronized so the hit test and the three field updates happen as one step. The cache holds
     * one pid, so requests alternating between two processes each read the file. Trace: pid 4242
     * read at t=0 is served from cache at t=2500 and read again at t=3000, because 3000 < 3000 is
     * false.
     */
    private synchronized long getProcessMemoryKbCached(int pid) {
        long now = System.currentTimeMillis();
        if (pid == cachedMemPid && (now - cachedMemTime) < MEM_CACHE_TTL) return cachedMemKb;
        long mem = getProcessMemoryKb(pid);
        cachedMemKb = mem; cachedMemPid = pid; cachedMemTime = now;
        return mem;
    }

    /**
     * Parses the Linux /proc status file, e.g. "VmRSS:    52344 kB" is trimmed and split on
     * whitespace into ["VmRSS:", "52344", "kB"], giving 52344. Answers -1 for a non-positive pid,
     * a missing file (the process is gone or there is no /proc), no VmRSS line or any read or
     * parse error; the page shows a dash for -1.
     */
    private long getProcessMemoryKb(int pid) {
        if (pid <= 0) return -1;
        try {
            File statusFile = new File("/proc/" + pid + "/status");
            if (!statusFile.exists()) return -1;
            try (BufferedReader br = new BufferedReader(new FileReader(statusFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.startsWith("VmRSS:")) {
                        String[] parts = line.trim().split("\\s+");
                        if (parts.length >= 2) return Long.parseLong(parts[1]);
                    }
                }
            }
        } catch (Exception ignored) {}
        return -1;
    }

    /**
     * Checks run in the order session, header, method, so a GET from a logged-out client gets 401
     * rather than 405, and the body is read only after all three pass.
     */
    private void handleStdin(HttpExchange ex) throws IOException {
        if (!checkAuth(ex)) return;
        if (!checkCsrf(ex)) return;
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) { respond(ex, 405, "Method Not Allowed"); return; }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Only the JSON form is read. The page sends JSON.stringify({input: ...}), which puts no
        // space after the colon, as the exact pattern in parseJsonField needs.
        String input = parseJsonField(body, "input");
        // Whitespace-only input is refused here as well as in the page script, which trims before
        // sending.
        if (input == null || input.isBlank()) {
            respondJson(ex, 400, "{\"ok\":false,\"error\":\"No input provided\"}"); return;
        }
        PythonManager mgr = resolveBot(ex);
        if (mgr == null) { respondJson(ex, 404, "{\"ok\":false,\"error\":\"Bot not found\"}"); return; }
        // A refused write, as reported by sendStdin, still answers 200, with ok set to false.
        boolean sent = mgr.sendStdin(input);
        respondJson(ex, 200, "{\"ok\":" + sent + "}");
    }

    /**
     * Answers as soon as the action is queued, so ok:true means accepted, not started; the page
     * polls status 600 ms later to show the outcome.
     */
    private void handleStart(HttpExchange ex) throws IOException {
        if (!checkAuth(ex)) return;
        if (!checkCsrf(ex)) return;
        PythonManager mgr = resolveBot(ex);
        if (mgr == null) { respondJson(ex, 404, "{\"ok\":false,\"error\":\"Bot not found\"}"); return; }
        // The start runs on a scheduler worker thread, so the request thread is free again
        // straight away instead of waiting on the process launch.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, mgr::start);
        respondJson(ex, 200, "{\"ok\":true}");
    }

    /**
     * Same flow as handleStart: the response goes out before the process has actually stopped.
     */
    private void handleStop(HttpExchange ex) throws IOException {
        if (!checkAuth(ex)) return;
        if (!checkCsrf(ex)) return;
        PythonManager mgr = resolveBot(ex);
        if (mgr == null) { respondJson(ex, 404, "{\"ok\":false,\"error\":\"Bot not found\"}"); return; }
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, mgr::stop);
        respondJson(ex, 200, "{\"ok\":true}");
    }

    /**
     * Same flow as handleStart; restart runs entirely on the async task.
     */
    private void handleRestart(HttpExchange ex) throws IOException {
        if (!checkAuth(ex)) return;
        if (!checkCsrf(ex)) return;
        PythonManager mgr = resolveBot(ex);
        if (mgr == null) { respondJson(ex, 404, "{\"ok\":false,\"error\":\"Bot not found\"}"); return; }
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, mgr::restart);
        respondJson(ex, 200, "{\"ok\":true}");
    }

    /**
     * The deletion and the install run in one task, so installDeps always starts after the marker
     * file is gone.
     */
    private void handleInstall(HttpExchange ex) throws IOException {
        if (!checkAuth(ex)) return;
        if (!checkCsrf(ex)) return;
        PythonManager mgr = resolveBot(ex);
        if (mgr == null) { respondJson(ex, 404, "{\"ok\":false,\"error\":\"Bot not found\"}"); return; }
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // Remove deps flag to force reinstall
            File botDir = new File(plugin.getDataFolder(), mgr.getBotDir());
            File installedFlag = new File(botDir, ".pyrunner_deps_installed");
            // The result of delete is not checked; installDeps runs whether or not the file could
            // be removed.
            if (installedFlag.exists()) installedFlag.delete();
            mgr.installDeps();
        });
        respondJson(ex, 200, "{\"ok\":true}");
    }

    /**
     * The history limit is read from the config on every request, so a config change applies to
     * the next page load.
     */
    private void handleLogsRecent(HttpExchange ex) throws IOException {
        if (!checkAuth(ex)) return;
        int max = plugin.getPyConfig().getDashboardLogHistory();
        PythonManager mgr = resolveBot(ex);
        if (mgr == null) { respondJson(ex, 404, "{\"ok\":false,\"error\":\"Bot not found\"}"); return; }
        List<String> lines = mgr.getLogManager().getRecentLines(max);
        // Each line becomes a JSON string through jsonString; an empty history yields "[]", which
        // the page handles as nothing to append.
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(jsonString(lines.get(i)));
        }
        sb.append("]");
        respondJson(ex, 200, sb.toString());
    }

    /**
     * Needs a session but not the X-PR-Request header, which a browser EventSource cannot send
     * anyway. The response stays open until the heartbeat fails or the thread is interrupted.
     */
    private void handleLogsStream(HttpExchange ex) throws IOException {
        if (!checkAuth(ex)) return;
        PythonManager mgr = resolveBot(ex);
        if (mgr == null) { respondJson(ex, 404, "{\"ok\":false,\"error\":\"Bot not found\"}"); return; }
        // EventSource only accepts a response with the text/event-stream type; no-cache keeps
        // proxies and the browser from holding on to the stream.
        ex.getResponseHeaders().add("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().add("Cache-Control", "no-cache");
        ex.getResponseHeaders().add("Connection", "keep-alive");
        // A length of 0 tells HttpServer to use chunked encoding, so the body is open-ended until
        // the stream is closed.
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        // The stream is registered before the heartbeat is scheduled, so log output can reach the
        // client as soon as the headers are out.
        mgr.getLogManager().addSseSubscriber(os);

        // Heartbeat fails once the client is gone, which ends the wait loop below
        ScheduledFuture<?> heartbeatFuture =
            sseHeartbeatExecutor.scheduleAtFixedRate(() -> {
                // A line starting with ':' is an SSE comment that EventSource ignores, and the
                // blank line ends it. Wrapping the IOException makes scheduleAtFixedRate cancel
                // further runs and complete the future exceptionally.
                try { os.write(": heartbeat\n\n".getBytes(StandardCharsets.UTF_8)); os.flush(); }
                catch (IOException e) { throw new RuntimeException(e); }
            }, 15, 15, TimeUnit.SECONDS);

        // This thread stays blocked for the life of the stream and holds a request thread until
        // then. The periodic heartbeat future only becomes done when a heartbeat run
        // throws or the future is cancelled, so the loop normally ends within a second of a
        // heartbeat write failing.
        try {
            while (!heartbeatFuture.isDone()) Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        } finally {
            // cancel(true) matters when the loop ended by interrupt: otherwise the heartbeat would
            // keep running against a stream that is about to be closed.
            heartbeatFuture.cancel(true);
            // Removed before the close below, so the log manager stops being handed this stream
            // before it is closed.
            mgr.getLogManager().removeSseSubscriber(os);
            // Closing ends the chunked response; an error here means the client is already gone
            // and is ignored.
            try { os.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Lists every manager as {"name":..., "state":...}; an empty map yields "[]".
     */
    private void handleBots(HttpExchange ex) throws IOException {
        if (!checkAuth(ex)) return;
        Map<String, PythonManager> all = plugin.getAllPyManagers();
        StringBuilder sb = new StringBuilder("[");
        int i = 0;
        for (Map.Entry<String, PythonManager> e : all.entrySet()) {
            // The post-increment puts a comma before every entry except the first, e.g. three bots
            // give "[a,b,c]".
            if (i++ > 0) sb.append(",");
            sb.append("{\"name\":").append(jsonString(e.getValue().getBotName()))
              .append(",\"state\":\"").append(e.getValue().getState().name()).append("\"}");
        }
        sb.append("]");
        respondJson(ex, 200, sb.toString());
    }

    // ── Helpers ───────────────────────────────────────────────────

    private boolean checkAuth(HttpExchange ex) throws IOException {
        // Writes the 401 itself, so callers only return on false and must not write a second
        // response.
        if (!isAuthenticated(ex)) {
            respondJson(ex, 401, "{\"ok\":false,\"error\":\"Not authenticated\"}");
            return false;
        }
        return true;
    }

    private boolean checkCsrf(HttpExchange ex) throws IOException {
        // Any non-blank value passes; the page sends "1". A missing or blank header gets 403,
        // after the session check has already passed.
        String csrf = ex.getRequestHeaders().getFirst("X-PR-Request");
        if (csrf == null || csrf.isBlank()) {
            respondJson(ex, 403, "{\"ok\":false,\"error\":\"Missing CSRF header\"}");
            return false;
        }
        return true;
    }

    private void respond(HttpExchange ex, int code, String body) throws IOException {
        // The length sent must be the byte count, not the character count: "—" is one char but
        // three UTF-8 bytes, and using body.length() would cut the response short.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Headers cannot be changed after this call, which is why respondHtml and respondJson add
        // Content-Type before calling respond.
        ex.sendResponseHeaders(code, bytes.length);
        // Closing the body stream completes the exchange, so each handler writes one response
        // through this method and stops.
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private void respondHtml(HttpExchange ex, int code, String html) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        respond(ex, code, html);
    }

    private void respondJson(HttpExchange ex, int code, String json) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        respond(ex, code, json);
    }

    /**
     * Returns the first matching field, decoding both name and value, so "password=a%26b+c" gives
     * "a&b c" because URLDecoder also turns '+' into a space. A part without '=' is skipped, and
     * an empty body gives null.
     */
    private String parseFormField(String body, String field) {
        for (String part : body.split("&")) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2 && URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(field)) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * Looks for the exact text "field":" with no whitespace, then copies characters up to the
     * first unescaped quote. Trace: {"input":"say \"hi\""} gives say "hi". A space after the
     * colon, a non-string value or a missing closing quote all give null.
     */
    private String parseJsonField(String body, String field) {
        String search = "\"" + field + "\":\"";
        int i = body.indexOf(search);
        if (i < 0) return null;
        int start = i + search.length();
        StringBuilder sb = new StringBuilder();
        for (int j = start; j < body.length(); j++) {
            char c = body.charAt(j);
            // The bound check means a backslash as the last character falls to the plain-character
            // branch; the loop then runs out without a closing quote and the result is null.
            if (c == '\\' && j + 1 < body.length()) {
                char next = body.charAt(j + 1);
                switch (next) {
                    case '"'  -> sb.append('"');
                    case '\\' -> sb.append('\\');
                    case 'n'  -> sb.append('\n');
                    case 'r'  -> sb.append('\r');
                    case 't'  -> sb.append('\t');
                    // Escapes other than the five above are kept as a backslash followed by the
                    // character, e.g. \/ stays as the two characters backslash and slash.
                    default   -> sb.append('\\').append(next);
                }
                // Skips the character consumed by the escape, so an escaped quote never ends the
                // value.
                j++;
            } else if (c == '"') {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        // Reached only when the body ends before a closing quote is found.
        return null;
    }

    private String jsonString(String s) {
        // Backslashes must be replaced first; otherwise the backslashes added for quotes and
        // newlines would be doubled. For example, a"b becomes "a\"b". Carriage returns are dropped
        // rather than escaped. JSON allows no other raw control character either, such as the ESC
        // of a terminal colour code, so those are escaped by their number.
        String escaped = s.replace("\\","\\\\").replace("\"","\\\"")
                       .replace("\n","\\n").replace("\r","").replace("\t","\\t");
        return "\"" + Pattern.compile("[\\x00-\\x1f]").matcher(escaped)
                .replaceAll(m -> String.format("\\\\u%04x", (int) m.group().charAt(0))) + "\"";
    }

    // ── Login HTML ────────────────────────────────────────────────

    private String getLoginHtml() {
        // Fixed page that posts the password form-encoded, reloads on ok so the root handler
        // serves the dashboard, and otherwise shows the error text returned by the server,
        // including the lockout message.
        return """
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1.0">
<title>PyRunner</title>
<link rel="preconnect" href="https://fonts.googleapis.com">
<link href="https://fonts.googleapis.com/css2?family=JetBrains+Mono:wght@300;400;500;700&family=Rajdhani:wght@400;500;600;700&display=swap" rel="stylesheet">
<style>
  *{box-sizing:border-box;margin:0;padding:0}
  :root{
    --bg:#05070a;--surface:#0b0f16;--panel:#0f1622;
    --border:#1a2538;--border2:#243450;
    --py:#ffd43b;--py-dim:#ccaa1a;--py-dark:#332800;
    --py2:#4b8bbe;
    --red:#ff3b5c;--yellow:#ffcc00;--blue:#4b8bbe;
    --text:#c8d8e8;--muted:#4a6070;
    --font-mono:'JetBrains Mono',monospace;
    --font-ui:'Rajdhani',sans-serif;
  }
  body{
    background:var(--bg);color:var(--text);
    font-family:var(--font-mono);
    min-height:100vh;display:flex;align-items:center;justify-content:center;
    overflow:hidden;
  }
  body::before{
    content:'';position:fixed;inset:0;
    background:repeating-linear-gradient(0deg,transparent,transparent 2px,rgba(255,212,59,0.012) 2px,rgba(255,212,59,0.012) 4px);
    pointer-events:none;z-index:1000;
  }
  body::after{
    content:'';position:fixed;inset:0;
    background-image:linear-gradient(rgba(255,212,59,0.025) 1px,transparent 1px),
                     linear-gradient(90deg,rgba(75,139,190,0.025) 1px,transparent 1px);
    background-size:40px 40px;pointer-events:none;
  }
  .login-wrap{position:relative;width:420px;animation:fadeIn 0.4s ease;}
  @keyframes fadeIn{from{opacity:0;transform:translateY(12px)}to{opacity:1;transform:translateY(0)}}
  .corner{position:absolute;width:16px;height:16px;border-color:var(--py);border-style:solid}
  .corner-tl{top:0;left:0;border-width:2px 0 0 2px}
  .corner-tr{top:0;right:0;border-width:2px 2px 0 0}
  .corner-bl{bottom:0;left:0;border-width:0 0 2px 2px}
  .corner-br{bottom:0;right:0;border-width:0 2px 2px 0}
  .login-inner{
    background:var(--surface);border:1px solid var(--border);
    padding:40px 36px;margin:8px;
  }
  .logo-row{display:flex;align-items:center;gap:12px;margin-bottom:28px}
  .logo-icon{
    width:38px;height:38px;background:var(--py-dark);border:1px solid var(--py);
    display:flex;align-items:center;justify-content:center;
    font-size:1.1em;color:var(--py);font-weight:700;
  }
  .logo-text{font-family:var(--font-ui);font-size:1.5em;font-weight:700;
             color:var(--py);letter-spacing:0.08em}
  .logo-sub{font-size:0.65em;color:var(--muted);letter-spacing:0.15em;
            text-transform:uppercase;display:block;margin-top:1px}
  .field-label{font-size:0.65em;letter-spacing:0.15em;text-transform:uppercase;
               color:var(--muted);margin-bottom:6px}
  .field-wrap{position:relative;margin-bottom:20px}
  .field-wrap::before{
    content:'>>>';position:absolute;left:12px;top:50%;transform:translateY(-50%);
    color:var(--py);font-size:0.7em;opacity:0.6;pointer-events:none;
  }
  input[type=password]{
    width:100%;padding:11px 14px 11px 42px;
    background:#080c12;border:1px solid var(--border2);
    color:var(--text);font-family:var(--font-mono);font-size:0.9em;
    outline:none;transition:border-color 0.15s;letter-spacing:0.1em;
  }
  input[type=password]:focus{border-color:var(--py);box-shadow:0 0 0 1px rgba(255,212,59,0.1);}
  .btn-login{
    width:100%;padding:12px;background:transparent;
    border:1px solid var(--py);color:var(--py);
    font-family:var(--font-ui);font-size:1em;font-weight:600;
    letter-spacing:0.12em;text-transform:uppercase;cursor:pointer;
    transition:all 0.15s;position:relative;overflow:hidden;
  }
  .btn-login::before{
    content:'';position:absolute;inset:0;
    background:var(--py);transform:scaleX(0);transform-origin:left;
    transition:transform 0.2s ease;z-index:0;
  }
  .btn-login:hover::before{transform:scaleX(1)}
  .btn-login:hover{color:#000}
  .btn-login span{position:relative;z-index:1}
  .err{
    margin-top:14px;padding:8px 12px;
    background:rgba(255,59,92,0.08);border:1px solid rgba(255,59,92,0.3);
    color:var(--red);font-size:0.75em;letter-spacing:0.05em;display:none;
  }
  .err::before{content:'[ERR] '}
  .status-bar{
    margin-top:20px;padding:8px 12px;
    border:1px solid var(--border);
    font-size:0.65em;color:var(--muted);letter-spacing:0.08em;
    display:flex;align-items:center;gap:8px;
  }
  .status-dot-sm{width:6px;height:6px;border-radius:50%;background:var(--py);
                 box-shadow:0 0 6px var(--py);animation:pulse 2s infinite}
  @keyframes pulse{0%,100%{opacity:1}50%{opacity:0.4}}
</style>
</head>
<body>
<div class="login-wrap">
  <div class="corner corner-tl"></div>
  <div class="corner corner-tr"></div>
  <div class="corner corner-bl"></div>
  <div class="corner corner-br"></div>
  <div class="login-inner">
    <div class="logo-row">
      <div class="logo-icon">🐍</div>
      <div>
        <div class="logo-text">PyRunner</div>
        <span class="logo-sub">Process Management Dashboard</span>
      </div>
    </div>
    <div class="field-label">Access Key</div>
    <div class="field-wrap">
      <input type="password" id="pw" placeholder="enter password" autocomplete="current-password"
             onkeydown="if(event.key==='Enter')login()">
    </div>
    <button class="btn-login" onclick="login()"><span>Authenticate →</span></button>
    <div class="err" id="err">Invalid credentials</div>
    <div class="status-bar">
      <div class="status-dot-sm"></div>
      <span>System online — awaiting authentication</span>
    </div>
  </div>
</div>
<script>
async function login() {
  const pw = document.getElementById('pw').value;
  const res = await fetch('/api/login', {
    method:'POST',headers:{'Content-Type':'application/x-www-form-urlencoded'},
    body:'password='+encodeURIComponent(pw)
  });
  const data = await res.json();
  if(data.ok) location.reload();
  else { const e=document.getElementById('err'); e.textContent=data.error||'Invalid credentials'; e.style.display='block'; }
}
</script>
</body>
</html>
""";
    }

    // ── Dashboard HTML ────────────────────────────────────────────

    private String getDashboardHtml() {
        // Inserted into the brand label as "v" plus the version from the plugin description.
        String version = plugin.getDescription().getVersion();
        // With a single manager no selector is rendered, the page script's currentBot stays empty,
        // no ?bot= is sent, and every call resolves to the default manager.
        boolean multiBot = plugin.getAllPyManagers().size() > 1;

        // Each option's value is the manager map key and its label the bot name; the page sends
        // the key as ?bot=, which resolveBot passes to getPyManager.
        StringBuilder botOptions = new StringBuilder();
        if (multiBot) {
            for (Map.Entry<String, PythonManager> e : plugin.getAllPyManagers().entrySet()) {
                botOptions.append("<option value=\"").append(e.getKey()).append("\">")
                    .append(e.getValue().getBotName()).append("</option>");
            }
        }

        // On load the script fetches recent lines, opens the event stream and polls status every 5
        // seconds. Log lines matching "[ts][src] msg" are split into columns, e.g.
        // "[10:15:30][pip] done"; ts is inserted without escHtml, but the pattern lets it hold
        // only digits and colons. Any line containing "error" is styled as an error, the log box
        // keeps at most 3000 rows while the counter keeps rising, and a stream error retries after
        // 3 seconds.
        return "<!DOCTYPE html>\n"
            + "<html lang=\"en\">\n"
            + "<head>\n"
            + "<meta charset=\"UTF-8\">\n"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n"
            + "<title>PyRunner Dashboard</title>\n"
            + "<link rel=\"preconnect\" href=\"https://fonts.googleapis.com\">\n"
            + "<link href=\"https://fonts.googleapis.com/css2?family=JetBrains+Mono:wght@300;400;500;700&family=Rajdhani:wght@400;500;600;700&display=swap\" rel=\"stylesheet\">\n"
            + "<style>\n"
            + "  *{box-sizing:border-box;margin:0;padding:0}\n"
            + "  :root{\n"
            + "    --bg:#05070a;--surface:#0b0f16;--panel:#0d1219;\n"
            + "    --border:#1a2538;--border2:#243450;\n"
            + "    --py:#ffd43b;--py-dark:rgba(255,212,59,0.07);\n"
            + "    --py2:#4b8bbe;--py2-dark:rgba(75,139,190,0.07);\n"
            + "    --red:#ff3b5c;--red-dim:rgba(255,59,92,0.12);\n"
            + "    --yellow:#ffcc00;--yellow-dim:rgba(255,204,0,0.1);\n"
            + "    --text:#c8d8e8;--muted:#4a6070;\n"
            + "    --font-mono:'JetBrains Mono',monospace;\n"
            + "    --font-ui:'Rajdhani',sans-serif;\n"
            + "  }\n"
            + "  body{background:var(--bg);color:var(--text);font-family:var(--font-mono);\n"
            + "       height:100vh;display:flex;flex-direction:column;overflow:hidden;}\n"
            + "  body::before{\n"
            + "    content:'';position:fixed;inset:0;\n"
            + "    background:repeating-linear-gradient(0deg,transparent,transparent 2px,rgba(255,212,59,0.01) 2px,rgba(255,212,59,0.01) 4px);\n"
            + "    pointer-events:none;z-index:999;\n"
            + "  }\n"
            + "  .topbar{\n"
            + "    height:48px;background:var(--surface);\n"
            + "    border-bottom:1px solid var(--border);\n"
            + "    display:flex;align-items:center;flex-shrink:0;\n"
            + "  }\n"
            + "  .topbar-brand{\n"
            + "    display:flex;align-items:center;gap:10px;\n"
            + "    padding:0 20px;height:100%;border-right:1px solid var(--border);\n"
            + "    min-width:200px;\n"
            + "  }\n"
            + "  .brand-icon{\n"
            + "    width:26px;height:26px;background:rgba(255,212,59,0.08);\n"
            + "    border:1px solid rgba(255,212,59,0.4);display:flex;\n"
            + "    align-items:center;justify-content:center;font-size:1em;\n"
            + "  }\n"
            + "  .brand-name{font-family:var(--font-ui);font-weight:700;font-size:1em;\n"
            + "              color:var(--py);letter-spacing:0.1em}\n"
            + "  .brand-version{font-size:0.6em;color:var(--muted);margin-left:4px}\n"
            + "  .topbar-tabs{display:flex;height:100%}\n"
            + "  .tab{\n"
            + "    padding:0 20px;height:100%;display:flex;align-items:center;\n"
            + "    font-family:var(--font-ui);font-size:0.8em;font-weight:600;\n"
            + "    letter-spacing:0.1em;text-transform:uppercase;color:var(--muted);\n"
            + "    border-right:1px solid var(--border);cursor:pointer;\n"
            + "    transition:color 0.15s;user-select:none;position:relative;\n"
            + "  }\n"
            + "  .tab:hover{color:var(--text)}\n"
            + "  .tab.active{color:var(--py)}\n"
            + "  .tab.active::after{\n"
            + "    content:'';position:absolute;bottom:0;left:0;right:0;height:2px;\n"
            + "    background:var(--py);\n"
            + "  }\n"
            + "  .topbar-right{margin-left:auto;display:flex;align-items:center;height:100%;}\n"
            + "  /* Bot selector dropdown */\n"
            + "  .bot-selector{\n"
            + "    padding:0 12px;height:100%;display:flex;align-items:center;gap:8px;\n"
            + "    border-left:1px solid var(--border);\n"
            + "  }\n"
            + "  .bot-selector label{font-size:0.6em;color:var(--muted);letter-spacing:0.1em;text-transform:uppercase;white-space:nowrap}\n"
            + "  .bot-selector select{\n"
            + "    background:#080c10;color:var(--py);border:1px solid var(--border2);\n"
            + "    font-family:var(--font-mono);font-size:0.7em;padding:4px 8px;\n"
            + "    outline:none;cursor:pointer;\n"
            + "  }\n"
            + "  .bot-selector select:focus{border-color:var(--py)}\n"
            + "  .sse-badge{\n"
            + "    padding:0 16px;height:100%;display:flex;align-items:center;gap:7px;\n"
            + "    border-left:1px solid var(--border);font-size:0.65em;color:var(--muted);\n"
            + "    letter-spacing:0.08em;text-transform:uppercase;\n"
            + "  }\n"
            + "  .sse-dot{width:6px;height:6px;border-radius:50%;background:var(--muted)}\n"
            + "  .sse-dot.live{background:var(--py);box-shadow:0 0 6px var(--py);animation:blink 2s infinite}\n"
            + "  @keyframes blink{0%,100%{opacity:1}50%{opacity:0.4}}\n"
            + "  .btn-logout{\n"
            + "    padding:0 20px;height:100%;background:transparent;border:none;\n"
            + "    border-left:1px solid var(--border);color:var(--muted);\n"
            + "    font-family:var(--font-mono);font-size:0.7em;letter-spacing:0.08em;\n"
            + "    cursor:pointer;transition:all 0.15s;text-transform:uppercase;\n"
            + "  }\n"
            + "  .btn-logout:hover{color:var(--red);background:var(--red-dim)}\n"
            + "\n"
            + "  .main{display:flex;flex:1;overflow:hidden;height:calc(100vh - 48px)}\n"
            + "  .sidebar{\n"
            + "    width:240px;flex-shrink:0;border-right:1px solid var(--border);\n"
            + "    display:flex;flex-direction:column;overflow-y:auto;\n"
            + "  }\n"
            + "  .sidebar-section{border-bottom:1px solid var(--border);padding:16px}\n"
            + "  .section-label{\n"
            + "    font-size:0.6em;letter-spacing:0.2em;text-transform:uppercase;\n"
            + "    color:var(--muted);margin-bottom:12px;display:flex;align-items:center;gap:8px;\n"
            + "  }\n"
            + "  .section-label::after{content:'';flex:1;height:1px;background:var(--border)}\n"
            + "  .state-display{display:flex;align-items:center;gap:10px;margin-bottom:14px;}\n"
            + "  .state-indicator{position:relative;width:12px;height:12px;}\n"
            + "  .state-indicator .dot{width:12px;height:12px;border-radius:50%;position:absolute;top:0;left:0;}\n"
            + "  .state-indicator .ring{\n"
            + "    width:12px;height:12px;border-radius:50%;position:absolute;top:0;left:0;\n"
            + "    animation:ripple 2s infinite;opacity:0;\n"
            + "  }\n"
            + "  @keyframes ripple{0%{transform:scale(1);opacity:0.6}100%{transform:scale(2.5);opacity:0}}\n"
            + "  .state-name{font-family:var(--font-ui);font-size:1em;font-weight:700;\n"
            + "              letter-spacing:0.12em;text-transform:uppercase;}\n"
            + "  .stat-row{display:flex;justify-content:space-between;align-items:baseline;margin-bottom:8px;}\n"
            + "  .stat-k{font-size:0.65em;color:var(--muted);text-transform:uppercase;letter-spacing:0.1em}\n"
            + "  .stat-v{font-size:0.8em;color:var(--text);font-weight:500}\n"
            + "  .ctrl-btn{\n"
            + "    width:100%;padding:9px 12px;margin-bottom:6px;\n"
            + "    background:transparent;border:1px solid var(--border2);\n"
            + "    color:var(--text);font-family:var(--font-mono);font-size:0.75em;\n"
            + "    letter-spacing:0.06em;cursor:pointer;transition:all 0.12s;\n"
            + "    display:flex;align-items:center;gap:10px;text-align:left;\n"
            + "  }\n"
            + "  .ctrl-btn:last-child{margin-bottom:0}\n"
            + "  .ctrl-btn:hover:not(:disabled){border-color:var(--py);color:var(--py);background:var(--py-dark)}\n"
            + "  .ctrl-btn:disabled{opacity:0.2;cursor:not-allowed}\n"
            + "  .ctrl-btn.danger:hover:not(:disabled){border-color:var(--red);color:var(--red);background:var(--red-dim)}\n"
            + "  .ctrl-btn.warn:hover:not(:disabled){border-color:var(--yellow);color:var(--yellow);background:var(--yellow-dim)}\n"
            + "  .ctrl-icon{font-size:0.9em;opacity:0.7;width:14px;text-align:center}\n"
            + "  .log-panel{flex:1;display:flex;flex-direction:column;overflow:hidden;background:var(--bg);}\n"
            + "  .log-toolbar{\n"
            + "    height:38px;border-bottom:1px solid var(--border);\n"
            + "    display:flex;align-items:center;flex-shrink:0;\n"
            + "  }\n"
            + "  .log-tool-btn{\n"
            + "    padding:0 14px;height:100%;background:transparent;border:none;\n"
            + "    border-right:1px solid var(--border);color:var(--muted);\n"
            + "    font-family:var(--font-mono);font-size:0.65em;letter-spacing:0.08em;\n"
            + "    text-transform:uppercase;cursor:pointer;transition:all 0.12s;\n"
            + "  }\n"
            + "  .log-tool-btn:hover{color:var(--py);background:var(--py-dark)}\n"
            + "  .log-tool-btn.active{color:var(--py)}\n"
            + "  .log-count{\n"
            + "    margin-left:auto;padding:0 14px;font-size:0.6em;\n"
            + "    color:var(--muted);letter-spacing:0.1em;border-left:1px solid var(--border);\n"
            + "    height:100%;display:flex;align-items:center;gap:6px;\n"
            + "  }\n"
            + "  #logbox{\n"
            + "    flex:1;min-height:0;overflow-y:auto;padding:4px 0;\n"
            + "    font-family:var(--font-mono);font-size:0.72em;line-height:1.7;\n"
            + "    scrollbar-width:thin;scrollbar-color:var(--border) transparent;\n"
            + "  }\n"
            + "  #logbox::-webkit-scrollbar{width:4px}\n"
            + "  #logbox::-webkit-scrollbar-thumb{background:var(--border2);border-radius:2px}\n"
            + "  .log-line{\n"
            + "    display:flex;padding:1px 0;\n"
            + "    border-left:2px solid transparent;\n"
            + "    white-space:pre-wrap;word-break:break-all;\n"
            + "  }\n"
            + "  .log-line:hover{background:rgba(255,255,255,0.02)}\n"
            + "  .log-line.filtered-out{display:none}\n"
            + "  .log-ts{color:var(--muted);padding:0 10px;flex-shrink:0;user-select:none;font-size:0.9em;}\n"
            + "  .log-src{padding:0 8px 0 0;flex-shrink:0;width:60px;font-size:0.9em;opacity:0.7}\n"
            + "  .log-msg{padding:0 12px;flex:1;color:var(--text)}\n"
            + "  .log-line.t-err{border-left-color:var(--red)}\n"
            + "  .log-line.t-err .log-msg{color:#ff6b7a}\n"
            + "  .log-line.t-warn{border-left-color:var(--yellow)}\n"
            + "  .log-line.t-warn .log-msg{color:#ffda44}\n"
            + "  .log-line.t-info{border-left-color:var(--py2)}\n"
            + "  .log-line.t-info .log-msg{color:#7ec8f5}\n"
            + "  .log-line.t-sys{border-left-color:var(--py)}\n"
            + "  .log-line.t-sys .log-msg{color:#ffe87a}\n"
            + "  .page{display:none;flex:1;min-height:0;overflow:hidden}\n"
            + "  .page.active{display:flex;flex-direction:column;min-height:0;overflow:hidden}\n"
            + "  .about-page{padding:32px;max-width:600px}\n"
            + "  .about-page h2{font-family:var(--font-ui);font-size:1.4em;color:var(--py);\n"
            + "                 letter-spacing:0.1em;margin-bottom:16px}\n"
            + "  .about-page p{color:var(--muted);font-size:0.8em;line-height:1.8;margin-bottom:12px}\n"
            + "  .about-kv{display:grid;grid-template-columns:160px 1fr;gap:6px;margin-top:20px}\n"
            + "  .about-kv .k{color:var(--muted);font-size:0.7em;text-transform:uppercase;letter-spacing:0.1em}\n"
            + "  .about-kv .v{color:var(--text);font-size:0.75em}\n"
            + "\n"
            + "  /* Responsive */\n"
            + "  @media(max-width:640px){\n"
            + "    .sidebar{width:100%;height:auto;border-right:none;border-bottom:1px solid var(--border)}\n"
            + "    .main{flex-direction:column}\n"
            + "  }\n"
            + "</style>\n"
            + "</head>\n"
            + "<body>\n"
            + "\n"
            + "<!-- TOPBAR -->\n"
            + "<div class=\"topbar\">\n"
            + "  <div class=\"topbar-brand\">\n"
            + "    <div class=\"brand-icon\">🐍</div>\n"
            + "    <span class=\"brand-name\">PyRunner</span>\n"
            + "    <span class=\"brand-version\">v" + version + "</span>\n"
            + "  </div>\n"
            + "  <div class=\"topbar-tabs\">\n"
            + "    <div class=\"tab active\" onclick=\"showTab('logs',this)\">Logs</div>\n"
            + "    <div class=\"tab\" onclick=\"showTab('about',this)\">Info</div>\n"
            + "  </div>\n"
            + "  <div class=\"topbar-right\">\n"
            + (multiBot
                ? "    <div class=\"bot-selector\">\n"
                  + "      <label>Bot:</label>\n"
                  + "      <select id=\"botSelect\" onchange=\"switchBot()\">\n"
                  + botOptions.toString()
                  + "      </select>\n"
                  + "    </div>\n"
                : "")
            + "    <div class=\"sse-badge\">\n"
            + "      <div class=\"sse-dot\" id=\"sseDot\"></div>\n"
            + "      <span id=\"sseLabel\">connecting</span>\n"
            + "    </div>\n"
            + "    <button class=\"btn-logout\" onclick=\"logout()\">⏻ Logout</button>\n"
            + "  </div>\n"
            + "</div>\n"
            + "\n"
            + "<!-- MAIN -->\n"
            + "<div class=\"main\">\n"
            + "  <!-- SIDEBAR -->\n"
            + "  <div class=\"sidebar\">\n"
            + "    <div class=\"sidebar-section\">\n"
            + "      <div class=\"section-label\">Process Status</div>\n"
            + "      <div class=\"state-display\">\n"
            + "        <div class=\"state-indicator\">\n"
            + "          <div class=\"dot\" id=\"stDot\"></div>\n"
            + "          <div class=\"ring\" id=\"stRing\"></div>\n"
            + "        </div>\n"
            + "        <span class=\"state-name\" id=\"stText\">—</span>\n"
            + "      </div>\n"
            + "      <div class=\"stat-row\"><span class=\"stat-k\">Uptime</span><span class=\"stat-v\" id=\"stUptime\">—</span></div>\n"
            + "      <div class=\"stat-row\"><span class=\"stat-k\">PID</span><span class=\"stat-v\" id=\"stPid\">—</span></div>\n"
            + "      <div class=\"stat-row\"><span class=\"stat-k\">Restarts</span><span class=\"stat-v\" id=\"stRestarts\">0</span></div>\n"
            + "      <div class=\"stat-row\"><span class=\"stat-k\">Memory</span><span class=\"stat-v\" id=\"stMem\">—</span></div>\n"
            + "      <div class=\"stat-row\"><span class=\"stat-k\">Entry</span><span class=\"stat-v\" id=\"stEntry\" style=\"font-size:0.65em;word-break:break-all\">—</span></div>\n"
            + "    </div>\n"
            + "    <div class=\"sidebar-section\">\n"
            + "      <div class=\"section-label\">Controls</div>\n"
            + "      <button class=\"ctrl-btn\" id=\"btnStart\" onclick=\"doAction('start')\">\n"
            + "        <span class=\"ctrl-icon\">▶</span> Start Process\n"
            + "      </button>\n"
            + "      <button class=\"ctrl-btn danger\" id=\"btnStop\" onclick=\"doAction('stop')\">\n"
            + "        <span class=\"ctrl-icon\">■</span> Stop Process\n"
            + "      </button>\n"
            + "      <button class=\"ctrl-btn warn\" id=\"btnRestart\" onclick=\"doAction('restart')\">\n"
            + "        <span class=\"ctrl-icon\">↺</span> Restart Process\n"
            + "      </button>\n"
            + "      <button class=\"ctrl-btn\" onclick=\"doAction('install')\">\n"
            + "        <span class=\"ctrl-icon\">⬇</span> pip install\n"
            + "      </button>\n"
            + "    </div>\n"
            + "  </div>\n"
            + "\n"
            + "  <!-- LOG PAGE -->\n"
            + "  <div class=\"page active\" id=\"page-logs\">\n"
            + "    <div class=\"log-toolbar\">\n"
            + "      <button class=\"log-tool-btn active\" id=\"btnScroll\" onclick=\"toggleScroll()\">Auto-scroll</button>\n"
            + "      <button class=\"log-tool-btn\" onclick=\"clearLogs()\">Clear</button>\n"
            + "      <button class=\"log-tool-btn\" onclick=\"filterToggle()\" id=\"ft-err\">Errors only</button>\n"
            + "      <div class=\"log-count\"><span id=\"logCountNum\">0</span> lines</div>\n"
            + "    </div>\n"
            + "    <div id=\"logbox\"></div>\n"
            + "    <div style=\"display:flex;border-top:1px solid var(--border);flex-shrink:0;\">\n"
            + "      <span style=\"padding:0 12px;display:flex;align-items:center;color:var(--py);font-size:0.75em;border-right:1px solid var(--border);white-space:nowrap;user-select:none;\">stdin &gt;</span>\n"
            + "      <input id=\"stdinInput\" type=\"text\" placeholder=\"Send input to bot process...\"\n"
            + "        style=\"flex:1;background:transparent;border:none;color:var(--text);font-family:var(--font-mono);font-size:0.75em;padding:8px 12px;outline:none;\"\n"
            + "        onkeydown=\"if(event.key==='Enter')sendStdin()\">\n"
            + "      <button onclick=\"sendStdin()\"\n"
            + "        style=\"padding:0 14px;background:transparent;border:none;border-left:1px solid var(--border);color:var(--py);font-family:var(--font-mono);font-size:0.7em;cursor:pointer;letter-spacing:0.08em;\">SEND</button>\n"
            + "    </div>\n"
            + "  </div>\n"
            + "\n"
            + "  <!-- INFO PAGE -->\n"
            + "  <div class=\"page\" id=\"page-about\">\n"
            + "    <div class=\"about-page\">\n"
            + "      <h2>// PyRunner</h2>\n"
            + "      <p>Manages a Python process alongside your Paper Minecraft server. Auto-downloads\n"
            + "      Python via python-build-standalone, handles pip install from requirements.txt,\n"
            + "      crash recovery with loop protection, and streams logs to this dashboard.</p>\n"
            + "      <div class=\"about-kv\" id=\"aboutKv\">\n"
            + "        <span class=\"k\">State</span><span class=\"v\" id=\"ab-state\">—</span>\n"
            + "        <span class=\"k\">PID</span><span class=\"v\" id=\"ab-pid\">—</span>\n"
            + "        <span class=\"k\">Uptime</span><span class=\"v\" id=\"ab-uptime\">—</span>\n"
            + "        <span class=\"k\">Restarts</span><span class=\"v\" id=\"ab-restarts\">—</span>\n"
            + "        <span class=\"k\">Entry File</span><span class=\"v\" id=\"ab-entry\">—</span>\n"
            + "      </div>\n"
            + "    </div>\n"
            + "  </div>\n"
            + "</div>\n"
            + "\n"
            + "<script>\n"
            + "let autoScroll=true, es=null, logCount=0, errOnly=false;\n"
            + "let currentBot='';\n"
            + "const STATE_COLORS={\n"
            + "  RUNNING:'#ffd43b',STARTING:'#4b8bbe',INSTALLING:'#4b8bbe',\n"
            + "  STOPPED:'#4a6070',STOPPING:'#ff3b5c',CRASHED:'#ff3b5c'\n"
            + "};\n"
            + "\n"
            + "function botParam(){ return currentBot ? '?bot='+encodeURIComponent(currentBot) : ''; }\n"
            + "\n"
            + "function switchBot(){\n"
            + "  const sel=document.getElementById('botSelect');\n"
            + "  if(sel) currentBot=sel.value;\n"
            + "  clearLogs();\n"
            + "  connectSSE();\n"
            + "  loadRecent();\n"
            + "  pollStatus();\n"
            + "}\n"
            + "\n"
            + "function showTab(name,el){\n"
            + "  document.querySelectorAll('.tab').forEach(t=>t.classList.remove('active'));\n"
            + "  document.querySelectorAll('.page').forEach(p=>p.classList.remove('active'));\n"
            + "  el.classList.add('active');\n"
            + "  document.getElementById('page-'+name).classList.add('active');\n"
            + "}\n"
            + "\n"
            + "async function doAction(cmd){\n"
            + "  await fetch('/api/'+cmd+botParam(),{method:'POST',headers:{'X-PR-Request':'1'}});\n"
            + "  setTimeout(pollStatus,600);\n"
            + "}\n"
            + "\n"
            + "async function logout(){\n"
            + "  await fetch('/api/logout',{method:'POST',headers:{'X-PR-Request':'1'}});\n"
            + "  location.reload();\n"
            + "}\n"
            + "\n"
            + "async function pollStatus(){\n"
            + "  try{\n"
            + "    const d=await fetch('/api/status'+botParam()).then(r=>r.json());\n"
            + "    const c=STATE_COLORS[d.state]||'#4a6070';\n"
            + "    document.getElementById('stDot').style.background=c;\n"
            + "    document.getElementById('stDot').style.boxShadow=d.state==='RUNNING'?`0 0 8px ${c}`:'none';\n"
            + "    document.getElementById('stRing').style.background=c;\n"
            + "    document.getElementById('stRing').style.animationPlayState=d.state==='RUNNING'?'running':'paused';\n"
            + "    document.getElementById('stText').textContent=d.state;\n"
            + "    document.getElementById('stText').style.color=c;\n"
            + "    document.getElementById('stUptime').textContent=d.uptime||'—';\n"
            + "    document.getElementById('stPid').textContent=d.pid>0?d.pid:'—';\n"
            + "    document.getElementById('stRestarts').textContent=d.restarts;\n"
            + "    document.getElementById('stMem').textContent=d.memKb>0?formatMem(d.memKb):'—';\n"
            + "    document.getElementById('stEntry').textContent=d.entryFile||'—';\n"
            + "    document.getElementById('ab-state').textContent=d.state;\n"
            + "    document.getElementById('ab-state').style.color=c;\n"
            + "    document.getElementById('ab-pid').textContent=d.pid>0?d.pid:'—';\n"
            + "    document.getElementById('ab-uptime').textContent=d.uptime||'—';\n"
            + "    document.getElementById('ab-restarts').textContent=d.restarts;\n"
            + "    document.getElementById('ab-entry').textContent=d.entryFile||'—';\n"
            + "    const stopped=d.state==='STOPPED'||d.state==='CRASHED';\n"
            + "    document.getElementById('btnStart').disabled=!stopped;\n"
            + "    document.getElementById('btnStop').disabled=stopped;\n"
            + "    document.getElementById('btnRestart').disabled=stopped;\n"
            + "  }catch(e){}\n"
            + "}\n"
            + "\n"
            + "function parseLogLine(raw){\n"
            + "  const m=raw.match(/^\\[([\\d:]+)\\]\\[([^\\]]+)\\] (.*)$/);\n"
            + "  if(m) return {ts:m[1],src:m[2],msg:m[3]};\n"
            + "  return {ts:'',src:'',msg:raw};\n"
            + "}\n"
            + "\n"
            + "function classifyLine(raw){\n"
            + "  const r=raw.toLowerCase();\n"
            + "  if(r.includes('[stderr]')||r.includes('[error]')||r.includes('traceback')||r.includes('error')) return 't-err';\n"
            + "  if(r.includes('[warn]')||r.includes('warn')||r.includes('warning')) return 't-warn';\n"
            + "  if(r.includes('[botmgr]')||r.includes('[downloader]')) return 't-sys';\n"
            + "  if(r.includes('[pip]')) return 't-info';\n"
            + "  return '';\n"
            + "}\n"
            + "\n"
            + "function appendLog(raw){\n"
            + "  logCount++;\n"
            + "  document.getElementById('logCountNum').textContent=logCount;\n"
            + "  const type=classifyLine(raw);\n"
            + "  const {ts,src,msg}=parseLogLine(raw);\n"
            + "  const box=document.getElementById('logbox');\n"
            + "  const row=document.createElement('div');\n"
            + "  row.className='log-line'+(type?' '+type:'');\n"
            + "  // Error filter: hide non-error lines instead of clearing\n"
            + "  if(errOnly && type!=='t-err') row.classList.add('filtered-out');\n"
            + "  row.innerHTML=`<span class=\"log-ts\">${ts}</span><span class=\"log-src\">[${escHtml(src)}]</span><span class=\"log-msg\">${escHtml(msg)}</span>`;\n"
            + "  box.appendChild(row);\n"
            + "  while(box.children.length>3000) box.removeChild(box.firstChild);\n"
            + "  if(autoScroll) requestAnimationFrame(()=>{ box.scrollTop=box.scrollHeight; });\n"
            + "}\n"
            + "\n"
            + "function escHtml(s){\n"
            + "  return s.replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;');\n"
            + "}\n"
            + "\n"
            + "function clearLogs(){ document.getElementById('logbox').innerHTML=''; logCount=0; document.getElementById('logCountNum').textContent=0; }\n"
            + "function toggleScroll(){ autoScroll=!autoScroll; document.getElementById('btnScroll').classList.toggle('active',autoScroll); }\n"
            + "function filterToggle(){\n"
            + "  errOnly=!errOnly;\n"
            + "  document.getElementById('ft-err').classList.toggle('active',errOnly);\n"
            + "  // Toggle visibility via CSS class instead of clearing logs\n"
            + "  document.querySelectorAll('.log-line').forEach(el=>{\n"
            + "    if(errOnly && !el.classList.contains('t-err')) el.classList.add('filtered-out');\n"
            + "    else el.classList.remove('filtered-out');\n"
            + "  });\n"
            + "}\n"
            + "function formatMem(kb){ if(kb>=1048576) return (kb/1048576).toFixed(1)+' GB'; if(kb>=1024) return (kb/1024).toFixed(1)+' MB'; return kb+' KB'; }\n"
            + "\n"
            + "async function sendStdin(){\n"
            + "  const inp=document.getElementById('stdinInput');\n"
            + "  const val=inp.value.trim();\n"
            + "  if(!val) return;\n"
            + "  await fetch('/api/stdin'+botParam(),{method:'POST',headers:{'Content-Type':'application/json','X-PR-Request':'1'},body:JSON.stringify({input:val})});\n"
            + "  inp.value='';\n"
            + "}\n"
            + "\n"
            + "async function loadRecent(){\n"
            + "  const lines=await fetch('/api/logs/recent'+botParam()).then(r=>r.json());\n"
            + "  lines.forEach(appendLog);\n"
            + "}\n"
            + "\n"
            + "function connectSSE(){\n"
            + "  if(es) es.close();\n"
            + "  const dot=document.getElementById('sseDot');\n"
            + "  const label=document.getElementById('sseLabel');\n"
            + "  es=new EventSource('/api/logs/stream'+botParam());\n"
            + "  es.onopen=()=>{dot.classList.add('live');label.textContent='live';};\n"
            + "  es.onmessage=(e)=>appendLog(e.data);\n"
            + "  es.onerror=()=>{\n"
            + "    dot.classList.remove('live');label.textContent='reconnecting';\n"
            + "    setTimeout(connectSSE,3000);\n"
            + "  };\n"
            + "}\n"
            + "\n"
            + "loadRecent();\n"
            + "connectSSE();\n"
            + "pollStatus();\n"
            + "setInterval(pollStatus,5000);\n"
            + "</script>\n"
            + "</body>\n"
            + "</html>\n";
    }
}
