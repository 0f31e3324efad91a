// Stand-in for the Bukkit server API, written from its callers in MelreVio and bStats.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** What plugin.yml says: name, version, main class, commands and libraries. */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<String> libraries = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> yaml = new Yaml().load(stream);
        name = String.valueOf(yaml.get("name"));
        version = String.valueOf(yaml.get("version"));
        main = String.valueOf(yaml.get("main"));
        Object declared = yaml.get("commands");
        if (declared instanceof Map) {
            ((Map<String, Object>) declared).forEach((command, details) -> commands.put(command,
                    details instanceof Map ? (Map<String, Object>) details : Map.of()));
        }
        Object listed = yaml.get("libraries");
        if (listed instanceof List) {
            ((List<Object>) listed).forEach(library -> libraries.add(String.valueOf(library)));
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Each command with its keys, e.g. usage. */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** Maven coordinates, group:artifact:version. */
    public List<String> getLibraries() {
        return libraries;
    }
}
