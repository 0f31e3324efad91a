// Stand-in for the Bukkit server API, written from its callers in MelreVio and bStats.
package org.bukkit.event;

public interface Listener {
}
