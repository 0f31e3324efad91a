/*
 * Lists six leaderboards, each pairing a string key with a rule for reading one counter from a
 * player's statistics.
 */
package com.melrevio.leaderboard;

import com.melrevio.statistics.PlayerStatistics;

public enum LeaderboardType {
    TOTAL_KILLS("totalKills"),
    TOTAL_HEADS("totalHeads"),
    WEEKLY_KILLS("weeklyKills"),
    WEEKLY_HEADS("weeklyHeads"),
    MONTHLY_KILLS("monthlyKills"),
    MONTHLY_HEADS("monthlyHeads");

    private final String key;

    LeaderboardType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Weekly and monthly counters count only when the stored period string equals the current one
     * passed in, and otherwise give 0, which refresh then drops. The period arguments must not be
     * null, because equals is called on them.
     */
    public long extractValue(PlayerStatistics stats, String currentWeeklyPeriod, String currentMonthlyPeriod) {
        switch (this) {
            case TOTAL_KILLS:
                return stats.getTotalKills();
            case TOTAL_HEADS:
                return stats.getTotalHeads();
            case WEEKLY_KILLS:
                return currentWeeklyPeriod.equals(stats.getWeeklyPeriod()) ? stats.getWeeklyKills() : 0L;
            case WEEKLY_HEADS:
                return currentWeeklyPeriod.equals(stats.getWeeklyPeriod()) ? stats.getWeeklyHeads() : 0L;
            case MONTHLY_KILLS:
                return currentMonthlyPeriod.equals(stats.getMonthlyPeriod()) ? stats.getMonthlyKills() : 0L;
            case MONTHLY_HEADS:
                return currentMonthlyPeriod.equals(stats.getMonthlyPeriod()) ? stats.getMonthlyHeads() : 0L;
            default:
                return 0L;
        }
    }
}
