/*
 * Builds ranked snapshots of player statistics for each leaderboard type and answers name, value
 * and rank lookups from them. start() builds one snapshot on the calling thread, then schedules
 * refresh on the Bukkit scheduler's asynchronous timer. stop() cancels that timer, and
 * updateConfig swaps in new settings and restarts it. refresh assembles new maps in local
 * variables and only then assigns them to the two volatile fields, so readers never see a
 * half-built map. When no entry exists, the lookups return the configured empty name or value.
 */
package com.melrevio.leaderboard;

import com.melrevio.statistics.PlayerStatistics;
import com.melrevio.statistics.StatisticsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

public class LeaderboardManager {

    private final JavaPlugin plugin;
    private final StatisticsManager statisticsManager;
    private int topSize;
    private String emptyName;
    private String emptyValue;
    private int refreshIntervalSeconds;

    /**
     * refresh replaces these maps whole rather than changing them in place; they start empty, so
     * lookups made before the first refresh return the empty placeholders.
     */
    private volatile Map<LeaderboardType, List<LeaderboardEntry>> topLists = Collections.emptyMap();
    private volatile Map<LeaderboardType, Map<UUID, Integer>> rankMaps = Collections.emptyMap();
    /**
     * A value of -1 means no timer is scheduled, so calling stop twice does nothing the second
     * time.
     */
    private int taskId = -1;

    public LeaderboardManager(JavaPlugin plugin, StatisticsManager statisticsManager,
                               int topSize, String emptyName, String emptyValue,
                               int refreshIntervalSeconds) {
        this.plugin = plugin;
        this.statisticsManager = statisticsManager;
        this.topSize = topSize;
        this.emptyName = emptyName;
        this.emptyValue = emptyValue;
        this.refreshIntervalSeconds = refreshIntervalSeconds;
    }

    public void start() {
        refresh();
        // Converts seconds to server ticks at 20 per second, with a floor of one second: 30 gives
        // 600 ticks, while 0 or -5 gives 20. The same value is used for both the first delay and
        // the period.
        long ticks = Math.max(1, refreshIntervalSeconds) * 20L;
        taskId = plugin.getServer().getScheduler()
                .runTaskTimerAsynchronously(plugin, this::refresh, ticks, ticks)
                .getTaskId();
    }

    public void stop() {
        if (taskId != -1) {
            plugin.getServer().getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    public void updateConfig(int topSize, String emptyName, String emptyValue, int refreshIntervalSeconds) {
        this.topSize = topSize;
        this.emptyName = emptyName;
        this.emptyValue = emptyValue;
        this.refreshIntervalSeconds = refreshIntervalSeconds;
        // Cancelling before starting leaves only one repeating task, running at the new interval;
        // start also rebuilds right away with the new topSize.
        stop();
        start();
    }

    public void refresh() {
        Map<LeaderboardType, List<LeaderboardEntry>> newTopLists = new EnumMap<>(LeaderboardType.class);
        Map<LeaderboardType, Map<UUID, Integer>> newRankMaps = new EnumMap<>(LeaderboardType.class);

        for (LeaderboardType type : LeaderboardType.values()) {
            List<LeaderboardEntry> all = new ArrayList<>();
            // These period strings go to extractValue, so weekly and monthly counters saved under
            // an older period count as zero.
            String curWeekly = statisticsManager.getPeriodManager().getCurrentWeeklyPeriod();
            String curMonthly = statisticsManager.getPeriodManager().getCurrentMonthlyPeriod();
            for (PlayerStatistics stats : statisticsManager.getAllStatistics()) {
                long value = type.extractValue(stats, curWeekly, curMonthly);
                // Players with a zero or negative value are left out of both the top list and the
                // rank map, so getRank gives emptyValue for them.
                if (value <= 0) continue;
                all.add(new LeaderboardEntry(stats.getUuid(), stats.getName(), value));
            }
            // Sorts by value from high to low and breaks ties by name, ignoring case, with null
            // names compared as "Unknown"; for example, carl 9, bob 5 and Alice 5 sort as carl,
            // Alice, bob.
            all.sort((a, b) -> {
                int cmp = Long.compare(b.getValue(), a.getValue());
                if (cmp != 0) return cmp;
                String an = a.getPlayerName() == null ? "Unknown" : a.getPlayerName();
                String bn = b.getPlayerName() == null ? "Unknown" : b.getPlayerName();
                return an.compareToIgnoreCase(bn);
            });
            // The top list keeps at most topSize entries, and fewer when fewer players have a
            // positive value.
            int n = Math.min(topSize, all.size());
            List<LeaderboardEntry> top = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                top.add(all.get(i));
            }
            newTopLists.put(type, Collections.unmodifiableList(top));

            // Ranks cover every qualifying player, not just the top list, and count from 1 by
            // sorted position, so tied players get consecutive ranks in name order.
            Map<UUID, Integer> rankMap = new HashMap<>(all.size());
            for (int i = 0; i < all.size(); i++) {
                rankMap.put(all.get(i).getPlayerUuid(), i + 1);
            }
            newRankMaps.put(type, Collections.unmodifiableMap(rankMap));
        }

        // Published only after every type has been built, so readers see either the old snapshot
        // or the new one for each map.
        this.topLists = Collections.unmodifiableMap(newTopLists);
        this.rankMaps = Collections.unmodifiableMap(newRankMaps);
    }

    public String getTopName(LeaderboardType type, int position) {
        // Positions count from 1, so position 1 reads index 0. A position out of range, a missing
        // type or a null stored name all give emptyName.
        if (position < 1) return emptyName;
        List<LeaderboardEntry> list = topLists.get(type);
        if (list == null || position > list.size()) return emptyName;
        LeaderboardEntry entry = list.get(position - 1);
        return entry.getPlayerName() == null ? emptyName : entry.getPlayerName();
    }

    public String getTopValue(LeaderboardType type, int position) {
        // Follows the same bounds rules as getTopName, but returns the numeric value as text.
        if (position < 1) return emptyValue;
        List<LeaderboardEntry> list = topLists.get(type);
        if (list == null || position > list.size()) return emptyValue;
        return String.valueOf(list.get(position - 1).getValue());
    }

    public String getRank(LeaderboardType type, UUID uuid) {
        // A player missing from the rank map gives emptyValue, whether they had no statistics or a
        // non-positive value.
        Map<UUID, Integer> rankMap = rankMaps.get(type);
        if (rankMap == null) return emptyValue;
        Integer rank = rankMap.get(uuid);
        return rank == null ? emptyValue : String.valueOf(rank);
    }

    public int getTopSize() {
        return topSize;
    }

    public String getEmptyName() {
        return emptyName;
    }

    public String getEmptyValue() {
        return emptyValue;
    }
}
