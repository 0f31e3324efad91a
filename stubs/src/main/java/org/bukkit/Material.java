// Stand-in for the Bukkit server API, written from its callers in MelreVio and bStats.
package org.bukkit;

public enum Material {
    PLAYER_HEAD,
    /** What the stand-in server's fill command puts in an inventory. */
    STONE
}
