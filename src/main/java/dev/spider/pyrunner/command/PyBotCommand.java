/*
 * Handles the /pybot command and its tab completion for senders holding pyrunner.admin. The first
 * argument picks a subcommand, and an optional second argument is looked up case-insensitively
 * through the plugin's manager map, falling back to the first configured bot. Start, stop, restart
 * and install hand their work to the Bukkit async scheduler, while status, reload and logs answer
 * inline. The logs subcommand parses its own name and line-count arguments, and tab completion
 * offers subcommands first, then the lowercase bot names.
 */
package dev.spider.pyrunner.command;

import dev.spider.pyrunner.PyRunnerPlugin;
import dev.spider.pyrunner.node.PythonManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * PyBotCommand
 *
 *   - Optional <name> argument after start/stop/restart/status/install/logs
 *   - Omitted or unknown name → acts on first bot (logs reports unknown names)
 *   - Multi-bot status view
 *   - Tab-complete suggests bot names
 */
public class PyBotCommand implements CommandExecutor, TabCompleter {

    /**
     * Prepended to every reply; §r resets the formatting so each message's own colour codes start
     * cleanly.
     */
    private static final String PREFIX = "§8[§bPyRunner§8] §r";

    private final PyRunnerPlugin plugin;

    public PyBotCommand(PyRunnerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before any argument parsing; returning true tells Bukkit the command was
        // handled, so no usage text is printed.
        if (!sender.hasPermission("pyrunner.admin")) {
            sender.sendMessage(PREFIX + "§cYou don't have permission to use this command.");
            return true;
        }

        if (args.length == 0) { sendHelp(sender); return true; }

        // Lowercased so "/pybot START" matches; the bot name in args[1] is lowercased later inside
        // getPyManager.
        String sub = args[0].toLowerCase();

        // Resolve optional bot name argument
        PythonManager target    = null;
        boolean       namedBot  = false;

        // An unknown name leaves target null and namedBot false, so the command quietly falls back
        // to the first bot: with bots alpha and beta, "/pybot stop foo" stops alpha.
        if (args.length >= 2 && !sub.equals("logs")) {
            target   = plugin.getPyManager(args[1]);
            if (target != null) namedBot = true;
        }

        // Fall back to the first bot when no known name was given (logs resolves its own target)
        if (target == null && !sub.equals("logs")) {
            // Still null when no bots are configured, which is why each action case checks target
            // before using it.
            target = plugin.getPyManager(); // default: first bot
        }

        switch (sub) {

            case "start" -> {
                // Inside an arrow-switch block, break leaves the switch, and the method then
                // returns true.
                if (target == null) { sender.sendMessage(PREFIX + "§cNo bots configured."); break; }
                sender.sendMessage(PREFIX + "§7Starting bot §f" + target.getBotName() + "§7...");
                // Runs off the main server thread; the reply above is sent before the task begins,
                // so it does not confirm the start succeeded.
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, target::start);
            }

            case "stop" -> {
                if (target == null) { sender.sendMessage(PREFIX + "§cNo bots configured."); break; }
                sender.sendMessage(PREFIX + "§7Stopping bot §f" + target.getBotName() + "§7...");
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, target::stop);
            }

            case "restart" -> {
                if (target == null) { sender.sendMessage(PREFIX + "§cNo bots configured."); break; }
                sender.sendMessage(PREFIX + "§7Restarting bot §f" + target.getBotName() + "§7...");
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, target::restart);
            }

            // Only a name that actually matched narrows the view: "/pybot status foo" with no bot
            // foo lists every bot, not just the first.
            case "status" -> {
                // If name was supplied show only that bot; otherwise show all
                List<PythonManager> managers = namedBot
                        ? Collections.singletonList(target)
                        : new ArrayList<>(plugin.getAllPyManagers().values());
                sendStatus(sender, managers);
            }

            case "install" -> {
                if (target == null) { sender.sendMessage(PREFIX + "§cNo bots configured."); break; }
                // An effectively final copy, which the async task below captures.
                PythonManager t = target;
                sender.sendMessage(PREFIX + "§7Running pip install for §f" + t.getBotName() + "§7...");
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                    // The bot directory is resolved under the plugin data folder from the
                    // manager's getBotDir value.
                    File botDir        = new File(plugin.getDataFolder(), t.getBotDir());
                    // The marker is deleted before installDeps runs, so an earlier install's
                    // marker does not survive the reinstall request.
                    File installedFlag = new File(botDir, ".pyrunner_deps_installed");
                    if (installedFlag.exists()) {
                        sender.sendMessage(PREFIX + "§eClearing install flag and reinstalling...");
                        installedFlag.delete();
                    }
                    // Runs on the async thread; the boolean result alone picks the success or
                    // failure reply.
                    boolean ok = t.installDeps();
                    if (ok) sender.sendMessage(PREFIX + "§apip install completed for §f" + t.getBotName() + "§a.");
                    else    sender.sendMessage(PREFIX + "§cpip install failed for §f" + t.getBotName() + "§c. Check logs.");
                });
            }

            case "reload" -> {
                // Capture current bot names before reload
                List<String> oldBots = new ArrayList<>(plugin.getAllPyManagers().keySet());
                // Only the config object is rebuilt; existing managers stay as they are, so added
                // or removed bots get no manager until the plugin is enabled again.
                plugin.reloadPyConfig();
                List<String> newBots = plugin.getPyConfig().getBots()
                        .stream().map(b -> b.name.toLowerCase()).toList();
                sender.sendMessage(PREFIX + "§aConfig reloaded.");
                // Compared as sets, so order and duplicates are ignored. Both sides are lowercase:
                // [alpha, beta] against [beta, alpha] gives no warning, but against [alpha] it
                // does.
                if (!new HashSet<>(oldBots).equals(new HashSet<>(newBots))) {
                    sender.sendMessage(PREFIX + "§e⚠ Bot list has changed. Restart the plugin to apply bot additions/removals.");
                }
                sender.sendMessage(PREFIX + "§7Note: Webhook URL and env var changes take effect immediately.");
            }

            case "logs" -> {
                // logs [name] [lines]
                PythonManager logTarget = null;
                // Default count when none is given or the given count fails to parse.
                int lines = 20;
                if (args.length >= 2) {
                    // A matching bot name wins over a number, so a bot named "50" makes "/pybot
                    // logs 50" show its 20 lines rather than 50 lines of the first bot.
                    PythonManager namedMgr = plugin.getPyManager(args[1]);
                    if (namedMgr != null) {
                        logTarget = namedMgr;
                        if (args.length >= 3) {
                            // An unparsable count is ignored and the default of 20 is kept.
                            try { lines = Integer.parseInt(args[2]); } catch (NumberFormatException ignored) {}
                        }
                    } else {
                        // args[1] might be the line count for the default bot
                        try { lines = Integer.parseInt(args[1]); } catch (NumberFormatException e) {
                            // Reached only when args[1] is neither a known bot nor an integer, as
                            // in "/pybot logs foo".
                            sender.sendMessage(PREFIX + "§cUnknown bot: §f" + args[1]);
                            return true;
                        }
                    }
                }
                if (logTarget == null) logTarget = plugin.getPyManager();
                if (logTarget == null) { sender.sendMessage(PREFIX + "§cNo bots configured."); break; }
                // Clamped to 1..100: 500 becomes 100, while 0 and -5 become 1.
                lines = Math.min(lines, 100);
                lines = Math.max(lines, 1);

                List<String> logLines = logTarget.getLogManager().getRecentLines(lines);
                sender.sendMessage("§8§m                                        "); // strikethrough dim line
                // Reports the number of lines actually returned, which can be fewer than
                // requested.
                sender.sendMessage(PREFIX + "§aLast §f" + logLines.size() + "§a lines for §f" + logTarget.getBotName());
                sender.sendMessage("§8§m                                        ");
                for (String line : logLines) {
                    String color = "§7";
                    String lower = line.toLowerCase();
                    // The first matching tag wins and the line is lowercased first, so a line
                    // holding both [ERROR] and [warn] is shown red.
                    if (lower.contains("[error]") || lower.contains("[stderr]") || lower.contains("traceback"))
                        color = "§c";
                    else if (lower.contains("[warn]"))
                        color = "§e";
                    else if (lower.contains("[botmgr]"))
                        color = "§a";
                    sender.sendMessage("  " + color + line);
                }
                sender.sendMessage("§8§m                                        ");
            }

            // Unknown subcommands show the help text instead of an error.
            default -> sendHelp(sender);
        }
        // Always true, so Bukkit never falls back to printing the command's usage line.
        return true;
    }

    // ------------------------------------------------------------------
    // Status renderer
    // ------------------------------------------------------------------

    private void sendStatus(CommandSender sender, List<PythonManager> managers) {
        sender.sendMessage("§8§m                                        ");
        sender.sendMessage(PREFIX + "§aBots Status");
        sender.sendMessage("§8§m                                        ");

        for (PythonManager mgr : managers) {
            PythonManager.BotState state = mgr.getState();
            // RUNNING is green, STARTING and INSTALLING yellow, STOPPED grey, and any other state
            // red.
            String color = switch (state) {
                case RUNNING    -> "§a";
                case STARTING, INSTALLING -> "§e";
                case STOPPED    -> "§7";
                default         -> "§c";
            };
            // The PID part is shown only when getPid returns a positive value.
            sender.sendMessage("  §f" + mgr.getBotName() + "  " + color + state.name()
                    + "  §7Uptime: §f" + mgr.getUptimeString()
                    + (mgr.getPid() > 0 ? "  §7PID: §f" + mgr.getPid() : "")
                    + "  §7Restarts: §f" + mgr.getTotalRestarts());
        }

        // The dashboard server exists only when the dashboard was enabled at plugin startup.
        if (plugin.getDashboardServer() != null) {
            sender.sendMessage("  §7Dashboard: §bhttp://localhost:" + plugin.getPyConfig().getDashboardPort());
        }
        sender.sendMessage("§8§m                                        ");
    }

    // ------------------------------------------------------------------
    // Help
    // ------------------------------------------------------------------

    private void sendHelp(CommandSender sender) {
        // With zero or one bot the help omits the name argument, since a name would only ever
        // select that bot.
        boolean multi = plugin.getAllPyManagers().size() > 1;
        sender.sendMessage("§8§m                                        ");
        sender.sendMessage(PREFIX + "§aCommands");
        sender.sendMessage("§8§m                                        ");
        if (multi) {
            sender.sendMessage("  §b/pybot start §8[§7name§8]   §7Start a bot (default: first)");
            sender.sendMessage("  §b/pybot stop §8[§7name§8]    §7Stop a bot");
            sender.sendMessage("  §b/pybot restart §8[§7name§8] §7Restart a bot");
            sender.sendMessage("  §b/pybot status §8[§7name§8]  §7Show status (all or one)");
            sender.sendMessage("  §b/pybot install §8[§7name§8] §7Re-run pip install");
            sender.sendMessage("  §b/pybot logs §8[§7name§8] §8[§7lines§8] §7View recent log lines");
        } else {
            sender.sendMessage("  §b/pybot start    §7Start the bot");
            sender.sendMessage("  §b/pybot stop     §7Stop the bot");
            sender.sendMessage("  §b/pybot restart  §7Restart the bot");
            sender.sendMessage("  §b/pybot status   §7Show status");
            sender.sendMessage("  §b/pybot install  §7Re-run pip install");
            sender.sendMessage("  §b/pybot logs §8[§7lines§8] §7View recent log lines");
        }
        sender.sendMessage("  §b/pybot reload   §7Reload config.yml");
        sender.sendMessage("§8§m                                        ");
    }

    // ------------------------------------------------------------------
    // Tab complete
    // ------------------------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without the permission get no suggestions, matching the check in onCommand.
        if (!sender.hasPermission("pyrunner.admin")) return Collections.emptyList();

        // The map keys are already lowercase, so they compare directly with the lowercased input
        // prefix.
        List<String> botNames = new ArrayList<>(plugin.getAllPyManagers().keySet());

        if (args.length == 1) {
            String p = args[0].toLowerCase();
            List<String> subs = Arrays.asList("start", "stop", "restart", "status", "install", "reload", "logs");
            List<String> result = new ArrayList<>();
            for (String s : subs) if (s.startsWith(p)) result.add(s);
            return result;
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // Bot names are offered only for subcommands that take one, so reload gets none; for
            // logs only names are suggested, not line counts.
            if (List.of("start", "stop", "restart", "status", "install", "logs").contains(sub)) {
                String p = args[1].toLowerCase();
                List<String> result = new ArrayList<>();
                for (String n : botNames) if (n.startsWith(p)) result.add(n);
                return result;
            }
        }
        // Third and later arguments, such as the logs line count, get no suggestions.
        return Collections.emptyList();
    }
}
