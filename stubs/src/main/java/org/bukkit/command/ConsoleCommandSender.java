// Stand-in for the Bukkit server API, written from its callers in MelreVio and bStats.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
