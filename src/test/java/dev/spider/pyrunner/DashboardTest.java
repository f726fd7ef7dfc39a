/*
 * Checks the dashboard's HTTP API against one server that runs two echo bots, alpha and beta. The
 * server starts once for the class and waits until both bots have greeted. It then logs in with
 * the configured password, and get() reuses the session cookie it receives for reads. send()
 * builds each request by hand, so a test can leave out the cookie, the X-PR-Request header or the
 * body to see how the server refuses. Tests that control beta change the shared state, and the
 * lock-out test uses a server of its own.
 */
package dev.spider.pyrunner;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.spider.pyrunner.node.PythonManager.BotState.RUNNING;
import static dev.spider.pyrunner.node.PythonManager.BotState.STOPPED;
import static org.junit.jupiter.api.Assertions.*;

/** The dashboard of a server with two bots, alpha and beta, over HTTP. */
class DashboardTest {

    static TestServer server;
    /**
     * Just the name=value part of the login cookie: everything from the first ';' on is cut off,
     * so "a=b; Path=/" would give "a=b".
     */
    static String     session;
    static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        server = new TestServer(dir);
        server.file("config.yml", server.config("bots:\n  - name: alpha\n    entry-file: alpha/main.py\n"
                        + "  - name: beta\n    entry-file: beta/main.py\n"))
              .file("alpha/main.py", TestServer.ECHO_BOT).file("beta/main.py", TestServer.ECHO_BOT).start();
        server.awaitLog("alpha", "[stdout] hello");
        server.awaitLog("beta", "[stdout] hello");
        session = login(server, "secret").headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static HttpResponse<String> login(TestServer s, String password) throws Exception {
        return send(s, "POST", "/api/login", null, false, "password=" + password);
    }

    static HttpResponse<String> send(TestServer s, String method, String path, String cookie, boolean csrf, String body)
            throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s.port + path))
                .timeout(Duration.ofSeconds(20))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // A null cookie sends no Cookie header and csrf=false omits X-PR-Request, which lets the
        // tests check the 401 and 403 answers separately.
        if (cookie != null) req.header("Cookie", cookie);
        if (csrf) req.header("X-PR-Request", "1");
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String path) throws Exception {
        return send(server, "GET", path, session, false, null);
    }

    @Test
    void thePageNeedsASessionAndOffersTheBots() throws Exception {
        // Without a cookie the root page serves the login form containing "Access Key"; with the
        // session, the bot selector lists both bots in config order.
        assertTrue(send(server, "GET", "/", null, false, null).body().contains("Access Key"));
        String page = get("/").body();
        assertTrue(page.contains("<title>PyRunner Dashboard</title>"));
        assertTrue(page.contains("<option value=\"alpha\">alpha</option><option value=\"beta\">beta</option>"));
    }

    @Test
    void loginLogoutAndLockOut(@TempDir Path dir) throws Exception {
        // A server of its own, so the failed logins and the logout never touch the shared session.
        try (TestServer s = new TestServer(dir)) {
            s.file("config.yml", s.config("")).start();
            assertEquals(401, login(s, "wrong").statusCode());
            HttpResponse<String> ok = login(s, "secret");
            assertEquals(200, ok.statusCode());
            String cookie = ok.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];

            String page = send(s, "GET", "/", cookie, false, null).body();
            assertTrue(page.contains("PyRunner Dashboard") && !page.contains("<select id=\"botSelect\""));
            send(s, "POST", "/api/logout", cookie, true, null);
            assertEquals(401, send(s, "GET", "/api/status", cookie, false, null).statusCode());

            // With the wrong try above, this makes five failures; the sixth attempt gets 429, and
            // so does the correct password after it.
            for (int i = 0; i < 4; i++) login(s, "wrong");
            HttpResponse<String> locked = login(s, "wrong");
            assertEquals(429, locked.statusCode());
            assertEquals(429, login(s, "secret").statusCode());
        }
    }

    @Test
    void statusAndBots() throws Exception {
        String status = get("/api/status").body();
        // Without a bot parameter the status is alpha's, the first bot in the config, so alpha's
        // pid and entry file appear in the JSON.
        assertTrue(status.startsWith("{\"state\":\"RUNNING\"") && status.contains("\"pid\":" + server.bot("alpha").getPid())
                && status.contains("\"entryFile\":\"alpha/main.py\""), status);
        assertFalse(status.contains("\"memKb\":-1"), status);
        assertTrue(get("/api/status?bot=beta").body().contains("\"entryFile\":\"beta/main.py\""));
        // beta's state may be any word, because the tests share the server and an earlier one may
        // have stopped or restarted it.
        assertTrue(get("/api/bots").body().matches("\\[\\{\"name\":\"alpha\",\"state\":\"RUNNING\"},\\{\"name\":\"beta\",\"state\":\"\\w+\"}]"));
    }

    @Test
    void controlsNeedASessionAndTheHeader() throws Exception {
        for (String action : new String[]{"start", "stop", "restart", "install"}) {
            // Without a session the answer is 401 even with the header, and with the session but
            // no header it is 403; beta must still be running afterwards, so none of the refused
            // calls acted.
            assertEquals(401, send(server, "POST", "/api/" + action + "?bot=beta", null, true, null).statusCode());
            assertEquals(403, send(server, "POST", "/api/" + action + "?bot=beta", session, false, null).statusCode());
        }
        assertEquals(RUNNING, server.bot("beta").getState());

        send(server, "POST", "/api/stop?bot=beta", session, true, null);
        server.awaitState("beta", STOPPED);
        assertEquals(RUNNING, server.bot("alpha").getState());

        // After an install on a stopped bot, the bot stays STOPPED instead of starting.
        server.file("beta/requirements.txt", "pip\n");
        send(server, "POST", "/api/install?bot=beta", session, true, null);
        server.awaitLog("beta", "pip install completed successfully.");
        server.awaitState("beta", STOPPED);
        assertTrue(get("/api/status?bot=beta").body().contains("\"state\":\"STOPPED\""));

        send(server, "POST", "/api/start?bot=beta", session, true, null);
        server.awaitState("beta", RUNNING);
        int pid = server.bot("beta").getPid();
        send(server, "POST", "/api/restart?bot=beta", session, true, null);
        TestServer.await("beta restarted", () -> server.bot("beta").getState() == RUNNING && server.bot("beta").getPid() != pid);
    }

    @Test
    void logsAndStdin() throws Exception {
        // The config sets no GREETING or BOT_ID, so the greeting prints None twice; the recent
        // lines are JSON strings, hence the closing quote.
        assertTrue(get("/api/logs/recent?bot=alpha").body().contains("[stdout] hello None None\""));

        HttpRequest streamReq = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port + "/api/logs/stream?bot=alpha"))
                .header("Cookie", session).build();
        InputStream stream = http.send(streamReq, HttpResponse.BodyHandlers.ofInputStream()).body();
        CompletableFuture<String> echoed = CompletableFuture.supplyAsync(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
                String line;
                while ((line = in.readLine()) != null) if (line.contains("echo: ping")) return line;
                return null;
            } catch (Exception e) {
                return null;
            }
        });
        // The pause gives the stream time to open before the input is sent, so that the echo is
        // written while it is listening.
        Thread.sleep(300);
        HttpResponse<String> sent = send(server, "POST", "/api/stdin?bot=alpha", session, true, "{\"input\":\"ping\"}");
        assertEquals("{\"ok\":true}", sent.body());
        // Each event is a "data: " line holding a bracketed run of digits and colons, then the
        // stream tag and the text.
        assertTrue(echoed.get(30, TimeUnit.SECONDS).matches("data: \\[[\\d:]+]\\[stdout] echo: ping"));
        stream.close();

        // A terminal colour code in a line is escaped in the JSON of the recent lines.
        send(server, "POST", "/api/stdin?bot=alpha", session, true, "{\"input\":\"\u001b[1mbold\"}");
        server.awaitLog("alpha", "echo: \u001b[1mbold");
        assertTrue(get("/api/logs/recent?bot=alpha").body().contains("echo: \\u001b[1mbold\""));

        // Open streams, as from many tabs, leave room for other requests.
        for (int i = 0; i < 8; i++) http.send(streamReq, HttpResponse.BodyHandlers.ofInputStream());
        assertEquals(200, get("/api/status?bot=alpha").statusCode());

        assertEquals(400, send(server, "POST", "/api/stdin?bot=alpha", session, true, "{\"input\":\"  \"}").statusCode());
    }
}
