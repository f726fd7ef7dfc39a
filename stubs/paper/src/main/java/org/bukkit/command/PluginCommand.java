package org.bukkit.command;

/** Stand-in for Bukkit's PluginCommand: the plugin.yml command a plug-in hands its executor. */
public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter    tabCompleter;

    public void setExecutor(CommandExecutor executor)       { this.executor = executor; }
    public void setTabCompleter(TabCompleter tabCompleter)   { this.tabCompleter = tabCompleter; }
    public CommandExecutor getExecutor()                     { return executor; }
    public TabCompleter getTabCompleter()                    { return tabCompleter; }
}
