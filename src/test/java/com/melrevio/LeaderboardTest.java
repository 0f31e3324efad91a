/*
 * Drives the running plugin through Host with console kills and reads leaderboards back through
 * PlaceholderAPI, editing the SQLite rows between two starts to see how past periods read. The
 * second test compares PeriodManager's period strings with java.time, in a named zone and in UTC.
 */
package com.melrevio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrevio.statistics.PeriodManager;

import java.io.File;
import java.sql.Connection;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.IsoFields;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LeaderboardTest {

    @TempDir
    File folder;

    @Test
    void ranksAndTopListsOrderTiesByNameAndAPastWeeksCountsReadAsZero() throws Exception {
        try (Host host = new Host(folder).file("config.yml", "language: en\nleaderboard:\n  top-size: 3\n")
                .file("vip-rates.yml", "default: 0\n").start()) {
            // Each kill line names the killer first, giving alice 3, bob 2, dave 2 and carl 1
            // before the reload.
            host.run("kill alice x", "kill alice x", "kill alice x", "kill dave x", "kill dave x",
                    "kill bob x", "kill bob x", "kill carl x", "melrevio reload");
            // bob and dave tie at 2 and are listed by name; carl, fourth, falls outside top-size
            // 3, so position 4 reads No data.
            assertEquals("alice 3 bob 2 dave 2 No data No data", host.papi("carl", "%melrevio_top_kills_name_1% "
                    + "%melrevio_top_kills_value_1% %melrevio_top_kills_name_2% %melrevio_top_kills_value_2% "
                    + "%melrevio_top_kills_name_3% %melrevio_top_kills_value_3% %melrevio_top_kills_name_4% "
                    + "%melrevio_top_kills_value_4%"));
            // carl ranks 4 in all three kill periods but has no heads rank, since vip-rates
            // default 0 gives no heads; position 0 gives No data and an unknown placeholder stays
            // as written.
            assertEquals("4 4 4 No data alice bob No data No data %melrevio_nope%", host.papi("carl",
                    "%melrevio_kills_rank% %melrevio_week_kills_rank% %melrevio_month_kills_rank% %melrevio_heads_rank% "
                    + "%melrevio_week_top_kills_name_1% %melrevio_month_top_kills_name_2% %melrevio_top_heads_name_1% "
                    + "%melrevio_top_kills_name_0% %melrevio_nope%"));
        }
        // This Host is never started; it only supplies the path to data.db.
        try (Connection db = new Host(folder).sqlite()) {
            Host.update(db, "UPDATE player_statistics SET weekly_period = ?, monthly_period = ? WHERE name = ?",
                    "2020-W01", "2020-01", "carl");
        }
        try (Host host = new Host(folder).start()) {
            // carl keeps 1 total kill, but his counts for the old week and month read 0, leaving
            // him no weekly rank.
            assertEquals("1 0 0 No data 4", host.papi("carl",
                    "%melrevio_kills% %melrevio_week_kills% %melrevio_month_kills% %melrevio_week_kills_rank% %melrevio_kills_rank%"));
        }
    }

    @Test
    void periodsAreIsoWeeksAndMonthsInTheTimeZoneAndAnInvalidZoneIsUtc() {
        ZoneId tokyo = ZoneId.of("Asia/Tokyo");
        PeriodManager periods = new PeriodManager("Asia/Tokyo");
        assertEquals(isoWeek(tokyo), periods.getCurrentWeeklyPeriod());
        assertEquals(YearMonth.now(tokyo).toString(), periods.getCurrentMonthlyPeriod());
        PeriodManager invalid = new PeriodManager("Not/AZone");
        assertEquals(isoWeek(ZoneOffset.UTC), invalid.getCurrentWeeklyPeriod());
        assertEquals(YearMonth.now(ZoneOffset.UTC).toString(), invalid.getCurrentMonthlyPeriod());
    }

    private static String isoWeek(ZoneId zone) {
        LocalDate today = LocalDate.now(zone);
        // Uses the week-based year, so early January can fall in the previous year's last week,
        // e.g. 2021-01-01 gives 2020-W53.
        return String.format("%d-W%02d", today.get(IsoFields.WEEK_BASED_YEAR), today.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
    }
}
