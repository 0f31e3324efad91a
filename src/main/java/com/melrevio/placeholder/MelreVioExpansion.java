/*
 * Answers PlaceholderAPI requests under the identifier "melrevio". onRequest lowercases the
 * parameter, first tries the requesting player's own statistics and ranks, then tries
 * leaderboard-position placeholders, and returns null when neither matches. Personal counts are
 * read live from StatisticsManager. Ranks and top entries come from LeaderboardManager's periodic
 * snapshot, so they can lag behind the live counts until the next refresh.
 */
package com.melrevio.placeholder;

import com.melrevio.leaderboard.LeaderboardManager;
import com.melrevio.leaderboard.LeaderboardType;
import com.melrevio.statistics.PlayerStatistics;
import com.melrevio.statistics.StatisticsManager;

import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * PlaceholderAPI expansion under the "melrevio" identifier, e.g. %epicbeheading_kills% or
 * %epicbeheading_top_heads_name_1%.
 */
public class MelreVioExpansion extends PlaceholderExpansion {

    private final JavaPlugin plugin;
    private final StatisticsManager statisticsManager;
    private final LeaderboardManager leaderboardManager;

    public MelreVioExpansion(JavaPlugin plugin, StatisticsManager statisticsManager,
                                   LeaderboardManager leaderboardManager) {
        this.plugin = plugin;
        this.statisticsManager = statisticsManager;
        this.leaderboardManager = leaderboardManager;
    }

    @Override
    public String getIdentifier() {
        return "melrevio";
    }

    @Override
    public String getAuthor() {
        return "Example Author";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public boolean canRegister() {
        // Registration is allowed unconditionally, without checking for other plugins.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // A null parameter yields an empty string, not null.
        if (params == null) return "";

        // Lowercasing once makes every match case-insensitive: "Top_Kills_Name_1" matches the same
        // as "top_kills_name_1".
        String p = params.toLowerCase();

        // Personal placeholders need a player. With a null player, only top placeholders resolve,
        // so "kills" returns null.
        if (player != null) {
            String personal = handlePersonal(player.getUniqueId(), p);
            if (personal != null) return personal;
        }

        // Personal names are exact matches and top names are prefixes, so "week_top_kills_name_2"
        // falls through handlePersonal and lands here.
        String top = handleTop(p);
        if (top != null) return top;

        return null;
    }

    private String handlePersonal(UUID uuid, String p) {
        // Missing statistics count as zeros, so a player with no record gets "0" for "kills"
        // rather than null.
        PlayerStatistics stats = statisticsManager.getStatistics(uuid);
        long totalKills = stats == null ? 0L : stats.getTotalKills();
        long totalHeads = stats == null ? 0L : stats.getTotalHeads();

        String curWeekly = statisticsManager.getPeriodManager().getCurrentWeeklyPeriod();
        String curMonthly = statisticsManager.getPeriodManager().getCurrentMonthlyPeriod();
        // Uses the same period check as LeaderboardType.extractValue, so personal counts agree
        // with the leaderboard values.
        long weeklyKills = stats != null && curWeekly.equals(stats.getWeeklyPeriod()) ? stats.getWeeklyKills() : 0L;
        long weeklyHeads = stats != null && curWeekly.equals(stats.getWeeklyPeriod()) ? stats.getWeeklyHeads() : 0L;
        long monthlyKills = stats != null && curMonthly.equals(stats.getMonthlyPeriod()) ? stats.getMonthlyKills() : 0L;
        long monthlyHeads = stats != null && curMonthly.equals(stats.getMonthlyPeriod()) ? stats.getMonthlyHeads() : 0L;

        // Anything not listed returns null, which tells onRequest to try the top placeholders
        // next.
        switch (p) {
            case "kills":
                return String.valueOf(totalKills);
            case "heads":
                return String.valueOf(totalHeads);
            case "week_kills":
                return String.valueOf(weeklyKills);
            case "week_heads":
                return String.valueOf(weeklyHeads);
            case "month_kills":
                return String.valueOf(monthlyKills);
            case "month_heads":
                return String.valueOf(monthlyHeads);
            // Rank placeholders read the snapshot, so a player who just scored their first kill
            // shows emptyValue until the next refresh.
            case "kills_rank":
                return leaderboardManager.getRank(LeaderboardType.TOTAL_KILLS, uuid);
            case "heads_rank":
                return leaderboardManager.getRank(LeaderboardType.TOTAL_HEADS, uuid);
            case "week_kills_rank":
                return leaderboardManager.getRank(LeaderboardType.WEEKLY_KILLS, uuid);
            case "week_heads_rank":
                return leaderboardManager.getRank(LeaderboardType.WEEKLY_HEADS, uuid);
            case "month_kills_rank":
                return leaderboardManager.getRank(LeaderboardType.MONTHLY_KILLS, uuid);
            case "month_heads_rank":
                return leaderboardManager.getRank(LeaderboardType.MONTHLY_HEADS, uuid);
            default:
                return null;
        }
    }

    private String handleTop(String p) {
        LeaderboardType type = null;
        boolean name = false;
        boolean value = false;

        // Each prefix sets the board and whether a name or a value is wanted. The twelve prefixes
        // cannot overlap, because they differ before any of them ends.
        if (p.startsWith("top_kills_name_")) {
            type = LeaderboardType.TOTAL_KILLS; name = true;
        } else if (p.startsWith("top_kills_value_")) {
            type = LeaderboardType.TOTAL_KILLS; value = true;
        } else if (p.startsWith("top_heads_name_")) {
            type = LeaderboardType.TOTAL_HEADS; name = true;
        } else if (p.startsWith("top_heads_value_")) {
            type = LeaderboardType.TOTAL_HEADS; value = true;
        } else if (p.startsWith("week_top_kills_name_")) {
            type = LeaderboardType.WEEKLY_KILLS; name = true;
        } else if (p.startsWith("week_top_kills_value_")) {
            type = LeaderboardType.WEEKLY_KILLS; value = true;
        } else if (p.startsWith("week_top_heads_name_")) {
            type = LeaderboardType.WEEKLY_HEADS; name = true;
        } else if (p.startsWith("week_top_heads_value_")) {
            type = LeaderboardType.WEEKLY_HEADS; value = true;
        } else if (p.startsWith("month_top_kills_name_")) {
            type = LeaderboardType.MONTHLY_KILLS; name = true;
        } else if (p.startsWith("month_top_kills_value_")) {
            type = LeaderboardType.MONTHLY_KILLS; value = true;
        } else if (p.startsWith("month_top_heads_name_")) {
            type = LeaderboardType.MONTHLY_HEADS; name = true;
        } else if (p.startsWith("month_top_heads_value_")) {
            type = LeaderboardType.MONTHLY_HEADS; value = true;
        }

        if (type == null) return null;

        // The position is the run of digits at the end: "top_kills_name_3" gives 3, while
        // "top_kills_name_", "top_kills_name_x" and "top_kills_name_0" all fall below 1 and get
        // the empty placeholder.
        int n = parseTrailingInt(p);
        if (n < 1) {
            return name ? leaderboardManager.getEmptyName() : leaderboardManager.getEmptyValue();
        }
        if (name) {
            return leaderboardManager.getTopName(type, n);
        }
        if (value) {
            return leaderboardManager.getTopValue(type, n);
        }
        return null;
    }

    private int parseTrailingInt(String p) {
        // Walks backward over ASCII digits to find where the trailing number begins; if no digit
        // is found, i stays at the length and -1 is returned.
        int i = p.length();
        while (i > 0) {
            char c = p.charAt(i - 1);
            if (c >= '0' && c <= '9') {
                i--;
            } else {
                break;
            }
        }
        if (i >= p.length()) return -1;
        // Parsing can still fail when the digits exceed the int range, as with
        // "top_kills_name_99999999999", and that case also gives -1.
        try {
            return Integer.parseInt(p.substring(i));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
