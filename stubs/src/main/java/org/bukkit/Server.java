// Stand-in for the Paper server (no registry here serves it, and the game itself is not rebuilt):
// its root folder, loaded worlds, players, plug-ins, scheduler and services, and the log printed
// one line a record.
package org.bukkit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final File worldContainer;
    private final Consumer<String> out;
    private final Thread mainThread = Thread.currentThread();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Logger logger = Logger.getLogger("Server");

    /** A server whose root is the folder given, printing to out; the thread that makes it is the main thread. */
    public Server(File worldContainer, Consumer<String> out) {
        this.worldContainer = worldContainer;
        this.out = out;
        this.pluginManager = new PluginManager(new File(worldContainer, "plugins"));
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
    }

    /** Prints a line on the console. */
    public void print(String line) {
        out.accept(line);
    }

    public Logger getLogger() {
        return logger;
    }

    public File getWorldContainer() {
        return worldContainer;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    /** Loads the world in the folder of that name in the root, or makes it; a world whose uid.dat matches a loaded one is refused. */
    public World createWorld(WorldCreator creator) {
        if (worlds.containsKey(creator.name())) return worlds.get(creator.name());
        World world = new World(creator.name(), new File(worldContainer, creator.name()));
        for (World loaded : worlds.values()) {
            if (loaded.getUID().equals(world.getUID())) {
                logger.severe("World " + creator.name() + " is a duplicate of another world and has been prevented from loading");
                return null;
            }
        }
        worlds.put(creator.name(), world);
        logger.info("Loaded world " + creator.name());
        return world;
    }

    /** Drops a loaded world; refused while a player is in it. */
    public boolean unloadWorld(World world, boolean save) {
        if (world == null || getOnlinePlayers().stream().anyMatch(player -> player.getWorld() == world)) return false;
        return worlds.remove(world.getName(), world);
    }

    /** The player of that name, made with the id an offline-mode server gives it if it never joined. */
    public Player getPlayerRecord(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return players.computeIfAbsent(uuid, id -> new Player(name, id));
    }

    public Collection<Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (Player player : players.values()) if (player.isOnline()) online.add(player);
        return online;
    }

    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public Player getPlayer(UUID uuid) {
        Player player = players.get(uuid);
        return player != null && player.isOnline() ? player : null;
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = players.get(uuid);
        return player != null ? player : new Player(null, uuid);
    }
}
