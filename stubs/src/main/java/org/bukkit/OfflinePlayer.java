// Stand-in for the Bukkit server API, written from its callers in MelreVio and bStats.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();
}
