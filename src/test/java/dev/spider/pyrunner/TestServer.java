package dev.spider.pyrunner;

import dev.spider.pyrunner.node.PythonManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.paper.PaperServer;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The stand-in Paper server in a temporary folder, with the plug-in's jar (and any other plug-in
 * jars) in plugins/, its console output kept for the test to read.
 */
final class TestServer implements AutoCloseable {

    /** This machine's python3, as the interpreter itself names it (its pip sits beside it). */
    static final String PYTHON = run("python3", "-c", "import sys; print(sys.executable)").trim();

    /** A bot that greets with two variables from its environment, then echoes its standard input. */
    static final String ECHO_BOT = "import os, sys\n"
            + "print('hello', os.environ.get('GREETING'), os.environ.get('BOT_ID'))\n"
            + "for line in sys.stdin:\n"
            + "    print('echo:', line.strip())\n";

    final Path data;
    final int  port = freePort();
    private final Path   dir;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final PaperServer server;

    TestServer(Path dir) throws Exception {
        this.dir  = dir;
        this.data = dir.resolve("plugins/PyRunner");
        Files.createDirectories(data);
        jar(PyRunnerPlugin.class, dir.resolve("plugins/PyRunner.jar"));
        server = new PaperServer(dir.toFile(), new PrintStream(console, true, StandardCharsets.UTF_8));
    }

    /** A config that runs bots with this machine's python3 and the dashboard on a free local port. */
    String config(String extra) {
        return "python-executable: \"" + PYTHON + "\"\n"
             + "dashboard:\n  port: " + port + "\n  bind-address: 127.0.0.1\n  password: secret\n"
             + extra;
    }

    /** Writes a file under the plug-in's data folder. */
    TestServer file(String path, String text) throws Exception {
        Path p = data.resolve(path);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
        return this;
    }

    /** Puts another plug-in's jar beside PyRunner's. */
    TestServer plugin(Class<?> main, String jarName) throws Exception {
        jar(main, dir.resolve("plugins/" + jarName));
        return this;
    }

    TestServer start() throws Exception {
        server.start();
        return this;
    }

    /** Types a line on the console and returns what was printed while it ran. */
    String console(String line) {
        int from = output().length();
        server.consoleLine(line);
        return output().substring(from);
    }

    String output() {
        return console.toString(StandardCharsets.UTF_8);
    }

    PaperServer server() {
        return server;
    }

    PyRunnerPlugin plugin() {
        return (PyRunnerPlugin) server.getPlugin("PyRunner");
    }

    PythonManager bot(String name) {
        return plugin().getPyManager(name);
    }

    /** The bot's recent log lines, one a line. */
    String log(String name) {
        return String.join("\n", bot(name).getLogManager().getRecentLines(500));
    }

    void awaitState(String name, PythonManager.BotState state) {
        await(name + " " + state + " (is " + bot(name).getState() + ")\n" + log(name),
                () -> bot(name).getState() == state);
    }

    void awaitLog(String name, String text) {
        await("log of " + name + " to show " + text + "\n" + log(name), () -> log(name).contains(text));
    }

    void awaitOutput(String text) {
        await("console to show " + text + "\n" + output(), () -> output().contains(text));
    }

    static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    @Override
    public void close() {
        server.stop();
    }

    static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String run(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return out;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The jar a class was loaded from, or its classes folder packed as one. */
    private static void jar(Class<?> main, Path dest) throws Exception {
        Path source = Path.of(main.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (Files.isRegularFile(source)) {
            Files.copy(source, dest);
            return;
        }
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dest));
             Stream<Path> files = Files.walk(source)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(source.relativize(f).toString().replace(File.separatorChar, '/')));
                Files.copy(f, zip);
                zip.closeEntry();
            }
        }
    }
}
