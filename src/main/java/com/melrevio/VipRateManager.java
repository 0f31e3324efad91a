package com.melrevio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages VIP permission-based drop-chance overrides.
 * <p>
 * Loads {@code vip-rates.yml}, maps Bukkit permission nodes to drop-chance
 * values, and returns the best (highest) applicable rate for a given player.
 * <p>
 * All percent values in the YAML are stored as human-readable numbers
 * (e.g. {@code 5.0} means 5 %) and are converted to decimals at load time.
 */
public class VipRateManager {

    private final JavaPlugin plugin;
    private final File configFile;

    private boolean enabled;
    private double defaultChance;
    private final Map<String, Double> permissionChances = new HashMap<>();

    public VipRateManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "vip-rates.yml");
    }

    /**
     * Load (or reload) the vip-rates.yml file.
     * Creates a default file from the jar resource if it does not exist.
     */
    public void load() {
        // The default file is copied from the jar only when absent. If copying fails, the load
        // below reads an empty configuration, so the code defaults (enabled, 5%) apply.
        if (!configFile.exists()) {
            plugin.getDataFolder().mkdirs();
            try (InputStream in = plugin.getResource("vip-rates.yml")) {
                if (in != null) {
                    Files.copy(in, configFile.toPath());
                    plugin.getLogger().info("[VIP] Created default vip-rates.yml.");
                } else {
                    plugin.getLogger().severe("[VIP] Default vip-rates.yml not found in jar!");
                }
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "[VIP] Failed to create vip-rates.yml", e);
            }
        }

        FileConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
        enabled = cfg.getBoolean("enabled", true);

        // ---- default chance (human-readable percent → decimal) ----
        double rawDefault = cfg.getDouble("default", 5.0);
        defaultChance = clampAndWarn("default", rawDefault);

        // ---- permission-based VIP groups ----
        permissionChances.clear();
        ConfigurationSection groupsSection = cfg.getConfigurationSection("groups");
        if (groupsSection != null) {
            for (String groupKey : groupsSection.getKeys(false)) {
                ConfigurationSection group = groupsSection.getConfigurationSection(groupKey);
                if (group == null) continue;

                String permission = group.getString("permission", "");
                double rawChance = group.getDouble("chance", 0.0);

                // A group with an empty permission is skipped; a group with no chance gets 0%.
                if (permission == null || permission.trim().isEmpty()) {
                    plugin.getLogger().warning("[VIP] Group '" + groupKey + "' has empty permission, skipped.");
                    continue;
                }

                double chance = clampAndWarn("groups." + groupKey + ".chance", rawChance);
                // Groups sharing a permission node keep only the chance put last.
                permissionChances.put(permission, chance);
            }
        }

        plugin.getLogger().info("[VIP] Loaded " + permissionChances.size()
                + " VIP group(s), enabled=" + enabled
                + ", default=" + String.format("%.2f", defaultChance * 100) + "%.");
    }

    /** Reload the configuration from disk. */
    public void reload() {
        load();
    }

    /** Whether the VIP system is enabled. */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Get the drop chance for a player.
     * <p>
     * Iterates all registered permission nodes and returns the <strong>highest</strong>
     * chance among those the player actually has. Falls back to {@code default}
     * when the player has no VIP permission.
     *
     * @param killer The player who killed the entity.
     * @param baseChance The base drop chance from the main config (decimal).
     * @return The effective drop chance for this player as a decimal (0.0 – 1.0).
     */
    public double getDropChance(Player killer, double baseChance) {
        // When disabled, the config.yml drop-chance passes through. When enabled, baseChance is
        // never used: players without a matching group get defaultChance instead.
        if (!enabled) return baseChance;

        // Starts below any clamped chance (minimum 0), so a matching group with 0% still overrides
        // the default.
        double highest = -1.0;
        for (Map.Entry<String, Double> entry : permissionChances.entrySet()) {
            String permission = entry.getKey();
            Double chance = entry.getValue();
            if (killer.hasPermission(permission) && chance > highest) {
                highest = chance;
            }
        }

        // No VIP permission matched → use default
        if (highest < 0) {
            return defaultChance;
        }

        return highest;
    }

    /**
     * Convert a human-readable percentage to a decimal, clamping to [0, 100]
     * and logging a warning if the value was out of range.
     */
    private double clampAndWarn(String configKey, double rawPercent) {
        // Examples: 12.5 gives 0.125, -3 gives 0.0, 150 gives 1.0.
        double clamped = rawPercent;
        if (clamped < 0.0) {
            plugin.getLogger().warning("[VIP] Config '" + configKey + "' = " + rawPercent
                    + "% is below 0.0%, clamped to 0.0%.");
            clamped = 0.0;
        } else if (clamped > 100.0) {
            plugin.getLogger().warning("[VIP] Config '" + configKey + "' = " + rawPercent
                    + "% exceeds 100.0%, clamped to 100.0%.");
            clamped = 100.0;
        }
        return clamped / 100.0;
    }
}
