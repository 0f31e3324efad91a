// Stand-in for a Bukkit server, the host's part only: it loads one plugin and drives it from console lines.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Makes plugins/ in its folder, loads the plugin (a jar, or a folder of classes) in a class loader of
 * its own with plugin.yml's libraries from the local Maven repository, stands in for PlaceholderAPI
 * and enables the plugin. Everything the plugin says, logs or sends a player is printed to out.
 */
public class StandinServer implements Server, PluginManager, BukkitScheduler {

    private static final String CONSOLE_HELP = "Console commands: join NAME, op NAME, perm NAME NODE, "
            + "kill KILLER VICTIM, fill NAME, inv NAME, papi NAME TEXT, as NAME COMMAND..., COMMAND..., stop";

    private final File pluginFile;
    private final File pluginsFolder;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("Server");
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, StandinPlayer> players = new LinkedHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Server scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Integer, Future<?>> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger nextTaskId = new AtomicInteger(1);
    private JavaPlugin plugin;

    private final World world = new World() {
        @Override
        public String getName() {
            return "world";
        }

        @Override
        public void dropItemNaturally(Location location, ItemStack item) {
            out.println("dropped at " + location + ": " + describe(item));
        }
    };

    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            out.println(message);
        }
    };

    public StandinServer(File pluginFile, File folder, PrintStream out) {
        this.pluginFile = pluginFile;
        this.pluginsFolder = new File(folder, "plugins");
        this.out = out;
        SimpleFormatter formatter = new SimpleFormatter();
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** java -jar bukkit-api-standin-1.0-server.jar PLUGIN.jar, in the folder that gets plugins/. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar bukkit-api-standin-1.0-server.jar PLUGIN.jar");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandinServer server = new StandinServer(new File(args[0]), new File("."), out);
        server.start();
        out.println(CONSOLE_HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.dispatch(line);
        }
        server.stop();
    }

    public void start() throws Exception {
        pluginsFolder.mkdirs();
        Bukkit.setServer(this);
        URL pluginUrl = pluginFile.toURI().toURL();
        PluginDescriptionFile description;
        try (URLClassLoader jarOnly = new URLClassLoader(new URL[] {pluginUrl}, null);
             InputStream in = jarOnly.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml in " + pluginFile);
            }
            description = new PluginDescriptionFile(in);
        }
        List<URL> classPath = new ArrayList<>(List.of(pluginUrl));
        String repository = System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository");
        for (String library : description.getLibraries()) {
            String[] coordinates = library.split(":");
            File jar = new File(repository, coordinates[0].replace('.', '/') + "/" + coordinates[1] + "/"
                    + coordinates[2] + "/" + coordinates[1] + "-" + coordinates[2] + ".jar");
            if (!jar.isFile()) {
                logger.warning("Library " + library + " is not in the local Maven repository: " + jar);
            }
            classPath.add(jar.toURI().toURL());
        }
        ClassLoader loader = new URLClassLoader(classPath.toArray(new URL[0]), getClass().getClassLoader());

        JavaPlugin placeholderApi = new JavaPlugin() { };
        placeholderApi.init(this, new PluginDescriptionFile(new ByteArrayInputStream(
                "name: PlaceholderAPI\nversion: stand-in\nmain: none\n".getBytes(StandardCharsets.UTF_8))),
                new File(pluginsFolder, "PlaceholderAPI"));
        placeholderApi.setEnabled(true);
        plugins.put("PlaceholderAPI", placeholderApi);

        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        plugins.put(description.getName(), plugin);
        logger.info("Enabling " + description.getName() + " v" + description.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + description.getName(), t);
            disablePlugin();
        }
    }

    /** Disables the plugin, then ends the timers and waits up to 5 s for running tasks. */
    public void stop() {
        disablePlugin();
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        listeners.clear();
        PlaceholderAPI.unregisterAll();
    }

    private void disablePlugin() {
        if (plugin == null || !plugin.isEnabled()) {
            return;
        }
        logger.info("Disabling " + plugin.getDescription().getName());
        try {
            plugin.setEnabled(false);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getName(), t);
        }
    }

    /** Runs one console line. */
    public void dispatch(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "":
                    break;
                case "join":
                    callEvent(new PlayerJoinEvent(player(words[1])));
                    break;
                case "op":
                    player(words[1]).op = true;
                    break;
                case "perm":
                    player(words[1]).permissions.add(words[2]);
                    break;
                case "kill":
                    StandinPlayer victim = player(words[2]);
                    victim.killer = player(words[1]);
                    callEvent(new PlayerDeathEvent(victim));
                    victim.killer = null;
                    break;
                case "fill":
                    PlayerInventory inventory = player(words[1]).getInventory();
                    while (inventory.firstEmpty() != -1) {
                        inventory.addItem(new ItemStack(Material.STONE));
                    }
                    break;
                case "inv":
                    printInventory(player(words[1]));
                    break;
                case "papi":
                    out.println(PlaceholderAPI.setPlaceholders(player(words[1]), line.trim().split("\\s+", 3)[2]));
                    break;
                case "as":
                    runCommand(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
                    break;
                default:
                    runCommand(console, words);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            out.println("Missing arguments. " + CONSOLE_HELP);
        }
    }

    private void runCommand(CommandSender sender, String[] words) {
        String label = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        PluginCommand command = plugin == null ? null : plugin.getCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command: " + label + ". " + CONSOLE_HELP);
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + String.join(" ", words) + "'", e);
        }
    }

    private void printInventory(StandinPlayer player) {
        ItemStack[] contents = player.getInventory().getContents();
        boolean empty = true;
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                out.println(player.getName() + " slot " + slot + ": " + describe(contents[slot]));
                empty = false;
            }
        }
        if (empty) {
            out.println(player.getName() + " has no items");
        }
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        OfflinePlayer owner = meta instanceof SkullMeta ? ((SkullMeta) meta).getOwningPlayer() : null;
        return item.getType()
                + (owner != null ? " owner=" + owner.getName() : "")
                + (meta.getDisplayName() != null ? " name=" + meta.getDisplayName() : "")
                + (meta.getLore() != null ? " lore=" + meta.getLore() : "");
    }

    /** Hands the event to each registered @EventHandler method that takes its type. */
    public void callEvent(Object event) {
        for (Listener listener : listeners) {
            // Only public methods, inherited ones included, are found. Bukkit also finds a
            // listener class's own non-public handlers and orders handlers by priority, which this
            // loop ignores.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                        logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                                + " to " + listener.getClass().getName(), cause);
                    }
                }
            }
        }
    }

    /** The player of that name, made on first use with a place of their own. */
    public synchronized StandinPlayer player(String name) {
        return players.computeIfAbsent(name,
                newName -> new StandinPlayer(newName, new Location(world, players.size() * 10, 64, 0)));
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public synchronized Collection<? extends Player> getOnlinePlayers() {
        // Every name that has ever been used counts as online, since players are never removed,
        // unlike Bukkit, where players leave on quit.
        return new ArrayList<>(players.values());
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean getOnlineMode() {
        // The value is fixed at offline mode, where Bukkit reports the server's setting.
        return false;
    }

    @Override
    public String getVersion() {
        // The version is a fixed text, unlike Bukkit's server version string.
        return "stand-in";
    }

    @Override
    public String getName() {
        return "StandinServer";
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored. Bukkit refuses listeners from a disabled plugin and
        // drops a plugin's listeners when it is disabled; here they stay until stop.
        listeners.add(listener);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The task runs on a pool thread, alongside the console thread, after no delay. Bukkit
        // runs it on the main server thread at the next tick.
        return schedule(plugin, task, 0L, 0L);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0L, 0L);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period);
    }

    @Override
    public void cancelTask(int taskId) {
        Future<?> future = tasks.remove(taskId);
        if (future != null) {
            future.cancel(false);
        }
    }

    /** Each task runs on a thread of the pool; a period of 0 or less runs it once. */
    private BukkitTask schedule(Plugin owner, Runnable task, long delayTicks, long periodTicks) {
        int taskId = nextTaskId.getAndIncrement();
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, owner.getDescription().getName()
                        + " generated an exception while executing task " + taskId, t);
            }
        };
        // Ticks become wall-clock time at 50 ms each, so a delay of 20 ticks waits 1000 ms. This
        // is not tied to any tick loop as it is in Bukkit.
        long delay = Math.max(0L, delayTicks) * 50L;
        tasks.put(taskId, periodTicks > 0
                ? executor.scheduleAtFixedRate(guarded, delay, periodTicks * 50L, TimeUnit.MILLISECONDS)
                : executor.schedule(guarded, delay, TimeUnit.MILLISECONDS));
        return new BukkitTask() {
            @Override
            public int getTaskId() {
                return taskId;
            }

            @Override
            public void cancel() {
                cancelTask(taskId);
            }
        };
    }

    /** A player on this server, with the UUID an offline-mode server gives that name. */
    public final class StandinPlayer implements Player {

        private final String name;
        private final UUID uuid;
        private final Location location;
        private final PlayerInventory inventory = new PlayerInventory();
        private final Set<String> permissions = ConcurrentHashMap.newKeySet();
        private volatile boolean op;
        private volatile Player killer;

        private StandinPlayer(String name, Location location) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.location = location;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Player getKiller() {
            return killer;
        }

        @Override
        public PlayerInventory getInventory() {
            return inventory;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public boolean hasPermission(String node) {
            // Permission defaults declared in plugin.yml are ignored, unlike Bukkit. A non-op has
            // only the nodes added by the perm console command, and an op has every node, even
            // those Bukkit gives ops false by default.
            return op || permissions.contains(node);
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        @Override
        public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
            out.println("[" + name + "] title: " + title + " | subtitle: " + subtitle);
        }
    }
}
