// Stand-in for the Bukkit server API, written from its callers in MelreVio and bStats.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    /** Each method of the listener marked @EventHandler gets the events of its parameter's type. */
    void registerEvents(Listener listener, Plugin plugin);

    /** The loaded plugin of that name, or null. */
    Plugin getPlugin(String name);
}
