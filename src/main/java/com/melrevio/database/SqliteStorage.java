/*
 * Persists player statistics to an SQLite file under the plugin's data folder through one
 * connection that stays open until close. init loads the driver, creates the table and switches
 * the journal to WAL. loadAll must then succeed before saveBatch will write, because each save
 * replaces whole rows with the records' current values instead of adding deltas. A failed load or
 * save is logged and then thrown as an unchecked exception. close sets the closing flag and closes
 * the kept connection, after which openConnection refuses to reopen.
 */
package com.melrevio.database;

import com.melrevio.statistics.PlayerStatistics;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * SQLite storage backend, stored in playerdata/data.db.
 *
 * Schema:
 *   player_statistics(
 *     uuid VARCHAR(36) PRIMARY KEY,
 *     name VARCHAR(64),
 *     total_kills BIGINT NOT NULL DEFAULT 0,
 *     total_heads BIGINT NOT NULL DEFAULT 0,
 *     weekly_period VARCHAR(16) NOT NULL DEFAULT '',
 *     weekly_kills BIGINT NOT NULL DEFAULT 0,
 *     weekly_heads BIGINT NOT NULL DEFAULT 0,
 *     monthly_period VARCHAR(16) NOT NULL DEFAULT '',
 *     monthly_kills BIGINT NOT NULL DEFAULT 0,
 *     monthly_heads BIGINT NOT NULL DEFAULT 0
 *   )
 */
public class SqliteStorage implements StatisticsStorage {

    private static final String CREATE_SQL =
            "CREATE TABLE IF NOT EXISTS player_statistics ("
                    + "uuid VARCHAR(36) PRIMARY KEY,"
                    + "name VARCHAR(64),"
                    + "total_kills BIGINT NOT NULL DEFAULT 0,"
                    + "total_heads BIGINT NOT NULL DEFAULT 0,"
                    + "weekly_period VARCHAR(16) NOT NULL DEFAULT '',"
                    + "weekly_kills BIGINT NOT NULL DEFAULT 0,"
                    + "weekly_heads BIGINT NOT NULL DEFAULT 0,"
                    + "monthly_period VARCHAR(16) NOT NULL DEFAULT '',"
                    + "monthly_kills BIGINT NOT NULL DEFAULT 0,"
                    + "monthly_heads BIGINT NOT NULL DEFAULT 0"
                    + ")";

    private static final String SELECT_ALL =
            "SELECT uuid, name, total_kills, total_heads, weekly_period, weekly_kills, "
                    + "weekly_heads, monthly_period, monthly_kills, monthly_heads "
                    + "FROM player_statistics";

    /**
     * INSERT OR REPLACE deletes any existing row with the same uuid and writes the new one, so
     * every column takes the bound value and nothing is merged with stored data.
     */
    private static final String UPSERT =
            "INSERT OR REPLACE INTO player_statistics (uuid, name, total_kills, total_heads, "
                    + "weekly_period, weekly_kills, weekly_heads, monthly_period, "
                    + "monthly_kills, monthly_heads) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private final JavaPlugin plugin;
    private final String url;
    /**
     * The only connection, opened lazily, reused by every call and replaced only if found closed,
     * always under connLock.
     */
    private volatile Connection keepAlive;
    private final Object connLock = new Object();
    /**
     * Set by close and never cleared; afterwards openConnection throws and init or load failures
     * are logged at FINE.
     */
    private volatile boolean closing = false;
    /**
     * Set once loadAll has read every row. Until then saveBatch refuses, since its full-row
     * replaces would overwrite stored totals that were never read.
     */
    private volatile boolean loaded = false;

    public SqliteStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        File dir = new File(plugin.getDataFolder(), "playerdata");
        // A failed mkdirs is only logged, and construction continues.
        if (!dir.exists() && !dir.mkdirs()) {
            plugin.getLogger().warning("Failed to create playerdata directory.");
        }
        File dbFile = new File(dir, "data.db");
        // Backslashes become forward slashes, so C:\srv\X\playerdata\data.db yields
        // jdbc:sqlite:C:/srv/X/playerdata/data.db.
        this.url = "jdbc:sqlite:" + dbFile.getAbsolutePath().replace('\\', '/');
    }

    @Override
    public void init() {
        try {
            // Initializing the class through the plugin's class loader runs the driver's static
            // setup so DriverManager can find it.
            Class.forName("org.sqlite.JDBC", true, plugin.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            plugin.getLogger().severe("SQLite JDBC driver not found. Plugin 'libraries'"
                    + " require a 1.17+ server and network access on first boot to download"
                    + " from Maven Central.");
            return;
        }
        try {
            // This connection is kept as keepAlive and reused by later loads and saves.
            Connection conn = openConnection();
            try (Statement stmt = conn.createStatement()) {
                stmt.executeUpdate(CREATE_SQL);
                // WAL journaling with NORMAL synchronous mode.
                stmt.executeUpdate("PRAGMA journal_mode=WAL");
                stmt.executeUpdate("PRAGMA synchronous=NORMAL");
            }
        } catch (SQLException e) {
            // An error while closing is expected, so it is logged quietly.
            Level level = closing ? Level.FINE : Level.SEVERE;
            plugin.getLogger().log(level, "Failed to initialize SQLite statistics database", e);
        }
    }

    private Connection openConnection() throws SQLException {
        synchronized (connLock) {
            if (closing) {
                throw new SQLException("Storage is closing");
            }
            if (keepAlive == null || keepAlive.isClosed()) {
                keepAlive = DriverManager.getConnection(url);
            }
            return keepAlive;
        }
    }

    @Override
    public List<PlayerStatistics> loadAll() {
        List<PlayerStatistics> list = new ArrayList<>();
        try {
            Connection conn = openConnection();
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(SELECT_ALL)) {
                while (rs.next()) {
                    try {
                        // A bad uuid row is skipped. An SQLException fails the whole load.
                        list.add(PlayerStatistics.fromResultSet(rs));
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Skipped invalid uuid row in database: "
                                + e.getMessage());
                    }
                }
            }
            // Set only after every row was read without an SQLException; rows skipped for a bad
            // uuid do not prevent it.
            loaded = true;
        } catch (SQLException e) {
            Level level = closing ? Level.FINE : Level.SEVERE;
            plugin.getLogger().log(level, "Failed to load statistics from SQLite database", e);
            // Thrown unchecked so the caller knows the list is not complete.
            throw new RuntimeException("Failed to load statistics from SQLite database", e);
        }
        return list;
    }

    @Override
    public void saveBatch(Collection<PlayerStatistics> stats) {
        if (stats == null || stats.isEmpty()) {
            return;
        }
        // Checked before any connection is opened, so a refused save leaves the database
        // untouched.
        if (!loaded) {
            throw new IllegalStateException("Statistics were not loaded from SQLite database; its rows are left as they are");
        }
        Connection conn = null;
        try {
            conn = openConnection();
            // With autocommit off, the batch is one transaction: all rows are replaced or none
            // are.
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(UPSERT)) {
                for (PlayerStatistics s : stats) {
                    s.writeTo(ps);
                    ps.addBatch();
                }
                ps.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                // If rollback itself throws, that exception replaces the original one and reaches
                // the outer handler.
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save statistics batch to SQLite database", e);
            // The kept connection stays open after a failed save, and later calls reuse it.
            throw new RuntimeException("Failed to save statistics batch to SQLite database", e);
        } finally {
            if (conn != null) {
                try {
                    // Later loads share this connection, so autocommit is restored even after a
                    // failure.
                    conn.setAutoCommit(true);
                } catch (SQLException ignored) {
                }
            }
        }
    }

    @Override
    public void close() {
        // Set before taking the lock, so any later openConnection throws instead of reopening.
        closing = true;
        synchronized (connLock) {
            if (keepAlive != null) {
                try {
                    keepAlive.close();
                } catch (SQLException ignored) {
                }
                keepAlive = null;
            }
        }
    }
}
