package com.melrevio.database;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Picks the statistics backend from config.yml: MySQL when database.type is mysql (any case),
 * built from the database.mysql settings; SQLite otherwise.
 */
public final class StorageFactory {

    private StorageFactory() {
    }

    public static StatisticsStorage create(JavaPlugin plugin, FileConfiguration config) {
        if ("mysql".equalsIgnoreCase(config.getString("database.type", "sqlite"))) {
            return new MysqlStorage(plugin,
                    config.getString("database.mysql.host", "localhost"),
                    config.getInt("database.mysql.port", 3306),
                    config.getString("database.mysql.database", "melrevio"),
                    config.getString("database.mysql.username", "root"),
                    config.getString("database.mysql.password", ""),
                    config.getBoolean("database.mysql.use-ssl", false));
        }
        return new SqliteStorage(plugin);
    }
}
