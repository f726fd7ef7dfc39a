package dev.spider.pyrunner.node;

import dev.spider.pyrunner.PyRunnerPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.plugin.Plugin;

/**
 * Manages a single Python bot process instance.
 *
 * Handles:
 *   - Python download and installation (via PythonDownloader)
 *   - Automatic pip install of requirements.txt
 *   - Bot process lifecycle (start / stop / hard-kill)
 *   - Stdout/stderr capture piped to LogManager
 *   - Crash detection and loop-free auto-restart
 *     → delegates restart to a daemon Java Thread (never fires on scheduler tick)
 *     → fully respects PyRunner start/stop — manualStop prevents spurious restarts
 *   - Discord webhook notifications on start / stop / crash / pip install
 *   - TunnelMC integration (detects dashboard port, logs public URL)
 *
 * Threading model:
 *   - Bot process I/O is on dedicated daemon threads (stdout-reader, stderr-reader)
 *   - Auto-restart wait + relaunch runs on a dedicated daemon Java Thread
 *   - manualStop AtomicBoolean is set so the auto-restart loop exits immediately
 *     when stop() is called, even if a restart delay is in progress
 */
public class PythonManager {

    private final PyRunnerPlugin plugin;
    private final LogManager     logManager;
    private final PythonDownloader downloader;

    private final String             botName;
    private final String             entryFilePath;   // relative to plugin data dir
    private final Map<String, String> botEnv;

    private volatile Process    botProcess;

    public enum BotState { STOPPED, STARTING, RUNNING, STOPPING, CRASHED, INSTALLING }

    private volatile BotState   state        = BotState.STOPPED;
    private volatile long       startTime    = -1;
    private volatile int        totalRestarts = 0;
    private volatile int        pid          = -1;

    // Daemon thread that waits out the crash-recovery delay before relaunching.
    // Stored so stop() can interrupt it and cancel a pending auto-restart.
    private volatile Thread autoRestartThread;

    // Rolling crash timestamps for crash-loop detection
    private final ArrayDeque<Long> crashTimes = new ArrayDeque<>();

    // Set to true by stop() before killing the process so the
    // auto-restart loop knows this was intentional and exits immediately.
    private final AtomicBoolean manualStop = new AtomicBoolean(false);

    // ── Constructor ──────────────────────────────────────────────────────────

    public PythonManager(PyRunnerPlugin plugin) {
        // The single-bot form: named "default", with no per-bot environment and its own
        // downloader.
        this(plugin, "default", plugin.getPyConfig().getEntryFile(), new HashMap<>(), new PythonDownloader(plugin));
    }

    public PythonManager(PyRunnerPlugin plugin, String botName, String entryFilePath, Map<String, String> botEnv, PythonDownloader downloader) {
        this.plugin        = plugin;
        this.botName       = botName;
        this.entryFilePath = entryFilePath;
        this.botEnv        = botEnv;
        this.logManager    = new LogManager(plugin, botName);
        this.downloader    = downloader;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    public synchronized void start() {
        // STARTING also covers the auto-restart delay (handleCrash sets it), and INSTALLING a pip
        // run, which may belong to a launch or a running bot. So start() will not launch a second
        // process while a restart or an install is under way.
        if (state == BotState.RUNNING || state == BotState.STARTING || state == BotState.STOPPING
                || state == BotState.INSTALLING) {
            log("Bot is already " + (state == BotState.STOPPING ? "stopping — wait for it to finish."
                    : state == BotState.INSTALLING ? "installing — wait for it to finish." : "running."));
            return;
        }
        // A previous stop() left this true. Clearing it lets a later crash auto-restart again.
        manualStop.set(false); // reset so auto-restart works again
        state = BotState.STARTING;
        log("Starting bot...");
        // Launch on a daemon Java thread so the caller is not blocked.
        Thread t = new Thread(this::launchBotWithInstall, "PyRunner-Launch-" + botName);
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        if (state == BotState.STOPPED || state == BotState.STOPPING) {
            log("Bot is already stopped.");
            return;
        }

        // Signal the auto-restart loop to abort — must be set before we kill.
        manualStop.set(true);
        state = BotState.STOPPING;
        log("Stopping bot...");

        // Interrupt any pending delay before relaunch
        Thread restartRef = autoRestartThread;
        if (restartRef != null) {
            restartRef.interrupt();
            autoRestartThread = null;
        }

        // botProcess can be non-null but already dead, for example during an auto-restart delay
        // after a crash. That case takes the else branch and needs no waiter.
        if (botProcess != null && botProcess.isAlive()) {
            // Kill the entire process group (setsid put the bot in its own group,
            // so this only affects the bot and its children, not PyRunner).
            killProcessGroup(pid);

            // Attempt a graceful destroy first
            botProcess.destroy();

            // The waiter keeps to this process. Once it has exited, a restart may put a new one in
            // botProcess, and that one and its state are left alone.
            Process proc = botProcess;
            Thread t = new Thread(() -> {
                try {
                    // Allow 5s after SIGTERM, then force-kill and allow 3s more. State becomes
                    // STOPPED after that whether or not the process has actually exited.
                    boolean exited = proc.waitFor(5, TimeUnit.SECONDS);
                    if (!exited) {
                        log("[WARN] Bot did not exit after SIGTERM, sending SIGKILL...");
                        proc.destroyForcibly();
                        proc.waitFor(3, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException ignored) {}
                if (state == BotState.STOPPING) {
                    state = BotState.STOPPED;
                    startTime = -1;
                    pid = -1;
                }
                log("Bot stopped.");
                plugin.getWebhookManager().send("bot-stop", ":stop_button: Bot [" + botName + "] stopped.", 0xE74C3C);
            }, "PyRunner-StopWaiter-" + botName);
            t.setDaemon(true);
            t.start();
        } else {
            state = BotState.STOPPED;
            startTime = -1;
            pid = -1;
            log("Bot stopped.");
            plugin.getWebhookManager().send("bot-stop", ":stop_button: Bot [" + botName + "] stopped.", 0xE74C3C);
        }
    }

    /**
     * Kill the entire process group for the given PID using `kill -TERM -- -pid`.
     * Works on Linux/macOS. On Windows falls back to the existing destroy() call.
     * Errors are silently swallowed — the direct destroy() in stop() handles the
     * main process either way.
     */
    private void killProcessGroup(int processPid) {
        // A pid of zero or less means no process is recorded. Passing it on would turn into "kill
        // -TERM -0" or "--1", which signals PyRunner's own process group or every process the user
        // may signal.
        if (processPid <= 0) return;
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) return; // Windows has no process groups
        try {
            // "--" ends the options, so "-pid" is read as the group. Without it some kill builds
            // (procps-ng 4.0.2) send the signal to -1, every process the user may signal.
            new ProcessBuilder("kill", "-TERM", "--", "-" + processPid)
                    .inheritIO()
                    .start()
                    .waitFor(2, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // Not critical — destroy() in stop() will handle the direct process
        }
    }

    public void restart() {
        log("Restarting bot...");
        new Thread(() -> {
            stop();
            // This gives the stop waiter its 5s + 3s with margin. start() is still called after
            // the deadline, and it refuses to launch if the state is still STOPPING.
            long deadline = System.currentTimeMillis() + 15000;
            while (state != BotState.STOPPED && System.currentTimeMillis() < deadline) {
                try { Thread.sleep(200); } catch (InterruptedException e) { return; }
            }
            start();
        }, "PyRunner-Restart-" + botName).start();
    }

    /**
     * Send a line of text to the bot's stdin.
     */
    public boolean sendStdin(String input) {
        if (botProcess != null && botProcess.isAlive()) {
            try {
                OutputStream stdin = botProcess.getOutputStream();
                stdin.write((input + "\n").getBytes(StandardCharsets.UTF_8));
                stdin.flush();
                return true;
            } catch (IOException e) {
                log("[WARN] Failed to write to bot stdin: " + e.getMessage());
            }
        }
        return false;
    }

    public boolean installDeps() {
        if (!downloader.ensurePythonInstalled(msg -> logManager.log("Downloader", msg))) {
            log("[ERROR] Cannot install: Python is not available.");
            return false;
        }
        File botDir = new File(plugin.getDataFolder(), getBotDir());
        File requirementsTxt = new File(botDir, "requirements.txt");
        // Unlike the launch path, which silently skips a missing requirements.txt, an explicit
        // install reports it as failure.
        if (!requirementsTxt.exists()) {
            log("[WARN] No requirements.txt found in " + botDir.getAbsolutePath());
            return false;
        }
        // runPipInstall sets INSTALLING. An install on its own hands back the state it found,
        // unless something else changed the state meanwhile.
        BotState before = state;
        boolean ok = runPipInstall(botDir, requirementsTxt);
        if (state == BotState.INSTALLING) state = before;
        if (ok) {
            File installedFlag = new File(botDir, ".pyrunner_deps_installed");
            try { installedFlag.createNewFile(); } catch (IOException ignored) {}
        }
        return ok;
    }

    public void forceReinstall() {
        File botDir = new File(plugin.getDataFolder(), getBotDir());
        File installedFlag = new File(botDir, ".pyrunner_deps_installed");
        // Delete the flag first so it is recreated only if this install succeeds.
        if (installedFlag.exists()) installedFlag.delete();
        installDeps();
    }

    // ── Bot Launch ────────────────────────────────────────────────────────────

    private void launchBotWithInstall() {
        try {
            if (!downloader.ensurePythonInstalled(msg -> logManager.log("Downloader", msg))) {
                state = BotState.STOPPED;
                log("[ERROR] Cannot start: Python is not available.");
                return;
            }

            if (plugin.getPyConfig().isAutoInstallDeps()) {
                File botDir = new File(plugin.getDataFolder(), getBotDir());
                File requirementsTxt = new File(botDir, "requirements.txt");
                File installedFlag   = new File(botDir, ".pyrunner_deps_installed");

                // The flag file makes pip run only once per bot directory. In the code here, only
                // forceReinstall removes it, so editing requirements.txt alone does not trigger a
                // reinstall.
                if (requirementsTxt.exists() && !installedFlag.exists()) {
                    boolean ok = runPipInstall(botDir, requirementsTxt);
                    if (!ok) {
                        state = BotState.STOPPED;
                        log("[ERROR] pip install failed. Bot not started.");
                        return;
                    }
                    // If the flag cannot be created, the only effect is that pip runs again on the
                    // next launch.
                    try { installedFlag.createNewFile(); } catch (IOException ignored) {}
                }
            }

            launchBot();

        } catch (Exception e) {
            state = BotState.STOPPED;
            log("[ERROR] Launch failed: " + e.getMessage());
        }
    }

    private boolean runPipInstall(File workDir, File requirementsTxt) {
        String pythonBin = downloader.getPythonBinary();
        if (pythonBin == null) {
            log("[ERROR] Python binary not found.");
            return false;
        }

        log("Running pip install -r requirements.txt in " + workDir.getAbsolutePath() + "...");
        state = BotState.INSTALLING;
        plugin.getWebhookManager().send("pip-install", ":package: Running pip install...", 0x9B59B6);

        try {
            String os = System.getProperty("os.name", "").toLowerCase();

            // On Windows always run `python -m pip`; elsewhere prefer the pip binary
            List<String> cmd;
            if (os.contains("win")) {
                cmd = Arrays.asList(pythonBin, "-m", "pip", "install", "-r", requirementsTxt.getAbsolutePath());
            } else {
                String pipPath = downloader.getPipBinary();
                if (pipPath != null && new File(pipPath).exists()) {
                    cmd = Arrays.asList(pipPath, "install", "-r", requirementsTxt.getAbsolutePath());
                } else {
                    // Fallback — use python -m pip
                    cmd = Arrays.asList(pythonBin, "-m", "pip", "install", "-r", requirementsTxt.getAbsolutePath());
                }
            }

            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.directory(workDir);
            // Merging stderr into stdout lets the single reader below drain everything. The pip
            // process then cannot stall on a full stderr pipe.
            pb.redirectErrorStream(true);

            // Put the python bin/ dir first on PATH
            String pythonBinDir = new File(pythonBin).getParent();
            Map<String, String> env = pb.environment();
            String currentPath = env.getOrDefault("PATH", "");
            // Prepend the Python binary's directory so its pip and python are found before any
            // system copy.
            env.put("PATH", pythonBinDir + File.pathSeparator + currentPath);
            // Order matters: plugin-wide variables are applied first, then per-bot ones, so botEnv
            // wins on any shared key. Either can also replace the PATH built just above.
            env.putAll(plugin.getPyConfig().getEnvVars());
            env.putAll(botEnv);

            Process p = pb.start();

            // Read to EOF before waitFor(). Waiting first could block forever once pip fills the
            // output pipe.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    logManager.log("pip", line);
                }
            }

            int exit = p.waitFor();
            if (exit == 0) {
                log("pip install completed successfully.");
                plugin.getWebhookManager().send("pip-install", ":white_check_mark: pip install completed.", 0x2ECC71);
                return true;
            } else {
                log("[ERROR] pip install exited with code " + exit);
                plugin.getWebhookManager().send("pip-install", ":x: pip install failed (exit code " + exit + ")", 0xE74C3C);
                return false;
            }

        } catch (Exception e) {
            log("[ERROR] pip install exception: " + e.getMessage());
            return false;
        }
    }

    private void launchBot() {
        String pythonBin = downloader.getPythonBinary();
        if (pythonBin == null) {
            log("[ERROR] Python binary path not found.");
            state = BotState.STOPPED;
            return;
        }

        File entryFile = new File(plugin.getDataFolder(), entryFilePath);
        if (!entryFile.exists()) {
            log("[ERROR] Entry file not found: " + entryFile.getAbsolutePath());
            log("  Place your bot code in: " + entryFile.getAbsolutePath());
            state = BotState.STOPPED;
            return;
        }

        File workDir = entryFile.getParentFile();

        try {
            // Build the launch command.
            // On Linux/macOS, prefix with `setsid` to put the bot in a new session
            // and process group — this prevents it from inheriting PyRunner's terminal
            // and keeps it isolated so killProcessGroup() can target it precisely.
            // On Windows, setsid does not exist so we fall back to a plain exec.
            String osName = System.getProperty("os.name", "").toLowerCase();
            List<String> launchCmd;
            // The check looks at /usr/bin/setsid, but the command is started by name through PATH.
            // Without setsid, the bot is not a process-group leader, so the group kill in stop()
            // finds no group under its pid and fails quietly.
            if (!osName.contains("win") && new File("/usr/bin/setsid").exists()) {
                launchCmd = Arrays.asList("setsid", pythonBin, entryFile.getAbsolutePath());
            } else {
                launchCmd = Arrays.asList(pythonBin, entryFile.getAbsolutePath());
            }

            ProcessBuilder pb = new ProcessBuilder(launchCmd);
            pb.directory(workDir);
            // Output streams are kept separate so the two can be tagged. Each one needs its own
            // drain thread below, or the bot blocks when either pipe fills.
            pb.redirectErrorStream(false);

            Map<String, String> env = pb.environment();
            String pythonBinDir = new File(pythonBin).getParent();
            String currentPath  = env.getOrDefault("PATH", "");
            env.put("PATH", pythonBinDir + File.pathSeparator + currentPath);
            env.putAll(plugin.getPyConfig().getEnvVars());
            env.putAll(botEnv);

            // Unbuffer Python output so logs appear in real-time
            env.put("PYTHONUNBUFFERED", "1");

            // stop() may have come while Python was fetched, pip ran or a restart waited. Checking
            // and starting under stop()'s lock means stop() either cancels this launch here or
            // finds the new process and its pid.
            synchronized (this) {
                if (manualStop.get()) {
                    state = BotState.STOPPED;
                    return;
                }
                // A start() after that stop() runs a launch of its own, which may have won.
                if (state == BotState.RUNNING) return;
                botProcess = pb.start();
                state      = BotState.RUNNING;
                startTime  = System.currentTimeMillis();
                // The pid is narrowed from long to int. It is used for display and as the target of
                // the process-group kill.
                pid        = (int) botProcess.pid();
            }

            log("Bot started! PID: " + pid);
            plugin.getWebhookManager().send("bot-start",
                ":green_circle: Bot [" + botName + "] started (PID " + pid + ")", 0x2ECC71);

            // Only check for TunnelMC for the default bot
            if (botName.equals("default") && plugin.getPyConfig().isTunnelMCIntegrationEnabled()) {
                checkTunnelMCSuggestion();
            }

            // Pipe stdout and stderr to LogManager
            Thread stdoutThread = new Thread(
                () -> pipeStream(botProcess.getInputStream(), "stdout"),
                "PyRunner-stdout-" + botName
            );
            stdoutThread.setDaemon(true);
            stdoutThread.start();

            Thread stderrThread = new Thread(
                () -> pipeStream(botProcess.getErrorStream(), "stderr"),
                "PyRunner-stderr-" + botName
            );
            stderrThread.setDaemon(true);
            stderrThread.start();

            // Wait for process to exit (blocking — called from daemon Java thread)
            int exitCode = botProcess.waitFor();
            // Measured before startTime is cleared. getUptimeString() reports N/A from here on.
            long uptime  = System.currentTimeMillis() - startTime;
            startTime    = -1;
            pid          = -1;

            // If stop() was called while we were waiting, exit cleanly
            if (manualStop.get()) {
                state = BotState.STOPPED;
                return;
            }

            // CRASHED is only transient here. handleCrash() replaces it with STOPPED or STARTING.
            state = BotState.CRASHED;
            log("[WARN] Bot exited with code " + exitCode + " (uptime: " + formatUptime(uptime) + ")");
            plugin.getWebhookManager().send("bot-crash",
                ":red_circle: Bot [" + botName + "] crashed! Exit code: " + exitCode + " | Uptime: " + formatUptime(uptime),
                0xE74C3C);

            handleCrash(uptime);

        } catch (Exception e) {
            state = BotState.STOPPED;
            log("[ERROR] Bot process error: " + e.getMessage());
        }
    }

    // Pipes a bot output stream to LogManager (runs on its own daemon thread)
    private void pipeStream(InputStream is, String source) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                logManager.log(source, line);
                // When enabled, every output line is sent to the webhook, wrapped in backticks.
                // stderr lines also get a warning prefix.
                if (plugin.getPyConfig().isWebhookEventEnabled("log-lines")) {
                    plugin.getWebhookManager().sendRaw(
                        source.equals("stderr") ? ":warning: `" + line + "`" : "`" + line + "`"
                    );
                }
            }
        } catch (IOException ignored) {}
    }

    // Detects crash loops and schedules restart WITHOUT touching the Bukkit scheduler.
    // Uses a daemon Java thread so nothing ever blocks the main tick thread.
    private void handleCrash(long uptimeMs) {
        if (!plugin.getPyConfig().isAutoRestart()) {
            state = BotState.STOPPED;
            return;
        }

        long now = System.currentTimeMillis();
        // Example: 60 seconds gives windowMs = 60000.
        int windowMs = plugin.getPyConfig().getCrashWindowSeconds() * 1000;
        int maxRestarts = plugin.getPyConfig().getMaxRestarts();

        synchronized (crashTimes) {
            crashTimes.addLast(now);
            // Drop crash timestamps older than the window. The crash just added is always kept, so
            // it counts toward the limit. Example: window 60s, maxRestarts 3, crashes at 0s, 20s
            // and 50s leaves 3 entries, and 3 >= 3 stops auto-restart.
            while (!crashTimes.isEmpty() && (now - crashTimes.peekFirst()) > windowMs) {
                crashTimes.pollFirst();
            }
            // A maxRestarts of zero or less turns off crash-loop detection, so every crash is
            // restarted.
            if (maxRestarts > 0 && crashTimes.size() >= maxRestarts) {
                state = BotState.STOPPED;
                log("[ERROR] Crash loop detected! " + crashTimes.size() + " crashes in " +
                    plugin.getPyConfig().getCrashWindowSeconds() + "s. Stopping auto-restart.");
                plugin.getWebhookManager().send("bot-crash",
                    ":skull: Crash loop detected for [" + botName + "]! Use `/pybot start " + botName + "` to retry.",
                    0xE74C3C);
                return;
            }
        }

        int delay = plugin.getPyConfig().getRestartDelaySeconds();
        // Counts scheduled auto-restarts over the manager's lifetime. It is not reset by start or
        // stop.
        totalRestarts++;
        log("Restarting in " + delay + "s... (restart #" + totalRestarts + ")");
        state = BotState.STARTING;

        // Daemon java.lang.Thread — sleeps off the restart delay without touching
        // the Bukkit main thread or scheduler.
        // Stored in autoRestartThread so stop() can interrupt it.
        Thread t = new Thread(() -> {
            try {
                // Multiply as a long so a large delay in seconds cannot overflow int.
                Thread.sleep(delay * 1000L);
            } catch (InterruptedException ignored) {
                return; // stop() was called during the delay — abort
            }
            // From here this thread runs the bot and waits for it, so stop() must no longer
            // interrupt it.
            autoRestartThread = null;
            // Double-check we weren't stopped while sleeping
            if (!manualStop.get()) {
                launchBot();
            }
        }, "PyRunner-AutoRestart-" + botName);
        t.setDaemon(true);
        // Stored before start() so stop() can see and interrupt the thread as soon as it runs.
        autoRestartThread = t;
        t.start();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    public String getBotDir() {
        int slash = entryFilePath.lastIndexOf('/');
        // Only '/' is treated as a separator. Example: "mybot/main.py" gives "mybot", while
        // "main.py" and "/main.py" both give "bot".
        return slash > 0 ? entryFilePath.substring(0, slash) : "bot";
    }

    private void checkTunnelMCSuggestion() {
        // Use reflection to avoid a compile-time dependency on TunnelMC.
        // If TunnelMC is installed and its tunnel is pointing at the dashboard port,
        // log a helpful message so the player knows their dashboard is public.
        try {
            Plugin tunnelMC = plugin.getServer().getPluginManager().getPlugin("TunnelMC");
            if (tunnelMC == null || !tunnelMC.isEnabled()) return;

            // Calls go through reflection by method name, so any change in those names or return
            // types ends up in the catch below.
            Object tunnelManager = tunnelMC.getClass().getMethod("getTunnelManager").invoke(tunnelMC);
            Collection<?> allTunnels = (Collection<?>) tunnelManager
                    .getClass().getMethod("getAllTunnels").invoke(tunnelManager);

            int dashboardPort = plugin.getPyConfig().getDashboardPort();

            for (Object t : allTunnels) {
                int port   = (int)    t.getClass().getMethod("getPort").invoke(t);
                String url = (String) t.getClass().getMethod("getPublicUrl").invoke(t);
                // Only the first tunnel on the dashboard port with a public URL is logged.
                if (port == dashboardPort && url != null) {
                    log("[TunnelMC] Dashboard is publicly accessible at: " + url);
                    break;
                }
            }
        } catch (Exception ignored) {
            // TunnelMC not present or API changed — silently skip
        }
    }

    private void log(String msg) {
        logManager.log("BotMgr", msg);
        plugin.getLogger().info("[" + botName + "] " + msg);
    }

    public static String formatUptime(long ms) {
        // Example: 3725000 ms is 3725 s, which formats as "1h 2m 5s". Values under a minute show
        // seconds only.
        long s = ms / 1000;
        if (s < 60) return s + "s";
        long m = s / 60; s %= 60;
        if (m < 60) return m + "m " + s + "s";
        long h = m / 60; m %= 60;
        return h + "h " + m + "m " + s + "s";
    }

    // ── Getters ───────────────────────────────────────────────────────────────

    public String      getBotName()      { return botName; }
    public BotState    getState()        { return state; }
    public long        getStartTime()    { return startTime; }
    public int         getTotalRestarts(){ return totalRestarts; }
    public int         getPid()          { return pid; }
    public LogManager  getLogManager()   { return logManager; }
    public PythonDownloader getDownloader() { return downloader; }
    public String      getEntryFilePath(){ return entryFilePath; }

    public String getUptimeString() {
        // -1 is the "not running" marker, set on stop and after the process exits.
        if (startTime < 0) return "N/A";
        return formatUptime(System.currentTimeMillis() - startTime);
    }

    // ── Shutdown ──────────────────────────────────────────────────────────────

    public void shutdown() {
        // stop() may hand its wait to a background thread, so the bot can still be exiting when
        // the log is closed.
        stop();
        logManager.close();
    }
}
