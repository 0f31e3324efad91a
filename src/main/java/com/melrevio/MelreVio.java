/*
 * Runs a head-drop game mode on a Bukkit server. When a player is killed by another player, the
 * kill is recorded; then, at a chance resolved through VipRateManager, the victim's head goes to
 * the killer with a title. onEnable reads config and language values into fields, then builds the
 * period, statistics and leaderboard managers over one storage and starts the periodic save, the
 * optional MySQL sync and an async first load. The reload command re-reads the same fields and
 * pushes them into the existing managers. onDisable cancels the tasks before a final synchronous
 * save and closing the storage.
 */
package com.melrevio;

import org.bstats.bukkit.Metrics;
import com.melrevio.database.StatisticsStorage;
import com.melrevio.database.StorageFactory;
import com.melrevio.leaderboard.LeaderboardManager;
import com.melrevio.placeholder.MelreVioExpansion;
import com.melrevio.statistics.PeriodManager;
import com.melrevio.statistics.StatisticsManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * 戮首模式插件主类
 * <p>
 * 功能：击杀玩家后按概率掉落玩家头颅到背包，显示Title和Lore。
 * <p>
 * 击杀统计 + 数据库持久化 + 填充 {@link LeaderboardManager} 以提供排行榜占位符。
 */
public class MelreVio extends JavaPlugin implements Listener, CommandExecutor {
    
    /**
     * Configured base chance as a decimal clamped to 0.0–1.0; a kill only uses it when
     * vip-rates.yml has the VIP system disabled.
     */
    private double dropChance;
    private String language;
    private FileConfiguration langConfig;
    private String title;
    private String subtitle;
    private String loreLine1;
    private String loreLine2;
    private String cmdReloadSuccess;
    private String cmdReloadNoPerm;

    private VipRateManager vipRateManager;
    private UpdateChecker updateChecker;
    private static final int SPIGOT_RESOURCE_ID = 138148;

    private PeriodManager periodManager;
    private StatisticsManager statisticsManager;
    private LeaderboardManager leaderboardManager;
    /**
     * Scheduler id of the periodic save task, or -1 when none was started; onDisable and
     * restartStatsSaveTask both test this sentinel.
     */
    private int statsSaveTaskId = -1;
    /**
     * Handle of the one-off async load started in onEnable, kept so onDisable can cancel it if it
     * has not run yet.
     */
    private BukkitTask initialLoadTask = null;

    private int leaderboardTopSize;
    private String leaderboardEmptyName;
    private String leaderboardEmptyValue;
    private int leaderboardRefreshInterval;
    private String leaderboardTimezone;
    private long statsSaveIntervalSeconds;
    private String databaseType;
    private long syncIntervalSeconds;
    
    @Override
    public void onEnable() {
        saveDefaultConfig();
        loadLanguageFiles();
        reloadConfig();
        loadLanguageConfig();
        // Must follow loadLanguageConfig, because every message field is read through the
        // langConfig it sets, and must precede the managers below, which take the timezone, sizes
        // and intervals it fills in.
        loadConfigValues();

        vipRateManager = new VipRateManager(this);
        vipRateManager.load();

        periodManager = new PeriodManager(leaderboardTimezone);
        // One storage instance, chosen from config, is handed to statisticsManager for the
        // plugin's lifetime; the reload command never replaces it.
        StatisticsStorage storage = StorageFactory.create(this, getConfig());
        statisticsManager = new StatisticsManager(this, periodManager, storage);
        leaderboardManager = new LeaderboardManager(this, statisticsManager,
                leaderboardTopSize, leaderboardEmptyName, leaderboardEmptyValue, leaderboardRefreshInterval);
        leaderboardManager.start();

        startStatsSaveTask();

        // mysql 模式下启动 MySQL 同步任务
        if ("mysql".equalsIgnoreCase(databaseType)) {
            statisticsManager.startSyncTask(syncIntervalSeconds);
        }

        // Stored data is loaded off the main thread; the isEnabled check skips the leaderboard
        // refresh if the plugin was disabled before loading finished.
        initialLoadTask = getServer().getScheduler().runTaskAsynchronously(this, () -> {
            statisticsManager.load();
            if (isEnabled()) {
                leaderboardManager.refresh();
            }
        });

        getServer().getPluginManager().registerEvents(this, this);

        if (getCommand("melrevio") != null) {
            getCommand("melrevio").setExecutor(this);
        } else {
            getLogger().warning("Command 'melrevio' is not registered in plugin.yml!");
        }

        // The expansion is only built when PlaceholderAPI is present, and Throwable is caught so a
        // linkage error from that optional dependency logs a warning instead of failing enable.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                new MelreVioExpansion(this, statisticsManager, leaderboardManager).register();
                getLogger().info("PlaceholderAPI expansion registered.");
            } catch (Throwable t) {
                getLogger().log(Level.WARNING, "Failed to register PlaceholderAPI expansion", t);
            }
        }

        int pluginId = 33580;
        new Metrics(this, pluginId);

        updateChecker = new UpdateChecker(this, SPIGOT_RESOURCE_ID);
        // The check runs asynchronously, so isUpdateAvailable stays false until the response
        // arrives.
        updateChecker.checkForUpdates();

        getLogger().info("MelreVio plugin has been enabled!");
    }
    
    @Override
    public void onDisable() {
        // 取消首个异步加载任务
        if (initialLoadTask != null) {
            initialLoadTask.cancel();
            initialLoadTask = null;
        }
        // 取消定时任务
        if (statsSaveTaskId != -1) {
            getServer().getScheduler().cancelTask(statsSaveTaskId);
            statsSaveTaskId = -1;
        }
        // 停止自动同步任务
        if (statisticsManager != null) {
            statisticsManager.stopSyncTask();
        }
        // 停止排行榜刷新任务
        if (leaderboardManager != null) {
            leaderboardManager.stop();
        }
        // 同步保存一份（插件禁用后无法再调度异步任务）
        if (statisticsManager != null) {
            // Storage is closed only after this final save, which still writes through it.
            statisticsManager.saveSync();
            statisticsManager.closeStorage();
        }
        getLogger().info("MelreVio plugin has been disabled!");
    }

    /**
     * 启动定期异步保存统计数据的任务。
     */
    private void startStatsSaveTask() {
        // Seconds become server ticks at 20 per second, with a floor of one second: the default
        // 300 gives 6000 ticks, while 0 or a negative value gives 20. The same value is the
        // initial delay and the period, so the first save happens one interval after start.
        long ticks = Math.max(1L, statsSaveIntervalSeconds) * 20L;
        statsSaveTaskId = getServer().getScheduler().runTaskTimerAsynchronously(this,
                statisticsManager::saveAsync, ticks, ticks).getTaskId();
    }

    /**
     * Called on reload so a changed stats-save-interval takes effect; the old task is cancelled by
     * id and startStatsSaveTask overwrites statsSaveTaskId with the new one.
     */
    private void restartStatsSaveTask() {
        if (statsSaveTaskId != -1) {
            getServer().getScheduler().cancelTask(statsSaveTaskId);
        }
        startStatsSaveTask();
    }
    
    /**
     * Ensures the lang folder exists and extracts each bundled language file; files already on
     * disk are left untouched, so edits survive restarts.
     */
    private void loadLanguageFiles() {
        File langDir = new File(getDataFolder(), "lang");
        if (!langDir.exists()) {
            langDir.mkdirs();
        }
        copyLanguageFile("en.yml");
        copyLanguageFile("zh_cn.yml");
        copyLanguageFile("zh_tw.yml");
        copyLanguageFile("ja.yml");
        copyLanguageFile("ko.yml");
        copyLanguageFile("de.yml");
        copyLanguageFile("fr.yml");
        copyLanguageFile("ru.yml");
    }
    
    /**
     * Copies one file from the jar only if absent; a missing jar resource is skipped without a
     * message, and an IO failure is logged without stopping enable.
     */
    private void copyLanguageFile(String fileName) {
        File langFile = new File(getDataFolder(), "lang/" + fileName);
        if (!langFile.exists()) {
            try (InputStream inputStream = getResource("lang/" + fileName)) {
                if (inputStream != null) {
                    Files.copy(inputStream, langFile.toPath());
                }
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Failed to copy language file: " + fileName, e);
            }
        }
    }
    
    /**
     * A blank or missing language setting falls back to zh_cn. A missing file sets langConfig to
     * null, which makes every getLangString call return its built-in default.
     */
    private void loadLanguageConfig() {
        String configuredLang = getConfig().getString("language", "zh_cn");
        if (configuredLang == null || configuredLang.trim().isEmpty()) {
            configuredLang = "zh_cn";
        }
        this.language = configuredLang;
        File langFile = new File(getDataFolder(), "lang/" + configuredLang + ".yml");
        if (langFile.exists()) {
            langConfig = YamlConfiguration.loadConfiguration(langFile);
        } else {
            getLogger().warning("Language file not found: lang/" + configuredLang + ".yml, using config.yml values.");
            langConfig = null;
        }
    }
    
    private void loadConfigValues() {
        // Values outside 0–1 are clamped, e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0.
        dropChance = getConfig().getDouble("drop-chance", 0.05);
        if (dropChance < 0.0) {
            dropChance = 0.0;
        }
        if (dropChance > 1.0) {
            dropChance = 1.0;
        }
        title = getLangString("title", "&c&l斩首");
        subtitle = getLangString("subtitle", "&e&l玩家的头颅已放入背包");
        loreLine1 = getLangString("lore.line1", "&d✦ &6%player% 的头颅");
        loreLine2 = getLangString("lore.line2", "&a✧ &7击杀玩家获得");
        cmdReloadSuccess = getLangString("commands.reload.success", "&a配置已成功重新加载！");
        cmdReloadNoPerm = getLangString("commands.reload.no_permission", "&c你没有权限重新加载配置！");

        // Leaderboard
        leaderboardTopSize = getConfig().getInt("leaderboard.top-size", 10);
        leaderboardEmptyName = getLangString("leaderboard.empty-name", "暂无数据");
        leaderboardEmptyValue = getLangString("leaderboard.empty-value", "暂无数据");
        leaderboardRefreshInterval = getConfig().getInt("leaderboard.refresh-interval", 60);
        leaderboardTimezone = getConfig().getString("leaderboard.timezone", "Asia/Shanghai");
        statsSaveIntervalSeconds = getConfig().getLong("leaderboard.stats-save-interval", 300L);

        // An empty type becomes sqlite; only mysql, in any letter case, turns on the sync task in
        // onEnable and on reload.
        databaseType = getConfig().getString("database.type", "sqlite");
        if (databaseType == null || databaseType.trim().isEmpty()) {
            databaseType = "sqlite";
        }
        syncIntervalSeconds = getConfig().getLong("database.mysql.sync-interval", 0L);
        if (syncIntervalSeconds < 0L) syncIntervalSeconds = 0L;
    }
    
    /**
     * Returns the fallback when there is no language file, the key is absent, or its value reads
     * as null.
     */
    private String getLangString(String key, String fallback) {
        if (langConfig == null || !langConfig.contains(key)) {
            return fallback;
        }
        String value = langConfig.getString(key);
        return value != null ? value : fallback;
    }
    
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();

        // Only deaths credited to a player count; deaths without a killer return here before
        // anything is recorded.
        if (killer == null || !(killer instanceof Player)) {
            return;
        }

        // Record kill regardless of head drop
        statisticsManager.recordKill(killer.getUniqueId(), killer.getName());

        // With the VIP system enabled, this is the highest rate among groups whose permission the
        // killer holds, else the default from vip-rates.yml.
        double finalChance = vipRateManager.getDropChance(killer, dropChance);
        // nextDouble is in [0, 1), so a chance of 1.0 always drops and 0.0 never does; with 0.05,
        // a draw of 0.03 drops and 0.07 does not.
        if (new Random().nextDouble() < finalChance) {
            ItemStack head = createPlayerHead(victim);
            // With no empty slot, the head is dropped at the victim's location instead of being
            // added to the inventory.
            if (killer.getInventory().firstEmpty() != -1) {
                killer.getInventory().addItem(head);
            } else {
                victim.getLocation().getWorld().dropItemNaturally(victim.getLocation(), head);
            }
            sendTitle(killer, title, subtitle);
            // Heads are counted only when a head was produced, unlike kills, which are recorded
            // before the roll.
            statisticsManager.recordHead(killer.getUniqueId(), killer.getName());
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // 只向 OP 和拥有 melrevio.reload 权限的玩家发送通知
        if (!player.isOp() && !player.hasPermission("melrevio.reload")) {
            return;
        }

        // 检查是否有更新可用
        if (updateChecker != null && updateChecker.isUpdateAvailable()) {
            // The flag is set by the async check, so players joining before it completes get no
            // notice.
            String line1 = ChatColor.translateAlternateColorCodes('&',
                    "&7[&bMelreVio&7] &aUPDATE available:");
            String line2 = ChatColor.translateAlternateColorCodes('&',
                    "&b" + updateChecker.getResourceUrl());

            player.sendMessage(line1);
            player.sendMessage(line2);
            return;
        }
    }
    
    /**
     * Builds a head owned by the victim, named from lore.line1 with %player% replaced by the
     * victim's name, and with lore.line2 as its only lore line; if the item has no meta, a plain
     * head is returned.
     */
    private ItemStack createPlayerHead(Player victim) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta == null) {
            getLogger().warning("Failed to create player head: getItemMeta returned null for " + victim.getName());
            return head;
        }
        meta.setOwningPlayer(victim);
        String displayName = ChatColor.translateAlternateColorCodes('&', loreLine1.replace("%player%", victim.getName()));
        meta.setDisplayName(displayName);
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.translateAlternateColorCodes('&', loreLine2));
        meta.setLore(lore);
        head.setItemMeta(meta);
        return head;
    }
    
    /**
     * Fade-in, stay and fade-out are in ticks: 0.5, 3.5 and 1 second.
     */
    private void sendTitle(Player player, String title, String subtitle) {
        player.sendTitle(
                ChatColor.translateAlternateColorCodes('&', title),
                ChatColor.translateAlternateColorCodes('&', subtitle),
                10, 70, 20
        );
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only a single argument equal to reload, ignoring case, is handled; anything else returns
        // false, so Bukkit shows the command's usage.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (sender.hasPermission("melrevio.reload")) {
                // Same order as onEnable: config, then language, then values, so the messages use
                // a newly chosen language.
                reloadConfig();
                loadLanguageConfig();
                loadConfigValues();
                if (vipRateManager != null) {
                    vipRateManager.reload();
                }
                if (periodManager != null) {
                    // The managers get the new values in place rather than being recreated, so
                    // statistics already in memory are kept.
                    periodManager.setTimezone(leaderboardTimezone);
                }
                if (leaderboardManager != null) {
                    leaderboardManager.updateConfig(leaderboardTopSize, leaderboardEmptyName, leaderboardEmptyValue,
                            leaderboardRefreshInterval);
                }
                restartStatsSaveTask();
                // 重新加载同步任务
                if (statisticsManager != null) {
                    // Only the sync task follows a changed database.type; the storage chosen in
                    // onEnable stays in use.
                    if ("mysql".equalsIgnoreCase(databaseType)) {
                        statisticsManager.startSyncTask(syncIntervalSeconds);
                    } else {
                        statisticsManager.stopSyncTask();
                    }
                }
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', cmdReloadSuccess));
            } else {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', cmdReloadNoPerm));
            }
            // Returns true in both branches, since each already sends the sender a message.
            return true;
        }
        return false;
    }
}
