// Stand-in for the Bukkit server API, written from its callers in MelreVio and bStats.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    private String header;
    private boolean copyDefaults;

    YamlConfigurationOptions() {
    }

    /** Written as comment lines at the top of a saved file. */
    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public String header() {
        return header;
    }

    /** Whether a save also writes the defaults that are not set. */
    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }
}
