// Stand-in for the Bukkit server API, written from its callers in MelreVio and bStats.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/** An online player; an op has every permission. */
public interface Player extends OfflinePlayer, CommandSender {

    /** The player who killed this one, or null. */
    Player getKiller();

    PlayerInventory getInventory();

    Location getLocation();

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    boolean isOp();
}
