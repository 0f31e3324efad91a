// Stand-in for the Bukkit server API, written from its callers in MelreVio and bStats.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A configuration read from and written to YAML (UTF-8) by SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    /**
     * Defaults are kept flat under their full path string, and nothing here nests them into
     * sections as Bukkit does.
     */
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /** A missing or unreadable file gives an empty configuration; an unreadable one is also logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                Object loaded = new Yaml().load(reader);
                if (loaded instanceof Map) {
                    config.map.putAll(withStringKeys((Map<?, ?>) loaded));
                }
            } catch (IOException | YAMLException e) {
                Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load " + file, e);
            }
        }
        return config;
    }

    private static Map<String, Object> withStringKeys(Map<?, ?> raw) {
        Map<String, Object> section = new LinkedHashMap<>();
        raw.forEach((key, value) -> section.put(String.valueOf(key),
                value instanceof Map ? withStringKeys((Map<?, ?>) value) : value));
        return section;
    }

    /** Unlike contains, a default alone does not count. */
    public boolean isSet(String path) {
        return super.get(path) != null;
    }

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    @Override
    protected Object get(String path) {
        Object value = super.get(path);
        return value != null ? value : defaults.get(path);
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public void save(File file) throws IOException {
        Map<String, Object> values = new LinkedHashMap<>();
        if (options.copyDefaults()) {
            // A dotted default path such as "a.b" is written as one top-level key "a.b", where
            // Bukkit writes a nested section.
            values.putAll(defaults);
        }
        values.putAll(map);
        StringBuilder text = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n")) {
                text.append("# ").append(line).append('\n');
            }
        }
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        text.append(new Yaml(dumperOptions).dump(values));
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}
