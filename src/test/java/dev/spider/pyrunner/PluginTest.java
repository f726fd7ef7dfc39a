/*
 * Drives the plug-in through a server in a temporary folder. It covers the /pybot console command
 * and its permission check, starting, stopping and restarting bots, crash restarts, dependency
 * installs, log rotation, several bots with their own environment, and webhook posts. Each test
 * makes its own TestServer in the folder JUnit gives it and closes it with try-with-resources.
 * running() returns a server whose single bot, named default, has printed its greeting. Checks
 * read the console output, the bot's recent log lines and files in the plug-in's data folder; each
 * wait polls until its condition holds, for up to 30 seconds.
 */
package dev.spider.pyrunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.spider.pyrunner.node.PythonManager.BotState.INSTALLING;
import static dev.spider.pyrunner.node.PythonManager.BotState.RUNNING;
import static dev.spider.pyrunner.node.PythonManager.BotState.STARTING;
import static dev.spider.pyrunner.node.PythonManager.BotState.STOPPED;
import static org.junit.jupiter.api.Assertions.*;

/** The plug-in as the stand-in server loads it: its console command and its bots. */
class PluginTest {

    /**
     * A new folder for each test method, so files and flags from one test never reach another.
     */
    @TempDir Path dir;

    /** A server with one "default" bot running the echo bot. */
    private TestServer running(String extraConfig) throws Exception {
        TestServer s = new TestServer(dir);
        // With no bots list in the config, the one bot is named default, and the echo script is
        // written to bot/main.py.
        s.file("config.yml", s.config(extraConfig)).file("bot/main.py", TestServer.ECHO_BOT).start();
        s.awaitLog("default", "hello");
        return s;
    }

    @Test
    void disableStopsBotsTheirChildrenAndDashboard() throws Exception {
        TestServer s = new TestServer(dir);
        // The script starts a child that sleeps 300 seconds, prints the child's pid and then
        // blocks on standard input, so it ends only when stopped.
        s.file("config.yml", s.config("")).file("bot/main.py", "import subprocess, sys\n"
                + "print('child', subprocess.Popen(['sleep', '300']).pid)\nsys.stdin.read()\n").start();
        s.awaitLog("default", "[stdout] child ");
        ProcessHandle bot   = ProcessHandle.of(s.bot("default").getPid()).orElseThrow();
        // The child's pid is cut out of the log: for a log holding "child 4242", the pattern keeps
        // "4242".
        ProcessHandle child = ProcessHandle.of(Long.parseLong(s.log("default").replaceAll("(?s).*child (\\d+).*", "$1"))).orElseThrow();
        s.close();
        // Closing the server disables the plug-in, which must end the bot and its child and close
        // the dashboard, whose port then refuses a connection.
        TestServer.await("bot process and its child to end", () -> !bot.isAlive() && !child.isAlive());
        assertThrows(Exception.class, () -> new Socket("127.0.0.1", s.port).close());
        assertTrue(s.output().contains("PyRunner disabled."));
    }

    @Test
    void helpAndPermission() throws Exception {
        try (TestServer s = running("")) {
            String help = s.console("pybot");
            // A bare pybot prints the help, and an unknown subcommand prints exactly the same
            // text.
            assertTrue(help.contains("/pybot start    Start the bot"), help);
            assertEquals(help, s.console("pybot nonsense"));

            List<String> said = new ArrayList<>();
            // A sender that lacks every permission gets only the refusal message, and the bot
            // keeps running.
            s.server().dispatch(new CommandSender() {
                public void sendMessage(String m)       { said.add(m); }
                public boolean hasPermission(String p)  { return false; }
            }, "pybot stop");
            assertEquals(List.of("§8[§bPyRunner§8] §r§cYou don't have permission to use this command."), said);
            assertEquals(RUNNING, s.bot("default").getState());
        }
    }

    @Test
    void startStopRestartAndStatus() throws Exception {
        try (TestServer s = running("")) {
            String status = s.console("pybot status");
            assertTrue(status.contains("default  RUNNING  Uptime: ") && status.contains("PID: " + s.bot("default").getPid())
                    && status.contains("Restarts: 0") && status.contains("Dashboard: http://localhost:" + s.port), status);

            // An unknown name falls back to the first bot.
            assertTrue(s.console("pybot stop nosuch").contains("Stopping bot default..."));
            s.awaitState("default", STOPPED);
            // After a manual stop the uptime shows N/A and the restart count stays 0.
            assertTrue(s.console("pybot status default").contains("default  STOPPED  Uptime: N/A  Restarts: 0"));

            s.console("pybot start");
            s.awaitState("default", RUNNING);
            int pid = s.bot("default").getPid();

            s.console("pybot restart default");
            TestServer.await("a new process", () -> s.bot("default").getState() == RUNNING && s.bot("default").getPid() != pid);
        }
    }

    @Test
    void installReportsSuccessAndMissingRequirements() throws Exception {
        try (TestServer s = running("")) {
            s.file("bot/requirements.txt", "pip\n");
            s.console("pybot install");
            // The start is typed while pip is still running, in the INSTALLING state.
            s.awaitState("default", INSTALLING);
            s.console("pybot start");
            s.awaitOutput("pip install completed for default.");
            // The refused start ran neither a second pip nor a second bot.
            assertEquals(1, s.log("default").split("Running pip install", -1).length - 1);
            assertEquals(1, s.log("default").split("Bot started!", -1).length - 1);
            File flag = s.data.resolve("bot/.pyrunner_deps_installed").toFile();
            assertTrue(flag.exists());
            assertEquals(RUNNING, s.bot("default").getState());

            // Without requirements.txt the install fails, the flag file is removed and the log
            // carries a warning.
            Files.delete(s.data.resolve("bot/requirements.txt"));
            s.console("pybot install");
            s.awaitOutput("pip install failed for default. Check logs.");
            assertTrue(s.output().contains("Clearing install flag and reinstalling..."));
            assertFalse(flag.exists());
            assertTrue(s.log("default").contains("[WARN] No requirements.txt found"));
        }
    }

    @Test
    void reloadWarnsWhenTheBotListChanged() throws Exception {
        try (TestServer s = running("")) {
            assertFalse(s.console("pybot reload").contains("Bot list has changed"));
            // The new config lists a different bot; reload warns but keeps the running manager, so
            // only default remains.
            s.file("config.yml", s.config("bots:\n  - name: other\n"));
            String out = s.console("pybot reload");
            assertTrue(out.contains("Config reloaded.") && out.contains("⚠ Bot list has changed."), out);
            assertEquals(List.of("default"), List.copyOf(s.plugin().getAllPyManagers().keySet()));
        }
    }

    @Test
    void logsTakeANameAndACount() throws Exception {
        try (TestServer s = running("")) {
            String named = s.console("pybot logs default 2");
            assertTrue(named.contains("Last 2 lines for default"), named);
            assertTrue(named.contains("[stdout] hello None None"), named);

            int all = s.bot("default").getLogManager().getRecentLines(500).size();
            // A count above what the log holds reports the number of lines actually held, and a
            // negative count shows one line.
            assertTrue(s.console("pybot logs 500").contains("Last " + all + " lines for default"));
            assertTrue(s.console("pybot logs -5").contains("Last 1 lines for default"));
            // A lone word that is not a number is taken as a bot name, and an unknown one is
            // reported.
            assertTrue(s.console("pybot logs nosuch").contains("Unknown bot: nosuch"));
        }
    }

    @Test
    void tabCompletion() throws Exception {
        try (TestServer s = running("")) {
            // A trailing tab asks for completions, printed space-separated on one line: "st"
            // matches start, stop and status, logs is followed by bot names, and reload takes
            // nothing, so the line is empty.
            assertEquals("start stop status\n", s.console("pybot st\t"));
            assertEquals("default\n", s.console("pybot logs \t"));
            assertEquals("\n", s.console("pybot reload \t"));
        }
    }

    @Test
    void severalBotsGetTheirOwnEnvAndLogAndAFirstInstall() throws Exception {
        TestServer s = new TestServer(dir);
        // The global env sets GREETING and BOT_ID; Alpha overrides BOT_ID with a1 and beta
        // inherits "global", as the greetings checked below show. Alpha's requirements.txt makes
        // its first start install.
        s.file("config.yml", s.config("env:\n  GREETING: hi\n  BOT_ID: global\n"
                        + "bots:\n  - name: Alpha\n    entry-file: alpha/main.py\n    env:\n      BOT_ID: a1\n"
                        + "  - name: beta\n    entry-file: beta/main.py\n"))
         .file("alpha/main.py", TestServer.ECHO_BOT).file("alpha/requirements.txt", "pip\n")
         .file("beta/main.py", TestServer.ECHO_BOT);
        try (s) {
            s.start();
            s.awaitLog("alpha", "hello hi a1");
            s.awaitLog("beta", "hello hi global");
            assertTrue(s.log("alpha").contains("pip install completed successfully."));
            assertTrue(s.data.resolve("alpha/.pyrunner_deps_installed").toFile().exists());
            // The log file keeps the name as written, "Alpha", while the manager map's key is
            // lower case.
            assertTrue(Files.readString(s.data.resolve("logs/bot-Alpha.log")).contains("[stdout] hello hi a1"));

            PyRunnerPlugin plugin = PyRunnerPlugin.getInstance();
            assertSame(s.plugin(), plugin);
            assertEquals(List.of("alpha", "beta"), List.copyOf(plugin.getAllPyManagers().keySet()));
            // Lookup by name ignores case, and the getter with no argument returns the first bot.
            assertSame(plugin.getPyManager(), plugin.getPyManager("ALPHA"));

            assertTrue(s.console("pybot").contains("/pybot start [name]   Start a bot (default: first)"));
            String status = s.console("pybot status beta");
            assertTrue(status.contains("beta  RUNNING") && !status.contains("Alpha"), status);
            assertTrue(s.console("pybot logs beta 1").contains("Last 1 lines for beta"));
        }
    }

    @Test
    void stopDuringTheFirstInstallCancelsTheLaunch() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.file("config.yml", s.config("")).file("bot/main.py", TestServer.ECHO_BOT)
             .file("bot/requirements.txt", "pip\n").start();
            s.awaitState("default", INSTALLING);
            s.console("pybot stop");
            // pip still runs to its end after the stop, but the bot must not be launched.
            s.awaitLog("default", "pip install completed successfully.");
            Thread.sleep(500);
            assertEquals(STOPPED, s.bot("default").getState());
            assertFalse(s.log("default").contains("Bot started!"));

            // Started again at once, the stopped launch's pip run and the new one's start one bot.
            Files.delete(s.data.resolve("bot/.pyrunner_deps_installed"));
            s.console("pybot start");
            s.awaitState("default", INSTALLING);
            s.console("pybot stop");
            s.awaitState("default", STOPPED);
            s.console("pybot start");
            s.awaitState("default", RUNNING);
            // This wait gives the first launch's pip run time to finish, after which a second
            // launch would show as another "Bot started!".
            Thread.sleep(2500);
            assertEquals(1, s.log("default").split("Bot started!", -1).length - 1);
        }
    }

    @Test
    void crashesRestartUntilACrashLoop() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.file("config.yml", s.config("restart-delay-seconds: 1\nmax-restarts: 3\n"))
             .file("bot/main.py", "import sys\nprint('boom')\nsys.exit(3)\n").start();
            // With a 1-second delay and max 3, crashes one and two are each restarted, and the
            // third, inside 60 seconds, ends auto-restart: two restarts in total.
            s.awaitLog("default", "Crash loop detected! 3 crashes in 60s. Stopping auto-restart.");
            assertEquals(STOPPED, s.bot("default").getState());
            assertEquals(2, s.bot("default").getTotalRestarts());
            assertTrue(s.log("default").contains("[WARN] Bot exited with code 3"));
        }
    }

    @Test
    void stopCancelsAPendingRestart() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.file("config.yml", s.config("restart-delay-seconds: 2\n"))
             .file("bot/main.py", "import sys\nsys.exit(1)\n").start();
            s.awaitLog("default", "Restarting in 2s... (restart #1)");
            assertEquals(STARTING, s.bot("default").getState());
            s.console("pybot stop");
            s.awaitState("default", STOPPED);
            // Three seconds is longer than the 2-second delay, so a restart that had not been
            // cancelled would have launched by now and logged a second "Bot started!".
            Thread.sleep(3000);
            assertEquals(STOPPED, s.bot("default").getState());
            assertEquals(1, s.log("default").split("Bot started!", -1).length - 1);
        }
    }

    @Test
    void restartABotThatAutoRestartRelaunched() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // The first run creates the file "ran" in the working folder and exits 1; the
            // automatic relaunch finds it, prints up and waits on input.
            s.file("config.yml", s.config("restart-delay-seconds: 1\n")).file("bot/main.py", "import os, sys\n"
                    + "if not os.path.exists('ran'):\n    open('ran', 'w').close()\n    sys.exit(1)\n"
                    + "print('up')\nsys.stdin.read()\n").start();
            s.awaitLog("default", "[stdout] up");
            ProcessHandle old = ProcessHandle.of(s.bot("default").getPid()).orElseThrow();
            s.console("pybot restart");
            TestServer.await("a new process", () -> s.bot("default").getState() == RUNNING
                    && s.bot("default").getPid() != old.pid());
            // The manual restart must end the process that auto-restart launched, without logging
            // a process error.
            assertFalse(old.isAlive());
            assertFalse(s.log("default").contains("Bot process error"), s.log("default"));
        }
    }

    @Test
    void logRotatesAtFiveMegabytesKeepingThree() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // With auto-restart off the bot ends after printing done. 21000 lines of 1000
            // characters make over 21 million bytes, more than four files of 5 MiB (5,242,880
            // bytes), so rotation must run past .3 while bot.log.4 must not exist.
            s.file("config.yml", s.config("auto-restart: false\n"))
             .file("bot/main.py", "line = 'x' * 1000\nfor i in range(21000):\n    print(line)\nprint('done')\n").start();
            s.awaitLog("default", "[stdout] done");
            Path logs = s.data.resolve("logs");
            for (int i = 1; i <= 3; i++) {
                assertTrue(Files.size(logs.resolve("bot.log." + i)) >= 5 * 1024 * 1024);
            }
            assertFalse(Files.exists(logs.resolve("bot.log.4")));
            assertTrue(Files.size(logs.resolve("bot.log")) < 5 * 1024 * 1024);
            // The recent lines held in memory stop at 500 even when 1000 are asked for.
            assertEquals(500, s.bot("default").getLogManager().getRecentLines(1000).size());
        }
    }

    @Test
    void webhookPostsEmbedsForEnabledEvents() throws Exception {
        List<String> posts = new ArrayList<>();
        HttpServer discord = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        discord.createContext("/", ex -> {
            // Bodies are stored in arrival order; the lock guards the list, which the server's
            // thread writes and the test reads.
            synchronized (posts) { posts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)); }
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        discord.start();
        try (TestServer s = running("discord:\n  webhook:\n    enabled: true\n    url: http://127.0.0.1:"
                + discord.getAddress().getPort() + "/hook\n    events:\n      bot-stop: false\n      log-lines: true\n")) {
            int pid = s.bot("default").getPid();
            TestServer.await("two posts", () -> { synchronized (posts) { return posts.size() >= 2; } });
            s.console("pybot stop");
            s.awaitState("default", STOPPED);
            Thread.sleep(500);
            synchronized (posts) {
                // The exact list proves there was no post for the stop, which is turned off, and
                // shows the log line posted as raw content in backticks.
                assertEquals(List.of("{\"embeds\":[{\"description\":\":green_circle: Bot [default] started (PID " + pid
                                + ")\",\"color\":3066993}]}", "{\"content\":\"`hello None None`\"}"), posts);
            }
        } finally {
            // Stopped in finally, so the port is released even when the test fails.
            discord.stop(0);
        }
    }
}
