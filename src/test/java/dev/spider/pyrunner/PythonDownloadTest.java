/*
 * Checks what enabling does without a config file, and how the plug-in finds or downloads Python.
 * For the whole class, release lookups go to a local ReleaseServer on a free port through the
 * pyrunner.releases-api system property. Each test makes its own server and covers one case: a
 * download and its reuse, a pinned full version, a version with no release, or a python-executable
 * that does not exist.
 */
package dev.spider.pyrunner;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.web.ReleaseServer;

import static dev.spider.pyrunner.node.PythonManager.BotState.RUNNING;
import static dev.spider.pyrunner.node.PythonManager.BotState.STOPPED;
import static org.junit.jupiter.api.Assertions.*;

/** Enabling with the default config, and the Python download, from a local release server. */
class PythonDownloadTest {

    static ReleaseServer releases;

    @TempDir Path dir;

    @BeforeAll
    static void startReleases() throws Exception {
        // Port 0 lets the release server pick a free port; the property is set before any test
        // server starts.
        releases = new ReleaseServer(0);
        System.setProperty("pyrunner.releases-api", "http://127.0.0.1:" + releases.port() + "/releases");
    }

    @AfterAll
    static void stopReleases() {
        // Cleared after the class, so the property does not outlast these tests.
        System.clearProperty("pyrunner.releases-api");
        releases.stop();
    }

    @Test
    void enableWritesTheDefaultConfigAndStartsTheBotWithADownloadedPython() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.file("bot/main.py", TestServer.ECHO_BOT).start();
            try (InputStream defaults = getClass().getResourceAsStream("/config.yml")) {
                // The written config.yml must match the bundled default byte for byte.
                assertArrayEquals(defaults.readAllBytes(), Files.readAllBytes(s.data.resolve("config.yml")));
            }
            s.awaitLog("default", "[stdout] hello None None");
            assertTrue(s.log("default").contains("Python installed successfully!"));
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(s.data.resolve("python/python.properties"))) {
                props.load(in);
            }
            // python.properties records the interpreter and pip paths; the expected paths are
            // built from the real path of python/python/bin.
            Path bin = s.data.resolve("python/python/bin").toRealPath();
            assertEquals(bin.resolve("python3").toString(), props.getProperty("python"));
            assertEquals(bin.resolve("pip3").toString(), props.getProperty("pip"));

            s.console("pybot restart");
            // A restart reuses the recorded install and logs it as already installed.
            s.awaitLog("default", "Python already installed: " + bin.resolve("python3"));
            s.awaitState("default", RUNNING);
        }
    }

    @Test
    void aPinnedFullVersionIsFound() throws Exception {
        String version = TestServer.run("python3", "-c", "import platform; print(platform.python_version())").trim();
        try (TestServer s = new TestServer(dir)) {
            // The empty python-executable makes the plug-in choose a release by this pinned
            // version, which is the full version string of this machine's python3.
            s.file("config.yml", s.config("python-executable: \"\"\npython-version: \"" + version + "\"\n"))
             .file("bot/main.py", TestServer.ECHO_BOT).start();
            s.awaitLog("default", "[stdout] hello");
            assertTrue(s.log("default").contains("Selected Python version: " + version));
        }
    }

    @Test
    void aVersionNoReleaseHasLeavesTheBotStopped() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.file("config.yml", s.config("python-executable: \"\"\npython-version: \"3.1\"\n"))
             .file("bot/main.py", TestServer.ECHO_BOT).start();
            // No release matches "3.1" for this platform, so the bot is never started.
            s.awaitLog("default", "[ERROR] Could not find a suitable Python release for linux-");
            s.awaitLog("default", "[ERROR] Cannot start: Python is not available.");
            assertEquals(STOPPED, s.bot("default").getState());
        }
    }

    @Test
    void aMissingPythonExecutableIsRefused() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.file("config.yml", s.config("python-executable: /nonexistent/python3\n"))
             .file("bot/main.py", TestServer.ECHO_BOT).start();
            s.awaitLog("default", "[ERROR] Custom python-executable not found or not executable: /nonexistent/python3");
            s.awaitState("default", STOPPED);
            // A refused executable leaves no python.properties behind.
            assertFalse(Files.exists(s.data.resolve("python/python.properties")));
        }
    }
}
