/*
 * Runs the plugin with MySQL storage, while the test's own connection edits and reads the same
 * table as another server would. Each test drops the tables, starts the plugin with a chosen
 * sync-interval, then checks that saves add deltas, that a newer period in the table replaces
 * older counts, and that a failed save keeps its counts.
 */
package com.melrevio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrevio.statistics.PeriodManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs MariaDB or MySQL at localhost:3306, user root, empty password, database test. */
class MysqlTest {

    /**
     * type MySQL passes StorageFactory's case-insensitive check; %d takes the sync-interval, and
     * stats-save-interval 1 lets saves happen while the tests wait.
     */
    private static final String CONFIG = "database:\n  type: MySQL\n  mysql:\n    host: localhost\n    port: 3306\n"
            + "    database: test\n    username: root\n    password: ''\n    sync-interval: %d\n"
            + "leaderboard:\n  stats-save-interval: 1\n";
    private static final String KILLS = "SELECT total_kills FROM player_statistics WHERE name = ?";

    @TempDir
    File folder;
    private Connection db;

    @BeforeEach
    void emptyTable() throws SQLException {
        db = DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "root", "");
        // Dropping player_statistics_away too keeps a leftover from the failed-save test from
        // blocking its RENAME.
        Host.update(db, "DROP TABLE IF EXISTS player_statistics, player_statistics_away");
    }

    @AfterEach
    void close() throws SQLException {
        db.close();
    }

    private Host start(int syncInterval) throws Exception {
        return new Host(folder).file("config.yml", String.format(CONFIG, syncInterval)).start();
    }

    @Test
    void savesAddDeltasSoAnotherServersKillsAreSummedAndASyncShowsTheTotals() throws Exception {
        try (Host host = start(1)) {
            host.run("kill alice bob", "kill alice bob");
            Host.eventually(() -> Host.query(db, KILLS, "alice"), "2");
            // Another server's 5 kills of alice.
            Host.update(db, "UPDATE player_statistics SET total_kills = total_kills + ? WHERE name = ?", 5, "alice");
            host.run("kill alice bob");
            // The local total is 3, yet 8 shows: the save added this server's one new kill to the
            // table's 7 instead of writing 3, and a sync read 8 back.
            Host.eventually(() -> host.papi("alice", "%melrevio_kills%"), "8");
        }
        assertEquals("8", Host.query(db, KILLS, "alice"));
    }

    @Test
    void aNewerWeekInTheTableReplacesAnOlderWeeksCounts() throws Exception {
        // The week string the test expects the plugin to store, computed in Asia/Shanghai.
        String week = new PeriodManager("Asia/Shanghai").getCurrentWeeklyPeriod();
        try (Host host = start(1)) {
            for (String name : new String[] {"alice", "carl"}) {
                Host.update(db, "INSERT INTO player_statistics (uuid, name, total_kills, weekly_period, weekly_kills, "
                        + "monthly_period, monthly_kills) VALUES (?, ?, ?, ?, ?, ?, ?)",
                        host.server.player(name).getUniqueId().toString(), name, 9, "2020-W01", 9, "2020-01", 9);
            }
            // The inserted totals are synced in, while their 2020 week counts read as 0.
            Host.eventually(() -> host.papi("alice", "%melrevio_kills% %melrevio_week_kills%"), "9 0");
            // Another server counted alice this week; this one counts carl.
            Host.update(db, "UPDATE player_statistics SET weekly_period = ?, weekly_kills = ? WHERE name = ?", week, 4, "alice");
            host.run("kill carl bob");
            Host.eventually(() -> host.papi("alice", "%melrevio_week_kills%"), "4");
            // carl's stored week was older, so his 9 weekly kills give way to this week's 1 while
            // the total grows from 9 to 10.
            Host.eventually(() -> Host.query(db, "SELECT CONCAT(weekly_period, ' ', weekly_kills, ' ', total_kills) "
                    + "FROM player_statistics WHERE name = ?", "carl"), week + " 1 10");
        }
    }

    @Test
    void aSaveThatFailsKeepsItsDeltasForTheNextSave() throws Exception {
        try (Host host = start(0)) {
            // With the table renamed away, each save fails until it is renamed back.
            Host.update(db, "RENAME TABLE player_statistics TO player_statistics_away");
            host.run("kill alice bob", "kill alice bob", "kill alice bob");
            Host.eventually(() -> String.valueOf(host.output().contains("[MySQL] Failed to save statistics batch")), "true");
            Host.update(db, "RENAME TABLE player_statistics_away TO player_statistics");
        }
        // The three kills kept after the failed save reach the table by the time the plugin has
        // stopped.
        assertEquals("3", Host.query(db, KILLS, "alice"));
    }
}
