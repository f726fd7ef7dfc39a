package standin.paper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Paper server, which is not served here. Run in a server folder, it loads each
 * jar in plugins/, enables it, and reads console commands from standard input until "stop" or the
 * end of input. One object plays the server, its scheduler and its plug-in manager.
 */
public class PaperServer implements Server, BukkitScheduler, PluginManager {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final File                            folder;
    private final PrintStream                     out;
    private final Map<String, JavaPlugin>         plugins = new LinkedHashMap<>();
    private final ExecutorService                 async   = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Server-Async");
        t.setDaemon(true);
        return t;
    });
    /** Async tasks asked for while plug-ins are enabling; like Paper, they run from the first tick. */
    private List<Runnable> pending = new ArrayList<>();

    /** The console: holds every permission and prints what it is sent, colour codes stripped. */
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message)  { out.println(message.replaceAll("§.", "")); }
        @Override public boolean hasPermission(String p)    { return true; }
    };

    public PaperServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out    = out;
    }

    public static void main(String[] args) throws Exception {
        PaperServer server = new PaperServer(new File(System.getProperty("user.dir")), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.consoleLine(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Loads every jar in plugins/, enables them in name order, then starts running async tasks. */
    public void start() throws Exception {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) jars = new File[0];
        Arrays.sort(jars);
        for (File jar : jars) load(jar);
        for (JavaPlugin plugin : plugins.values()) plugin.setEnabled(true);
        synchronized (this) {
            pending.forEach(async::execute);
            pending = null;
        }
        out.println("Done! " + plugins.size() + " plug-in(s) enabled.");
    }

    private void load(File jar) throws Exception {
        PluginDescriptionFile description;
        try (JarFile jarFile = new JarFile(jar)) {
            description = new PluginDescriptionFile(jarFile.getInputStream(jarFile.getEntry("plugin.yml")));
        }
        ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        String name = description.getName();
        plugin.init(this, description, jar, new File(folder, "plugins/" + name), logger(name));
        plugins.put(name, plugin);
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                out.println("[" + LocalTime.now().format(TIME) + " " + r.getLevel() + "]: [" + name + "] " + r.getMessage());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    /** Disables the plug-ins in reverse order. */
    public void stop() {
        List<JavaPlugin> list = new ArrayList<>(plugins.values());
        for (int i = list.size() - 1; i >= 0; i--) list.get(i).setEnabled(false);
        async.shutdown();
    }

    /** One console line: a command, or with a trailing Tab, the completions of what precedes it. */
    public void consoleLine(String line) {
        try {
            if (line.endsWith("\t")) {
                out.println(String.join(" ", complete(console, line.substring(0, line.length() - 1))));
            } else {
                dispatch(console, line);
            }
        } catch (RuntimeException e) {
            e.printStackTrace(out);
        }
    }

    /** Runs a command line for a sender, as a player's or the console's command. */
    public void dispatch(CommandSender sender, String line) {
        String[] parts = stripSlash(line).split(" ");
        if (parts[0].isEmpty()) return;
        PluginCommand command = command(parts[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Tab completions of a partial command line: a trailing space starts an empty argument. */
    public List<String> complete(CommandSender sender, String line) {
        String[] parts = stripSlash(line).split(" ", -1);
        PluginCommand command = command(parts[0]);
        if (parts.length < 2 || command == null || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private static String stripSlash(String line) {
        line = line.stripLeading();
        return line.startsWith("/") ? line.substring(1) : line;
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins.values()) {
            PluginCommand command = plugin.getCommand(label.toLowerCase());
            if (command != null && plugin.isEnabled()) return command;
        }
        return null;
    }

    // ── Server, scheduler, plug-in manager ──

    @Override public BukkitScheduler getScheduler()   { return this; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public Plugin getPlugin(String name)    { return plugins.get(name); }

    @Override
    public synchronized void runTaskAsynchronously(Plugin plugin, Runnable task) {
        if (pending != null) pending.add(task); else async.execute(task);
    }
}
