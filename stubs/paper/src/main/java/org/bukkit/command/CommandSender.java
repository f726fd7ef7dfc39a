package org.bukkit.command;

/** Stand-in for Bukkit's CommandSender: only the members PyRunner calls. */
public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String permission);
}
