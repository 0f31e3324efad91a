// Stand-in for the Bukkit server API, written from its callers in MelreVio and bStats.
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemorySection;

/** A configuration kept in a file. */
public abstract class FileConfiguration extends MemorySection {
}
