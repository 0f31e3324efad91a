/*
 * Keeps every player's statistics in one concurrent map keyed by UUID, and updates it on kill and
 * head events using period keys from PeriodManager. Events change the map at once and set a dirty
 * flag; saveAsync then hands a snapshot to StatisticsStorage on a scheduler thread and sets dirty
 * again on failure. load and a repeating sync task read all stored rows and fold them in through
 * PlayerStatistics.mergeFrom. The saving and reloading flags keep a save and a read from starting
 * together, and saveSync waits briefly on both before a blocking write.
 */
package com.melrevio.statistics;

import com.melrevio.database.StatisticsStorage;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * 统计管理器
 *
 * 负责管理所有玩家的统计数据
 *
 * - 本地优先：所有事件即时写进本地缓存，周期在写入时判断和重置。
 * - 保存：异步保存本地快照，失败时重新标记为脏以便重试。
 * - 同步：定时从存储读取并以取大方式合并到本地缓存。
 * - saving / reloading 标记保证保存与读取不同时进行。
 */
public class StatisticsManager {

    private final JavaPlugin plugin;
    private final PeriodManager periodManager;
    private final StatisticsStorage storage;

    /**
     * 玩家统计缓存 (UUID -> PlayerStatistics)
     * 本地优先：周期在事件写入时直接判断和清零
     */
    private final Map<UUID, PlayerStatistics> statsMap = new ConcurrentHashMap<>();

    /**
     * 脏标记：有未保存的数据
     */
    private final AtomicBoolean dirty = new AtomicBoolean(false);

    /**
     * 保存进行中：阻止并发保存
     */
    private final AtomicBoolean saving = new AtomicBoolean(false);

    /**
     * reloading 标识：正在从数据库读取/合并，阻止保存介入
     */
    private final AtomicBoolean reloading = new AtomicBoolean(false);

    /**
     * 跨服数据同步定时任务 ID（-1 表示未启动）
     */
    private int syncTaskId = -1;

    public StatisticsManager(JavaPlugin plugin, PeriodManager periodManager, StatisticsStorage storage) {
        this.plugin = plugin;
        this.periodManager = periodManager;
        this.storage = storage;
    }

    // ============================================
    // 初始化
    // ============================================

    /**
     * 初始化：初始化存储 + 全量读取
     */
    public void load() {
        // If a load or sync already holds reloading, this call returns at once instead of waiting.
        if (!reloading.compareAndSet(false, true)) return;
        try {
            storage.init();

            List<PlayerStatistics> loaded = storage.loadAll();
            // If the plugin was disabled during the read, the rows are dropped; the finally block
            // still clears reloading.
            if (!plugin.isEnabled()) return;

            for (PlayerStatistics stats : loaded) {
                // Events recorded before loading finished may already have created a local entry,
                // so that entry is merged into rather than replaced. putIfAbsent covers an entry
                // created between the get and the put.
                PlayerStatistics localExisting = statsMap.get(stats.getUuid());
                if (localExisting == null) {
                    PlayerStatistics prev = statsMap.putIfAbsent(stats.getUuid(), stats);
                    if (prev != null) {
                        prev.mergeFrom(stats);
                    }
                } else {
                    localExisting.mergeFrom(stats);
                }
            }

            plugin.getLogger().info("Loaded " + statsMap.size() + " player statistics records from storage.");
        } finally {
            reloading.set(false);
        }
    }

    /**
     * 启动跨服同步定时任务：每隔 intervalSeconds 秒异步从存储读取并合并到本地。
     * intervalSeconds 不大于 0 时不启动。
     */
    public void startSyncTask(long intervalSeconds) {
        // Any earlier timer is cancelled first, so repeated calls leave at most one running.
        stopSyncTask();
        if (intervalSeconds <= 0L) return;
        // Bukkit schedules in ticks at 20 per second, so 30 seconds gives 600 ticks, used both as
        // the first delay and as the repeat.
        long ticks = intervalSeconds * 20L;
        this.syncTaskId = plugin.getServer().getScheduler()
            .runTaskTimerAsynchronously(plugin, this::reloadFromStorage, ticks, ticks)
            .getTaskId();
        plugin.getLogger().info("[Storage] Cross-server sync task started, interval="
            + intervalSeconds + "s.");
    }

    /**
     * 取消跨服同步定时任务
     */
    public void stopSyncTask() {
        if (syncTaskId != -1) {
            plugin.getServer().getScheduler().cancelTask(syncTaskId);
            syncTaskId = -1;
        }
    }

    /**
     * 从数据库重新读取并合并到本地
     * - 本地数据以取大方式与 DB 合并（保证本服增量不被回滚）
     * - 保存进行中时跳过
     */
    public void reloadFromStorage() {
        // Skipped while a save is in flight; the next timer run tries again.
        if (saving.get()) return;
        if (!reloading.compareAndSet(false, true)) return;

        try {
            List<PlayerStatistics> dbRows = storage.loadAll();
            for (PlayerStatistics db : dbRows) {
                PlayerStatistics local = statsMap.get(db.getUuid());
                if (local == null) {
                    PlayerStatistics prev = statsMap.putIfAbsent(db.getUuid(), db);
                    if (prev != null) {
                        prev.mergeFrom(db);
                    }
                } else {
                    local.mergeFrom(db);
                }
            }
        } finally {
            reloading.set(false);
        }
    }

    // ============================================
    // 保存
    // ============================================

    /**
     * 异步保存（仅在有未保存数据时）
     */
    public void saveAsync() {
        // saving is claimed first and released on each early return. On the path that schedules
        // work, only the task's finally block releases it.
        if (!saving.compareAndSet(false, true)) return;
        // reloading 进行中不应保存，跳过避免并发冲突
        if (reloading.get()) {
            saving.set(false);
            return;
        }
        // dirty is cleared before the snapshot, so events arriving during the save set it again
        // and cause the next save.
        if (!dirty.compareAndSet(true, false)) {
            saving.set(false);
            return;
        }

        // The array holds references to the live PlayerStatistics objects, not copies of their
        // counters.
        final PlayerStatistics[] snapshot = statsMap.values().toArray(new PlayerStatistics[0]);

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                storage.saveBatch(Arrays.asList(snapshot));
            } catch (Exception e) {
                // Setting dirty again lets the next saveAsync call retry the whole map.
                dirty.set(true);
                plugin.getLogger().log(Level.SEVERE, "[Storage] saveAsync failed, statistics re-marked dirty for retry", e);
            } finally {
                saving.set(false);
            }
        });
    }

    /**
     * 同步保存，最多等待 5 秒让进行中的保存/读取结束
     */
    public void saveSync() {
        // Polls every 20 ms for up to 5 seconds. After a timeout or an interrupt it writes anyway,
        // even if a save or read is still running.
        long deadline = System.currentTimeMillis() + 5000;
        while ((saving.get() || reloading.get()) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        try {
            // Passes the live map view rather than a snapshot, and clears dirty only if the write
            // succeeds.
            storage.saveBatch(statsMap.values());
            dirty.set(false);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "!!! CRITICAL: Failed to save statistics on disable. Players with recent kills may lose data, please check storage immediately.", e);
        }
    }

    // ============================================
    // 记录统计
    // ============================================

    /**
     * 记录击杀
     */
    public void recordKill(UUID uuid, String name) {
        PlayerStatistics stats = getOrCreate(uuid, name);
        // A non-empty name overwrites the stored one; a null or empty name keeps the old one.
        if (name != null && !name.isEmpty()) {
            stats.setName(name);
        }
        // The period keys are computed for each event from the current zone, so the first event
        // after Monday midnight in that zone resets the weekly counts.
        stats.recordKill(periodManager.getCurrentWeeklyPeriod(), periodManager.getCurrentMonthlyPeriod());
        dirty.set(true);
    }

    /**
     * 记录砍头
     */
    public void recordHead(UUID uuid, String name) {
        PlayerStatistics stats = getOrCreate(uuid, name);
        if (name != null && !name.isEmpty()) {
            stats.setName(name);
        }
        stats.recordHead(periodManager.getCurrentWeeklyPeriod(), periodManager.getCurrentMonthlyPeriod());
        dirty.set(true);
    }

    /**
     * Lock-free get and then putIfAbsent: concurrent first events for one UUID end on the same
     * instance, and the losing new object is discarded.
     */
    private PlayerStatistics getOrCreate(UUID uuid, String name) {
        PlayerStatistics existing = statsMap.get(uuid);
        if (existing != null) return existing;
        PlayerStatistics created = new PlayerStatistics(uuid, name);
        PlayerStatistics prev = statsMap.putIfAbsent(uuid, created);
        return prev != null ? prev : created;
    }

    // ============================================
    // 查询方法
    // ============================================

    public PlayerStatistics getStatistics(UUID uuid) {
        return statsMap.get(uuid);
    }

    public Collection<PlayerStatistics> getAllStatistics() {
        // Returns the map's live view, which reflects later additions and removals.
        return statsMap.values();
    }

    public int getPlayerCount() {
        return statsMap.size();
    }

    public PeriodManager getPeriodManager() {
        return periodManager;
    }

    public StatisticsStorage getStorage() {
        return storage;
    }

    // ============================================
    // 关闭
    // ============================================

    public void closeStorage() {
        storage.close();
    }
}
