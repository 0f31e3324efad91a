// Stand-in for the Bukkit server API, written from its callers in MelreVio and bStats.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public interface World {

    String getName();

    void dropItemNaturally(Location location, ItemStack item);
}
