// Stand-in for the Bukkit server API, written from its callers in MelreVio and bStats.
package org.bukkit.configuration;

import java.util.Set;

/** Values by dotted path, e.g. "database.mysql.host". */
public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    ConfigurationSection getConfigurationSection(String path);

    boolean contains(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);
}
