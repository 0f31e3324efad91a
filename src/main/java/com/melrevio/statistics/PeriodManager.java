/*
 * Turns today's date in a configurable time zone into string keys for the current ISO week and
 * calendar month, which callers compare against stored keys to decide when weekly and monthly
 * counters restart. The zone sits in a volatile field, so setTimezone can swap it while other
 * threads ask for periods.
 */
package com.melrevio.statistics;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.Locale;

/**
 * 周期管理器
 *
 * 功能：计算当前周周期标识与月周期标识，用于统计数据隔离。
 *
 * - 周标识：使用 ISO 周（yyyy-Www）
 * - 月标识：使用 yyyy-MM 格式
 * - 时区：支持配置 UTC 或具体时区（如 Asia/Shanghai），无效或为空时回退为 UTC
 */
public class PeriodManager {

    private static final DateTimeFormatter MONTHLY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM", Locale.ROOT);

    private volatile ZoneId zoneId;

    public PeriodManager(String timezone) {
        this.zoneId = parseZone(timezone);
    }

    /**
     * 动态更新时区
     */
    public void setTimezone(String timezone) {
        this.zoneId = parseZone(timezone);
    }

    /**
     * A null or empty input becomes UTC, and any ID that ZoneId.of rejects also falls back to UTC,
     * so zoneId is never left null.
     */
    private ZoneId parseZone(String timezone) {
        try {
            return ZoneId.of(timezone != null && !timezone.isEmpty() ? timezone : "UTC");
        } catch (Exception e) {
            return ZoneId.of("UTC");
        }
    }

    /**
     * 获取当前周周期标识（ISO 周）
     * 格式: 2024-W47 表示 2024 年第 47 周
     *
     * @return 周期标识
     */
    public String getCurrentWeeklyPeriod() {
        LocalDate now = LocalDate.now(zoneId);
        WeekFields weekFields = WeekFields.ISO;
        // The week-based year is used, not the calendar year. For example, 2024-12-30 is the
        // Monday of ISO week 1 of 2025, so it yields 2025-W01 and keeps year and week consistent.
        int year = now.get(weekFields.weekBasedYear());
        int week = now.get(weekFields.weekOfWeekBasedYear());
        return String.format(Locale.ROOT, "%04d-W%02d", year, week);
    }

    /**
     * 获取当前月周期标识
     * 格式: 2024-11
     *
     * @return 周期标识
     */
    public String getCurrentMonthlyPeriod() {
        return YearMonth.now(zoneId).format(MONTHLY_FORMAT);
    }

    /**
     * 获取每周重置日（周一）
     *
     * @return DayOfWeek.MONDAY
     */
    public DayOfWeek getWeeklyResetDay() {
        return DayOfWeek.MONDAY;
    }
}
