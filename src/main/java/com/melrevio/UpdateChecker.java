/*
 * Asks the public SpigotMC update endpoint for a resource's latest version on an async task and
 * compares the first token of the reply with the plugin's own version. The callback runs on that
 * async thread, so latestVersion and updateAvailable are volatile for reads from the main thread,
 * such as a join handler. Until checkForUpdates gets a reply, the getters return null and false.
 */
package com.melrevio;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

public class UpdateChecker {

    private final JavaPlugin plugin;
    private final int resourceId;
    private volatile String latestVersion = null;
    private volatile boolean updateAvailable = false;

    public UpdateChecker(JavaPlugin plugin, int resourceId) {
        this.plugin = plugin;
        this.resourceId = resourceId;
    }

    public void checkForUpdates() {
        getVersion(version -> {
            // An empty or failed lookup leaves both fields at their previous values.
            if (version == null || version.isEmpty()) {
                return;
            }
            latestVersion = version;
            String current = plugin.getDescription().getVersion();
            // Any difference, ignoring case, counts as an update, so a local version newer than
            // the published one is also reported.
            updateAvailable = !current.equalsIgnoreCase(version.trim());
            if (updateAvailable) {
                String msg = ChatColor.translateAlternateColorCodes('&',
                        "&b[MelreVio] &aUpdate available: &e" + getResourceUrl());
                Bukkit.getConsoleSender().sendMessage(msg);
            }
        });
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getResourceUrl() {
        return "https://www.spigotmc.org/resources/" + resourceId;
    }

    private void getVersion(Consumer<String> consumer) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String apiUrl = "https://api.spigotmc.org/legacy/update.php?resource=" + resourceId;
            try (InputStream is = new URL(apiUrl).openStream();
                 Scanner scanner = new Scanner(is)) {
                if (scanner.hasNext()) {
                    // Only the first whitespace-separated token of the response is passed on.
                    consumer.accept(scanner.next().trim());
                } else {
                    consumer.accept(null);
                }
            } catch (IOException e) {
                plugin.getLogger().info("Unable to check for updates: " + e.getMessage());
                consumer.accept(null);
            }
        });
    }
}
