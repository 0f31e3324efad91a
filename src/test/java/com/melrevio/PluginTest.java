/*
 * Runs the plugin on StandinServer with SQLite storage and checks it through console lines,
 * PlaceholderAPI and data.db: default files on enable, heads given or dropped on kills, language
 * files and their fallback, the reload permission and usage, timed and on-stop saves, and a load
 * that fails on a locked database.
 */
package com.melrevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.bukkit.event.entity.PlayerDeathEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginTest {

    private static final String ALICE_KILLS = "SELECT total_kills FROM player_statistics WHERE name = ?";

    @TempDir
    File folder;

    @Test
    void enablingWritesTheDefaultsAndRegistersAndStopSaves() throws Exception {
        Host host = new Host(folder).start();
        for (String name : List.of("config.yml", "vip-rates.yml", "playerdata/data.db", "lang/en.yml", "lang/zh_cn.yml",
                "lang/zh_tw.yml", "lang/ja.yml", "lang/ko.yml", "lang/de.yml", "lang/fr.yml", "lang/ru.yml")) {
            assertTrue(new File(host.data, name).isFile(), name);
        }
        // No config.yml is written, so the reply comes in the Chinese text of the default
        // settings.
        assertTrue(host.run("melrevio reload").contains("§a配置已成功重新加载！"));
        assertEquals("0", host.papi("alice", "%melrevio_kills%"));
        host.run("kill alice bob");
        // Closing stops the server; the 1 read below shows the kill was saved by then.
        host.close();
        try (Connection db = host.sqlite()) {
            assertEquals("1", Host.query(db, ALICE_KILLS, "alice"));
        }
    }

    @Test
    void aKillerGetsTheHeadOrItDropsWhereTheVictimDiedAndBothAreCounted() throws Exception {
        // default 100 makes every kill give a head.
        try (Host host = new Host(folder).file("vip-rates.yml", "default: 100\n").start()) {
            assertTrue(host.run("kill alice bob").contains("[alice] title: §c§l斩首 | subtitle: §e§l玩家的头颅已放入背包"));
            assertTrue(host.run("inv alice").contains("alice slot 0: PLAYER_HEAD owner=bob name=§d✦ §6bob 的头颅 lore=[§a✧ §7击杀玩家获得]\n"));
            assertEquals("1 1", host.papi("alice", "%melrevio_kills% %melrevio_heads%"));

            // fill packs carol's inventory with STONE, so the head cannot go in and is dropped
            // where dave died.
            host.run("fill carol");
            String drop = host.run("kill carol dave");
            assertTrue(drop.contains("dropped at world 30.0,64.0,0.0: PLAYER_HEAD owner=dave") && drop.contains("[carol] title:"), drop);
            assertEquals("1 1", host.papi("carol", "%melrevio_kills% %melrevio_heads%"));

            // With default 0 no head drops and no title is sent, yet the kill still counts.
            host.file("vip-rates.yml", "default: 0\n").run("melrevio reload");
            assertFalse(host.run("kill erin bob").contains("title"));
            assertEquals("1 0", host.papi("erin", "%melrevio_kills% %melrevio_heads%"));

            int before = host.output().length();
            // A death without a killer must log no error and count nothing for bob.
            host.server.callEvent(new PlayerDeathEvent(host.server.player("bob")));
            String noKiller = host.output().substring(before);
            assertFalse(noKiller.contains("SEVERE") || noKiller.contains("title"), noKiller);
            assertEquals("0 0", host.papi("bob", "%melrevio_kills% %melrevio_heads%"));
        }
    }

    @Test
    void languagePicksItsFileAndAMissingFileFallsBackToTheBuiltInTexts() throws Exception {
        try (Host host = new Host(folder).file("config.yml", "language: en\n").start()) {
            assertTrue(host.run("melrevio reload").contains("§aConfiguration reloaded successfully!"));
            // lang/xx.yml does not exist, so a warning is logged and the built-in Chinese texts
            // answer the reload.
            String reload = host.file("config.yml", "language: xx\n").run("melrevio reload");
            assertTrue(reload.contains("[WARNING] [MelreVio] Language file not found: lang/xx.yml")
                    && reload.contains("§a配置已成功重新加载！"), reload);
        }
    }

    @Test
    void reloadNeedsThePermissionAppliesChangedSettingsAndOtherArgumentsShowTheUsage() throws Exception {
        try (Host host = new Host(folder).file("config.yml", "language: en\n").start()) {
            host.run("kill alice bob", "kill bob alice");
            assertTrue(host.run("as carol melrevio reload")
                    .contains("[carol] §cYou don't have permission to reload the configuration!"));
            // top-size 1 is written before carol gets the permission, and her reload applies it.
            host.file("config.yml", "language: en\nleaderboard:\n  top-size: 1\n").run("perm carol melrevio.reload");
            assertTrue(host.run("as carol melrevio reload").contains("[carol] §aConfiguration reloaded successfully!"));
            // alice and bob each have 1 kill; alice comes first by name, and top-size 1 leaves
            // position 2 empty.
            assertEquals("alice No data", host.papi("carol", "%melrevio_top_kills_name_1% %melrevio_top_kills_name_2%"));
            // An argument other than reload makes the command print its usage.
            assertTrue(host.run("as carol melrevio foo").contains("[carol] /melrevio reload\n"));
        }
    }

    @Test
    void sqliteSavesOnTheTimerAndCountsSurviveARestart() throws Exception {
        try (Host host = new Host(folder).file("config.yml", "leaderboard:\n  stats-save-interval: 1\n").start();
             Connection db = host.sqlite()) {
            host.run("kill alice bob", "kill alice bob");
            // stats-save-interval 1 writes the kills while the server still runs.
            Host.eventually(() -> Host.query(db, ALICE_KILLS, "alice"), "2");
        }
        try (Host host = new Host(folder).start()) {
            assertEquals("2", host.papi("alice", "%melrevio_kills%"));
        }
    }

    @Test
    void aLoadThatFailsOnALockedDatabaseLeavesTheStoredTotalsAlone() throws Exception {
        // A first start and stop creates data.db and its table.
        new Host(folder).start().close();
        Host host = new Host(folder);
        try (Connection lock = host.sqlite(); Statement statement = lock.createStatement()) {
            Host.update(lock, "INSERT INTO player_statistics (uuid, name, total_kills) VALUES (?, ?, 100)",
                    host.server.player("alice").getUniqueId().toString(), "alice");
            // Exclusive locking mode plus an uncommitted write keeps the database locked while the
            // plugin starts.
            statement.execute("PRAGMA locking_mode = EXCLUSIVE");
            lock.setAutoCommit(false);
            statement.executeUpdate("UPDATE player_statistics SET name = name");
            // server.start is called directly because Host.start waits for the load message, which
            // a failed load never prints.
            host.server.start();
            Host.eventually(() -> String.valueOf(host.output().contains("Failed to load statistics")), "true");
        }
        // Closing the lock connection releases it; the kill and stop come after the failed load.
        host.run("kill alice bob");
        host.server.stop();
        assertFalse(host.output().contains("player statistics records"));
        try (Connection db = host.sqlite()) {
            // The stored 100 stays rather than being replaced by this server's count.
            assertEquals("100", Host.query(db, ALICE_KILLS, "alice"));
        }
    }
}
