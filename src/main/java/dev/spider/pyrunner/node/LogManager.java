package dev.spider.pyrunner.node;

import dev.spider.pyrunner.PyRunnerPlugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages log output for the bot process:
 * <ul>
 *   <li>Writes log lines to {@code plugins/PyRunner/logs/bot.log}</li>
 *   <li>Rotates to {@code bot.log.1}, {@code bot.log.2}, {@code bot.log.3}</li>
 *   <li>Max 5 MB per file, 3 rotations kept</li>
 *   <li>Maintains a ring buffer of the last N lines for real-time web streaming</li>
 * </ul>
 */
public class LogManager {

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. Size is checked after each write, so a file can pass this
     * by up to one line before it rotates.
     */
    private static final long MAX_LOG_SIZE = 5 * 1024 * 1024; // 5 MB
    private static final int  MAX_ROTATIONS = 3;
    private static final int  RING_BUFFER_SIZE = 500;

    private final PyRunnerPlugin plugin;
    private final File logFile;
    private final String logBaseName;
    private BufferedWriter writer;
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** Ring buffer holding the most recent log lines for web dashboard. */
    private final ArrayDeque<String> recentLines = new ArrayDeque<>();

    /** Live SSE subscribers: when a new line arrives, they all receive it. */
    private final CopyOnWriteArrayList<OutputStream> sseSubscribers = new CopyOnWriteArrayList<>();

    public LogManager(PyRunnerPlugin plugin) {
        this(plugin, "default");
    }

    public LogManager(PyRunnerPlugin plugin, String botName) {
        this.plugin      = plugin;
        // The bot named "default" keeps the plain bot.log name, and others get names like
        // bot-alpha.log. Two bots with the same name therefore share one file.
        String fileName  = botName.equals("default") ? "bot.log" : "bot-" + botName + ".log";
        // The base name has no extension, e.g. "bot-alpha", and is used to build rotation names
        // such as bot-alpha.log.1.
        this.logBaseName = fileName.replace(".log", "");
        this.logFile     = new File(plugin.getDataFolder(), "logs/" + fileName);
        try {
            logFile.getParentFile().mkdirs();
            openWriter();
        } catch (IOException e) {
            // On failure writer stays null. log() then still feeds the ring buffer and SSE
            // subscribers, but writes nothing to disk.
            plugin.getLogger().warning("Failed to open log file: " + e.getMessage());
        }
    }

    private void openWriter() throws IOException {
        // The file is opened in append mode, so lines from earlier runs stay until rotation.
        writer = new BufferedWriter(new OutputStreamWriter(
            new FileOutputStream(logFile, true), StandardCharsets.UTF_8));
    }

    /**
     * Append a log line with a timestamp, write to file and ring buffer.
     */
    public synchronized void log(String source, String line) {
        String timestamp = LocalTime.now().format(TIME_FMT);
        String entry = "[" + timestamp + "][" + source + "] " + line;
        try {
            if (writer != null) {
                writer.write(entry);
                writer.newLine();
                // Flushing per line lets the size check below see the real file length.
                writer.flush();
                rotateIfNeeded();
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Log write error: " + e.getMessage());
        }
        // Add to ring buffer
        recentLines.addLast(entry);
        if (recentLines.size() > RING_BUFFER_SIZE) {
            recentLines.removeFirst();
        }
        // Push to live SSE subscribers
        broadcastSSE(entry);
    }

    private void broadcastSSE(String line) {
        // A raw line break would end the SSE data field early, so breaks are flattened. The blank
        // line after the payload ends the event.
        String escaped = line.replace("\n", " ").replace("\r", "");
        byte[] payload = ("data: " + escaped + "\n\n").getBytes(StandardCharsets.UTF_8);
        List<OutputStream> dead = new ArrayList<>();
        for (OutputStream os : sseSubscribers) {
            try {
                os.write(payload);
                os.flush();
            } catch (IOException e) {
                dead.add(os);
            }
        }
        // Subscribers whose write failed are dropped, so later broadcasts stop writing to them.
        sseSubscribers.removeAll(dead);
    }

    private void rotateIfNeeded() throws IOException {
        if (logFile.length() < MAX_LOG_SIZE) return;
        if (writer != null) { writer.close(); writer = null; }

        // Shift old rotations: delete .3, rename .2→.3, .1→.2
        for (int i = MAX_ROTATIONS; i >= 1; i--) {
            // Going from the highest index down means each rename target has already been moved or
            // deleted.
            File f = new File(logFile.getParent(), logBaseName + ".log." + i);
            if (f.exists()) {
                if (i == MAX_ROTATIONS) {
                    f.delete();
                } else {
                    f.renameTo(new File(logFile.getParent(), logBaseName + ".log." + (i + 1)));
                }
            }
        }
        // Current → .1
        logFile.renameTo(new File(logFile.getParent(), logBaseName + ".log.1"));
        // This opens a fresh, empty log after the old one has become .1.
        openWriter();
    }

    /**
     * Get the most recent N log lines (for web dashboard initial load).
     * Returned lines are oldest-first (ready to display directly).
     */
    public synchronized List<String> getRecentLines(int max) {
        List<String> list = new ArrayList<>(recentLines);
        if (list.size() > max) {
            // max must be non-negative. The result is a view of a private copy, so later logging
            // does not change it.
            return list.subList(list.size() - max, list.size());
        }
        return list;
    }

    /**
     * Add an SSE subscriber (called by the web dashboard when a client starts streaming).
     */
    public void addSseSubscriber(OutputStream os) {
        sseSubscribers.add(os);
    }

    /**
     * Remove an SSE subscriber (when client disconnects).
     */
    public void removeSseSubscriber(OutputStream os) {
        sseSubscribers.remove(os);
    }

    /**
     * Close the log file writer. Locked like log(), so a write or rotation in progress ends first;
     * later lines still reach the ring buffer but not the file.
     */
    public synchronized void close() {
        try {
            if (writer != null) { writer.close(); writer = null; }
        } catch (IOException ignored) {}
        sseSubscribers.clear();
    }

    /**
     * Return the log file for direct file access (web dashboard download).
     */
    public File getLogFile() {
        return logFile;
    }
}
