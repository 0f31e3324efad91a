/*
 * Persists player statistics to one MySQL table through a single shared JDBC connection, which
 * getConnection opens lazily under connLock and reopens when it finds it closed. init loads the
 * driver and creates the table, and loadAll reads every row into PlayerStatistics objects.
 * saveBatch sends each record's pending deltas in one transaction, and its upsert adds them to the
 * stored counts. A failed save hands the drained deltas back to their records and drops the
 * connection so the next call reconnects. After close sets the closing flag, every connection
 * request fails.
 */
package com.melrevio.database;

import com.melrevio.statistics.PlayerStatistics;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * MySQL storage backend.
 *
 * One row per player, identified by uuid. Period columns are VARCHAR
 * period keys; a newer weekly/monthly period replaces the stored values.
 * On save we INSERT ... ON DUPLICATE KEY UPDATE with `total = total +
 * VALUES(total)`, so the written values are deltas.
 */
public class MysqlStorage implements StatisticsStorage {

    /**
     * uuid is the primary key, and a repeated uuid is the duplicate key that makes UPSERT take its
     * ON DUPLICATE KEY UPDATE branch.
     */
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
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

    private static final String SELECT_ALL =
            "SELECT uuid, name, total_kills, total_heads, weekly_period, weekly_kills, "
                    + "weekly_heads, monthly_period, monthly_kills, monthly_heads "
                    + "FROM player_statistics";

    /**
     * A new uuid is inserted with the bound values. An existing row keeps its name unless the
     * incoming name is non-null and non-empty, and its totals are incremented. Period counts
     * compare period keys as strings: with stored key P and 5 weekly kills, an incoming P with 2
     * kills gives 7, a greater key with 2 kills gives 2 and becomes the stored key, and a smaller
     * key leaves 5 and P. MySQL applies assignments left to right, so each period column is
     * assigned after its counts, which must still compare against the old key.
     */
    private static final String UPSERT =
            "INSERT INTO player_statistics (uuid, name, total_kills, total_heads, "
                    + "weekly_period, weekly_kills, weekly_heads, monthly_period, "
                    + "monthly_kills, monthly_heads) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE "
                    + "name = CASE WHEN VALUES(name) IS NOT NULL AND VALUES(name) != '' "
                    + "THEN VALUES(name) ELSE name END, "
                    + "total_kills = total_kills + VALUES(total_kills), "
                    + "total_heads = total_heads + VALUES(total_heads), "
                    + "weekly_kills = CASE WHEN VALUES(weekly_period) > weekly_period THEN VALUES(weekly_kills) "
                    + "WHEN VALUES(weekly_period) = weekly_period THEN weekly_kills + VALUES(weekly_kills) ELSE weekly_kills END, "
                    + "weekly_heads = CASE WHEN VALUES(weekly_period) > weekly_period THEN VALUES(weekly_heads) "
                    + "WHEN VALUES(weekly_period) = weekly_period THEN weekly_heads + VALUES(weekly_heads) ELSE weekly_heads END, "
                    + "weekly_period = CASE WHEN VALUES(weekly_period) >= weekly_period THEN VALUES(weekly_period) ELSE weekly_period END, "
                    + "monthly_kills = CASE WHEN VALUES(monthly_period) > monthly_period THEN VALUES(monthly_kills) "
                    + "WHEN VALUES(monthly_period) = monthly_period THEN monthly_kills + VALUES(monthly_kills) ELSE monthly_kills END, "
                    + "monthly_heads = CASE WHEN VALUES(monthly_period) > monthly_period THEN VALUES(monthly_heads) "
                    + "WHEN VALUES(monthly_period) = monthly_period THEN monthly_heads + VALUES(monthly_heads) ELSE monthly_heads END, "
                    + "monthly_period = CASE WHEN VALUES(monthly_period) >= monthly_period THEN VALUES(monthly_period) ELSE monthly_period END";

    private final JavaPlugin plugin;
    private final String url;
    private final String user;
    private final String password;
    /**
     * Replaced or cleared only while holding connLock; callers use the returned connection outside
     * the lock.
     */
    private volatile Connection connection;
    /**
     * Limits the "connection established" log to the first successful connect, not every
     * reconnect.
     */
    private volatile boolean connectionLogged = false;
    private final Object connLock = new Object();
    /**
     * Set by close and never cleared; once set, getConnection throws and load or init failures are
     * logged at FINE instead of SEVERE.
     */
    private volatile boolean closing = false;

    public MysqlStorage(JavaPlugin plugin, String host, int port, String database,
                        String user, String password, boolean useSSL) {
        this.plugin = plugin;
        this.user = user;
        this.password = password;
        StringBuilder urlBuilder = new StringBuilder("jdbc:mysql://");
        urlBuilder.append(host).append(':').append(port).append('/').append(database);
        urlBuilder.append("?useUnicode=true&characterEncoding=UTF-8");
        urlBuilder.append("&useSSL=").append(useSSL);
        urlBuilder.append("&allowPublicKeyRetrieval=true");
        urlBuilder.append("&autoReconnect=true&failOverReadOnly=false&maxReconnects=3");
        urlBuilder.append("&tcpKeepAlive=true&socketTimeout=60000&connectTimeout=10000");
        this.url = urlBuilder.toString();
    }

    private Connection getConnection() throws SQLException {
        synchronized (connLock) {
            if (closing) {
                throw new SQLException("Storage is closing");
            }
            // A connection closed by the server or by the failure path in saveBatch is replaced
            // here by a fresh one.
            if (connection == null || connection.isClosed()) {
                Properties props = new Properties();
                props.setProperty("user", user);
                props.setProperty("password", password == null ? "" : password);
                connection = DriverManager.getConnection(url, props);
                if (!connectionLogged) {
                    plugin.getLogger().info("[MySQL] Connection established to "
                            + url.split("\\?")[0]);
                    connectionLogged = true;
                }
            }
            return connection;
        }
    }

    @Override
    public void init() {
        try {
            // Initializing the class through the plugin's class loader runs the driver's static
            // setup so DriverManager can find it; without the driver, init returns before touching
            // the database.
            Class.forName("com.mysql.cj.jdbc.Driver", true, plugin.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            plugin.getLogger().severe("MySQL JDBC driver not found. Plugin 'libraries'"
                    + " require a 1.17+ server and network access on first boot to download"
                    + " from Maven Central.");
            return;
        }
        try {
            Connection conn = getConnection();
            try (Statement stmt = conn.createStatement()) {
                stmt.executeUpdate(CREATE_SQL);
            }
            plugin.getLogger().info("[MySQL] Table player_statistics ready.");
        } catch (SQLException e) {
            // An error while closing is expected, because close may have shut the connection
            // during this call.
            Level level = closing ? Level.FINE : Level.SEVERE;
            plugin.getLogger().log(level, "[MySQL] Failed to initialize MySQL statistics database", e);
        }
    }

    @Override
    public List<PlayerStatistics> loadAll() {
        List<PlayerStatistics> list = new ArrayList<>();
        try {
            Connection conn = getConnection();
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(SELECT_ALL)) {
                while (rs.next()) {
                    try {
                        // A row whose uuid fails to parse is skipped, and the remaining rows still
                        // load.
                        list.add(PlayerStatistics.fromResultSet(rs));
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("[MySQL] Skipped invalid uuid row: "
                                + e.getMessage());
                    }
                }
            }
        } catch (SQLException e) {
            // An SQL failure is only logged, and the rows read so far are returned, possibly none.
            Level level = closing ? Level.FINE : Level.SEVERE;
            plugin.getLogger().log(level, "[MySQL] Failed to load statistics", e);
        }
        return list;
    }

    @Override
    public void saveBatch(Collection<PlayerStatistics> stats) {
        if (stats == null || stats.isEmpty()) {
            return;
        }
        Connection conn = null;
        // Remembers what each record gave up, so that every record drained before a failure can
        // get its deltas back.
        Map<PlayerStatistics, long[]> drainedMap = new HashMap<>();
        try {
            conn = getConnection();
            // With autocommit off, the whole batch is one transaction: every record's deltas are
            // committed or none are.
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(UPSERT)) {
                for (PlayerStatistics s : stats) {
                    // The drained values are stored before addBatch, so a failure on a later
                    // record still restores this one.
                    long[] drained = s.writeDeltaTo(ps);
                    drainedMap.put(s, drained);
                    ps.addBatch();
                }
                ps.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                // Restore deltas so they retry on next flush, since nothing committed.
                for (Map.Entry<PlayerStatistics, long[]> entry : drainedMap.entrySet()) {
                    entry.getKey().restoreDeltas(entry.getValue());
                }
                // Deltas are restored before rollback, so a failing rollback cannot lose them.
                try {
                    conn.rollback();
                } catch (SQLException rollbackEx) {
                    plugin.getLogger().log(Level.SEVERE,
                            "[MySQL] rollback also failed after batch error, deltas already restored", rollbackEx);
                }
                throw e;
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[MySQL] Failed to save statistics batch", e);
            // Closing and clearing the shared connection makes the next getConnection open a fresh
            // one instead of reusing one left mid-transaction.
            synchronized (connLock) {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException ignored) {
                    }
                    connection = null;
                }
            }
            throw new RuntimeException("[MySQL] Failed to save statistics batch", e);
        } finally {
            if (conn != null) {
                try {
                    // If the connection was closed above, this call throws and is ignored.
                    conn.setAutoCommit(true);
                } catch (SQLException ignored) {
                }
            }
        }
    }

    @Override
    public void close() {
        // Set before taking the lock, so a getConnection that acquires the lock afterwards throws
        // instead of reopening.
        closing = true;
        synchronized (connLock) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ignored) {
                }
                connection = null;
            }
        }
    }
}
