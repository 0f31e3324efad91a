/*
 * Checks where drop chances come from: with vip-rates off, config.yml's drop-chance applies; with
 * groups, the highest matching chance wins, held to 0 to 100 percent.
 */
package com.melrevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VipRateTest {

    @TempDir
    File folder;

    @Test
    void withVipRatesOffTheConfigDropChanceApplies() throws Exception {
        // enabled false leaves default 0 unused, so drop-chance 1.0 gives alice the head.
        try (Host host = new Host(folder).file("vip-rates.yml", "enabled: false\ndefault: 0\n")
                .file("config.yml", "drop-chance: 1.0\n").start()) {
            assertTrue(host.run("kill alice bob").contains("[alice] title:"));
        }
    }

    @Test
    void theHighestMatchingGroupWinsOthersGetTheDefaultAndPercentsAreHeldTo0To100() throws Exception {
        String rates = "default: -3\ngroups:\n"
                + "  a:\n    permission: p.a\n    chance: 10\n"
                + "  b:\n    permission: p.b\n    chance: 20\n"
                + "  c:\n    permission: p.c\n    chance: 30\n"
                + "  d:\n    permission: p.d\n    chance: 150\n";
        try (Host host = new Host(folder).file("vip-rates.yml", rates).start()) {
            // A second manager on the running plugin reads the written file; permissions granted
            // after load still count.
            VipRateManager manager = new VipRateManager((JavaPlugin) host.server.getPlugin("MelreVio"));
            manager.load();
            host.run("perm alice p.a", "perm alice p.b", "perm alice p.c", "perm carol p.d");
            // alice matches a, b and c and gets 30% as 0.30; bob matches none and gets default -3,
            // held to 0.0; carol's 150 is held to 1.0.
            assertEquals(0.30, manager.getDropChance(host.server.player("alice"), 0.5), 1e-9);
            assertEquals(0.0, manager.getDropChance(host.server.player("bob"), 0.5), 1e-9);
            assertEquals(1.0, manager.getDropChance(host.server.player("carol"), 0.5), 1e-9);
        }
    }
}
