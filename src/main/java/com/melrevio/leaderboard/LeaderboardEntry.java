/*
 * Carries a player's UUID, name and value in final fields set once by the constructor; no setter
 * exists, so an instance never changes after creation.
 */
package com.melrevio.leaderboard;

import java.util.UUID;

/**
 * One ranked player in a leaderboard snapshot.
 */
public class LeaderboardEntry {

    private final UUID playerUuid;
    private final String playerName;
    private final long value;

    public LeaderboardEntry(UUID playerUuid, String playerName, long value) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.value = value;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public long getValue() {
        return value;
    }
}
