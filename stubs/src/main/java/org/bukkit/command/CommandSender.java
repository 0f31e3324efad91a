// Stand-in for the Bukkit server API, written from its callers in MelreVio and bStats.
package org.bukkit.command;

public interface CommandSender {

    boolean hasPermission(String name);

    void sendMessage(String message);
}
