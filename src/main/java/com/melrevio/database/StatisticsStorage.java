package com.melrevio.database;

import com.melrevio.statistics.PlayerStatistics;

import java.util.Collection;
import java.util.List;

/**
 * Durable storage backend for player statistics.
 */
public interface StatisticsStorage {

    /** Open the backend and create the schema if needed. */
    void init();

    /** Load every persisted record. */
    List<PlayerStatistics> loadAll();

    /** Persist a batch of records. */
    void saveBatch(Collection<PlayerStatistics> stats);

    /** Release any resources. */
    void close();
}
