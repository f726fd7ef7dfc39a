package dev.spider.pyrunner;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.tunnelmc.TunnelMC;

import static org.junit.jupiter.api.Assertions.*;

/** The dashboard address that a TunnelMC tunnel on the dashboard's port makes public. */
class TunnelMCTest {

    @TempDir Path dir;

    private TestServer withTunnels(String extraConfig) throws Exception {
        TestServer s = new TestServer(dir);
        s.plugin(TunnelMC.class, "TunnelMC.jar")
         .file("config.yml", s.config(extraConfig)).file("bot/main.py", TestServer.ECHO_BOT);
        // This is written before start because TunnelMC reads the file in onEnable and
        // saveDefaultConfig leaves an existing file alone; the folder sits beside s.data under
        // TunnelMC's name.
        Path tunnels = Files.createDirectories(s.data.resolveSibling("TunnelMC")).resolve("config.yml");
        // A decoy tunnel on another free port shows that only the entry matching s.port is
        // reported.
        Files.writeString(tunnels, "tunnels:\n"
                + "  - {port: " + TestServer.freePort() + ", public-url: \"https://other.test\"}\n"
                + "  - {port: " + s.port + ", public-url: \"https://dashboard.test\"}\n");
        s.start();
        s.awaitLog("default", "[stdout] hello");
        return s;
    }

    @Test
    void aTunnelOnTheDashboardPortIsLogged() throws Exception {
        try (TestServer s = withTunnels("")) {
            assertTrue(s.log("default").contains("[TunnelMC] Dashboard is publicly accessible at: https://dashboard.test"));
            assertFalse(s.log("default").contains("other.test"));
        }
    }

    @Test
    void nothingIsLoggedWhenTheSuggestionIsOff() throws Exception {
        try (TestServer s = withTunnels("integrations:\n  tunnelmc-suggestion: false\n")) {
            assertFalse(s.log("default").contains("[TunnelMC]"));
        }
    }
}
