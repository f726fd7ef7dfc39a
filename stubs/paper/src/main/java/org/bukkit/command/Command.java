package org.bukkit.command;

/** Stand-in for Bukkit's Command: what an executor is handed for the command it runs. */
public class Command {
}
