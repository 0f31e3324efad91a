// Stand-in for the Bukkit server API, written from its callers in MelreVio and bStats.
package org.bukkit.command;

public interface CommandExecutor {

    /** Returning false shows the command's usage to the sender. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
