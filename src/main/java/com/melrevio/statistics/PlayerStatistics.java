/*
 * Holds one player's kill and head counters at three scopes: all time, the current week and the
 * current month. Each counter has a delta buffer of what has not yet been written out, and all of
 * this state is guarded by the instance lock. The recording methods bump each counter together
 * with its delta, and they reset a week or month when the key passed in differs from the stored
 * one. writeDeltaTo binds the deltas, zeroes them and returns them, so that restoreDeltas can
 * re-add them if the write fails. mergeFrom folds in a database copy built by fromResultSet,
 * taking maxima.
 */
package com.melrevio.statistics;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/**
 * 玩家统计数据
 *
 * 统计项：
 * 总、周、月三个维度统计：
 * - 总击杀数 (total_kills)
 * - 总砍头数 (total_heads)
 * - 每周统计 (weekly_kills, weekly_heads + weekly_period)
 * - 每月统计 (monthly_kills, monthly_heads + monthly_period)
 */
public class PlayerStatistics {

    // ============================================
    // 基础数据
    // ============================================

    private final UUID uuid;
    /**
     * This field is mutable: setName replaces it, and mergeFrom fills it from the database only
     * when it is locally null or empty.
     */
    private String name;

    // ============================================
    // 总统计 (只增不减)
    // ============================================

    private long totalKills;
    private long totalHeads;

    // ============================================
    // 周统计 (每周自动重置)
    // ============================================

    private String weeklyPeriod;
    /**
     * This count is only meaningful together with weeklyPeriod. recordKill, recordHead and
     * mergeFrom always change the two in step.
     */
    private long weeklyKills;
    private long weeklyHeads;

    // ============================================
    // 月统计 (每月自动重置)
    // ============================================

    private String monthlyPeriod;
    private long monthlyKills;
    private long monthlyHeads;

    // ============================================
    // 增量缓冲：自上次写出以来的变化量
    // ============================================
    //
    // 每次事件（recordKill / recordHead）同时累加对应 delta；
    // 周期切换时原地清零该周期的 delta。
    // ============================================

    private long totalKillsDelta;
    private long totalHeadsDelta;
    /**
     * The weekly deltas belong to weeklyPeriod and are zeroed whenever that key changes, so a
     * write never carries last week's events under a new week's key.
     */
    private long weeklyKillsDelta;
    private long weeklyHeadsDelta;
    private long monthlyKillsDelta;
    private long monthlyHeadsDelta;

    /** The periods of the deltas that writeDeltaTo last handed out, for restoreDeltas. */
    private String drainedWeeklyPeriod = "";
    private String drainedMonthlyPeriod = "";

    public PlayerStatistics(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        // Empty keys compare unequal to the keys PeriodManager produces, so the first recorded
        // event resets the counters and adopts the current week and month.
        this.weeklyPeriod = "";
        this.monthlyPeriod = "";
    }

    /**
     * fromResultSet uses this constructor. Null periods from the row become empty strings, so
     * later equals and compareTo calls on these fields never see null. The deltas start at zero.
     */
    PlayerStatistics(UUID uuid, String name,
                            long totalKills, long totalHeads,
                            String weeklyPeriod, long weeklyKills, long weeklyHeads,
                            String monthlyPeriod, long monthlyKills, long monthlyHeads) {
        this.uuid = uuid;
        this.name = name;
        this.totalKills = totalKills;
        this.totalHeads = totalHeads;
        this.weeklyPeriod = weeklyPeriod != null ? weeklyPeriod : "";
        this.weeklyKills = weeklyKills;
        this.weeklyHeads = weeklyHeads;
        this.monthlyPeriod = monthlyPeriod != null ? monthlyPeriod : "";
        this.monthlyKills = monthlyKills;
        this.monthlyHeads = monthlyHeads;
    }

    // ============================================
    // 累加记录（每次事件增加 1）
    // ============================================

    /**
     * 记录一次击杀；周期变化时先重置对应周期的计数与 delta
     */
    public synchronized void recordKill(String currentWeeklyPeriod, String currentMonthlyPeriod) {
        // The all-time counters have no period, so they are bumped before any reset check.
        totalKills += 1;
        totalKillsDelta += 1;
        // The passed key must be non-null. On a change, both weekly counters and both weekly
        // deltas are cleared, heads included, because they share one key. For example, with
        // 2024-W47 stored holding 5 kills, a kill in 2024-W48 leaves weeklyKills 1 and
        // weeklyKillsDelta 1.
        if (!currentWeeklyPeriod.equals(weeklyPeriod)) {
            weeklyPeriod = currentWeeklyPeriod;
            weeklyKills = 0;
            weeklyHeads = 0;
            weeklyKillsDelta = 0;
            weeklyHeadsDelta = 0;
        }
        weeklyKills += 1;
        weeklyKillsDelta += 1;

        if (!currentMonthlyPeriod.equals(monthlyPeriod)) {
            monthlyPeriod = currentMonthlyPeriod;
            monthlyKills = 0;
            monthlyHeads = 0;
            monthlyKillsDelta = 0;
            monthlyHeadsDelta = 0;
        }
        monthlyKills += 1;
        monthlyKillsDelta += 1;
    }

    /**
     * 记录一次砍头
     */
    public synchronized void recordHead(String currentWeeklyPeriod, String currentMonthlyPeriod) {
        // Mirrors recordKill for heads. The reset blocks must stay identical in both methods,
        // because either one may be the first event of a new period.
        totalHeads += 1;
        totalHeadsDelta += 1;
        if (!currentWeeklyPeriod.equals(weeklyPeriod)) {
            weeklyPeriod = currentWeeklyPeriod;
            weeklyKills = 0;
            weeklyHeads = 0;
            weeklyKillsDelta = 0;
            weeklyHeadsDelta = 0;
        }
        weeklyHeads += 1;
        weeklyHeadsDelta += 1;

        if (!currentMonthlyPeriod.equals(monthlyPeriod)) {
            monthlyPeriod = currentMonthlyPeriod;
            monthlyKills = 0;
            monthlyHeads = 0;
            monthlyKillsDelta = 0;
            monthlyHeadsDelta = 0;
        }
        monthlyHeads += 1;
        monthlyHeadsDelta += 1;
    }

    // ============================================
    // 写入 PreparedStatement 参数（绝对值）
    //   参数顺序：
    //     1 uuid, 2 name,
    //     3 total_kills, 4 total_heads,
    //     5 weekly_period, 6 weekly_kills, 7 weekly_heads,
    //     8 monthly_period, 9 monthly_kills, 10 monthly_heads
    // ============================================
    public synchronized void writeTo(PreparedStatement ps) throws SQLException {
        // Binds absolute values in the parameter order above and leaves the delta buffers
        // untouched. A null name is sent as "Unknown".
        ps.setString(1, uuid.toString());
        ps.setString(2, name != null ? name : "Unknown");
        ps.setLong(3, totalKills);
        ps.setLong(4, totalHeads);
        ps.setString(5, weeklyPeriod != null ? weeklyPeriod : "");
        ps.setLong(6, weeklyKills);
        ps.setLong(7, weeklyHeads);
        ps.setString(8, monthlyPeriod != null ? monthlyPeriod : "");
        ps.setLong(9, monthlyKills);
        ps.setLong(10, monthlyHeads);
    }

    /**
     * 写入增量版本
     *   参数顺序：
     *     1 uuid, 2 name,
     *     3 delta_total_kills, 4 delta_total_heads,
     *     5 weekly_period, 6 delta_weekly_kills, 7 delta_weekly_heads,
     *     8 monthly_period, 9 delta_monthly_kills, 10 delta_monthly_heads
     *
     * 写入后清零增量缓冲，并返回写出的 delta 快照。
     */
    public synchronized long[] writeDeltaTo(PreparedStatement ps) throws SQLException {
        // delta 快照（6 元素，顺序：totalK,totalH,weeklyK,weeklyH,monthlyK,monthlyH），
        // 可交给 restoreDeltas 回退
        long[] drained = {totalKillsDelta, totalHeadsDelta,
                          weeklyKillsDelta, weeklyHeadsDelta,
                          monthlyKillsDelta, monthlyHeadsDelta};
        // Remembers which week and month this snapshot belongs to, so restoreDeltas can drop
        // period deltas if a reset happened in between.
        drainedWeeklyPeriod = weeklyPeriod;
        drainedMonthlyPeriod = monthlyPeriod;
        ps.setString(1, uuid.toString());
        ps.setString(2, name != null ? name : "Unknown");
        ps.setLong(3, drained[0]);
        ps.setLong(4, drained[1]);
        ps.setString(5, weeklyPeriod != null ? weeklyPeriod : "");
        ps.setLong(6, drained[2]);
        ps.setLong(7, drained[3]);
        ps.setString(8, monthlyPeriod != null ? monthlyPeriod : "");
        ps.setLong(9, drained[4]);
        ps.setLong(10, drained[5]);
        // 清零增量缓冲
        totalKillsDelta = 0;
        totalHeadsDelta = 0;
        weeklyKillsDelta = 0;
        weeklyHeadsDelta = 0;
        monthlyKillsDelta = 0;
        monthlyHeadsDelta = 0;
        return drained;
    }

    /** 回退增量缓冲（写入失败时重新挂回 delta）。 */
    public synchronized void restoreDeltas(long[] drained) {
        if (drained == null || drained.length < 6) return;
        // Added rather than assigned, so events counted since the drain are kept alongside the
        // restored ones. A period's deltas go back only while that period is still current; a new
        // period has cleared them.
        totalKillsDelta += drained[0];
        totalHeadsDelta += drained[1];
        // Example: 3 weekly kills are drained in 2024-W47, then 2 more kills arrive in 2024-W47,
        // so the restore gives 2 + 3 = 5. If a kill in 2024-W48 had arrived first, the reset
        // leaves the delta at 1 and the 3 are dropped.
        if (weeklyPeriod.equals(drainedWeeklyPeriod)) {
            weeklyKillsDelta += drained[2];
            weeklyHeadsDelta += drained[3];
        }
        if (monthlyPeriod.equals(drainedMonthlyPeriod)) {
            monthlyKillsDelta += drained[4];
            monthlyHeadsDelta += drained[5];
        }
    }

    /** 原地清零增量缓冲。 */
    public synchronized void resetDeltas() {
        // Discards the pending deltas without touching the absolute counters or the drained period
        // keys.
        totalKillsDelta = 0;
        totalHeadsDelta = 0;
        weeklyKillsDelta = 0;
        weeklyHeadsDelta = 0;
        monthlyKillsDelta = 0;
        monthlyHeadsDelta = 0;
    }

    // ============================================
    // 从数据库合并
    // ============================================

    public synchronized void mergeFrom(PlayerStatistics db) {
        // A non-empty local name is kept. The database name only fills an empty or null one.
        if (db == null) return;
        if ((this.name == null || this.name.isEmpty()) && db.name != null && !db.name.isEmpty()) {
            this.name = db.name;
        }

        // 取本地值与 DB 值 + 未写出 delta 中的较大者，保证不倒挂
        this.totalKills = Math.max(this.totalKills, db.totalKills + this.totalKillsDelta);
        this.totalHeads = Math.max(this.totalHeads, db.totalHeads + this.totalHeadsDelta);

        // Periods compare as strings, which is chronological for zero-padded yyyy-Www and yyyy-MM
        // keys, and an empty key sorts first. A newer database period replaces the local counts;
        // an older one (cmpW > 0) is ignored.
        int cmpW = comparePeriod(this.weeklyPeriod, db.weeklyPeriod);
        if (cmpW < 0) {
            this.weeklyPeriod = db.weeklyPeriod;
            this.weeklyKills = db.weeklyKills;
            this.weeklyHeads = db.weeklyHeads;
            // DB 周期更新，本地 delta 属于旧周期，清零
            this.weeklyKillsDelta = 0;
            this.weeklyHeadsDelta = 0;
        } else if (cmpW == 0) {
            this.weeklyKills = Math.max(this.weeklyKills, db.weeklyKills + this.weeklyKillsDelta);
            this.weeklyHeads = Math.max(this.weeklyHeads, db.weeklyHeads + this.weeklyHeadsDelta);
        }

        int cmpM = comparePeriod(this.monthlyPeriod, db.monthlyPeriod);
        // Same rule as the weekly block, applied to the month key and its deltas.
        if (cmpM < 0) {
            this.monthlyPeriod = db.monthlyPeriod;
            this.monthlyKills = db.monthlyKills;
            this.monthlyHeads = db.monthlyHeads;
            this.monthlyKillsDelta = 0;
            this.monthlyHeadsDelta = 0;
        } else if (cmpM == 0) {
            this.monthlyKills = Math.max(this.monthlyKills, db.monthlyKills + this.monthlyKillsDelta);
            this.monthlyHeads = Math.max(this.monthlyHeads, db.monthlyHeads + this.monthlyHeadsDelta);
        }
    }

    private static int comparePeriod(String a, String b) {
        String aa = a != null ? a : "";
        String bb = b != null ? b : "";
        return aa.compareTo(bb);
    }

    // ============================================
    // 从数据库结果集填充
    // ============================================

    /**
     * 从 ResultSet 构建实例
     *
     * @param rs 数据库结果集
     * @return PlayerStatistics 对象
     * @throws SQLException SQL 异常
     */
    public static PlayerStatistics fromResultSet(ResultSet rs) throws SQLException {
        // A malformed uuid column makes UUID.fromString throw IllegalArgumentException, which
        // propagates instead of SQLException.
        UUID uuid = UUID.fromString(rs.getString("uuid"));
        return new PlayerStatistics(
            uuid,
            rs.getString("name"),
            rs.getLong("total_kills"),
            rs.getLong("total_heads"),
            rs.getString("weekly_period"),
            rs.getLong("weekly_kills"),
            rs.getLong("weekly_heads"),
            rs.getString("monthly_period"),
            rs.getLong("monthly_kills"),
            rs.getLong("monthly_heads")
        );
    }

    // ============================================
    // Getter / Setter
    // ============================================

    public UUID getUuid() { return uuid; }
    public String getName() { return name; }
    public synchronized void setName(String name) { this.name = name; }
    public synchronized long getTotalKills() { return totalKills; }
    public synchronized long getTotalHeads() { return totalHeads; }
    public synchronized long getWeeklyKills() { return weeklyKills; }
    public synchronized long getWeeklyHeads() { return weeklyHeads; }
    public synchronized long getMonthlyKills() { return monthlyKills; }
    public synchronized long getMonthlyHeads() { return monthlyHeads; }
    public synchronized String getWeeklyPeriod() { return weeklyPeriod; }
    public synchronized String getMonthlyPeriod() { return monthlyPeriod; }
}
