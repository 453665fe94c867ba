// The stand-in server's start and console (no registry here serves a Paper server): run from the
// folder that becomes the server's root with the plug-in jars as arguments, it loads the main
// world and the worlds Multiverse remembers, counts the stand-ins of Multiverse-Core, Vault and
// PlaceholderAPI as enabled plug-ins, loads and enables each jar, then carries out one console
// line a command on the main thread between ticks (20 a second) until "stop" or the end of the
// input. The console plays the players' part; the README lists its lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.mvplugins.multiverse.core.MultiverseCoreApi;

/**
 * Each console line is split on whitespace and dispatched by its first word, with any unrecognised
 * first word run as a plug-in command by the console sender. A runtime error from a line is
 * printed instead of ending the loop.
 */
public final class Console {

    private final Server server;
    private final CommandSender consoleSender;

    /** Starts a server in the root folder, printing to out, with the main world and the stand-in plug-ins. */
    public Console(File root, Consumer<String> out) {
        this.server = new Server(root, out);
        server.createWorld(WorldCreator.name("world"));
        MultiverseCoreApi.load(new File(root, "plugins/Multiverse-Core"));
        for (String name : List.of("Multiverse-Core", "Vault", "PlaceholderAPI")) server.getPluginManager().markEnabled(name);
        this.consoleSender = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                server.print(ChatColor.stripColor(message));
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }

            @Override
            public String getName() {
                return "CONSOLE";
            }
        };
    }

    public Server getServer() {
        return server;
    }

    /** Loads the plug-in that the class loader holds (its plugin.yml and classes) and enables it. */
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        JavaPlugin plugin = server.getPluginManager().loadPlugin(loader);
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    /** Disables the plug-ins, the last loaded first. */
    public void stop() {
        // Stopping here only disables the plug-ins, unlike a Paper server, which also kicks the
        // online players and saves the worlds when it stops.
        server.getPluginManager().disablePlugins();
    }

    /** Carries out one console line; a mistake in it is printed, not thrown. */
    public void run(String line) {
        List<String> words = new ArrayList<>(Arrays.asList(line.strip().split("\\s+")));
        if (line.endsWith(" ")) words.add("");
        try {
            dispatch(words);
        } catch (RuntimeException exception) {
            server.print("Error: " + exception.getMessage());
        }
    }

    private void dispatch(List<String> words) {
        switch (words.get(0)) {
            case "" -> { }
            case "login" -> {
                Player player = server.getPlayerRecord(words.get(1));
                if (player.isOnline()) throw new IllegalArgumentException(player.getName() + " is already online");
                player.setOnline(true);
                // Every login puts the player at the main world's spawn here, unlike a Paper
                // server, which returns a known player to the place where they last logged out.
                player.teleport(server.getWorld("world").getSpawnLocation());
                server.print(player.getName() + " joined the game");
                server.getPluginManager().callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                Player player = online(words.get(1));
                server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                player.setOnline(false);
                server.print(player.getName() + " left the game");
            }
            case "op" -> {
                server.getPlayerRecord(words.get(1)).setOp(true);
                server.print("Made " + words.get(1) + " a server operator");
            }
            case "as" -> command(online(words.get(1)), words.subList(2, words.size()));
            case "tab" -> {
                CommandSender sender = words.get(1).equals("console") ? consoleSender : online(words.get(1));
                List<String> args = words.subList(3, words.size());
                server.print(pluginCommand(words.get(2)).tabComplete(sender, words.get(2), args.toArray(String[]::new)).toString());
            }
            case "move" -> {
                Player player = online(words.get(1));
                World world = words.size() > 5 ? world(words.get(5)) : player.getWorld();
                Location from = player.getLocation();
                Location to = new Location(world, number(words.get(2)), number(words.get(3)), number(words.get(4)), from.getYaw(), from.getPitch());
                PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) player.teleport(to);
                server.print(player.getName() + (event.isCancelled() ? " cannot move there and stays at " : " is at ") + player.getLocation());
            }
            case "give" -> {
                Player player = online(words.get(1));
                ItemStack item = new ItemStack(material(words.get(2)), Integer.parseInt(words.get(3)));
                for (ItemStack left : player.getInventory().addItem(item).values()) player.getWorld().dropItemNaturally(player.getLocation(), left);
                server.print("Gave " + item + " to " + player.getName());
            }
            case "info" -> {
                Player player = online(words.get(1));
                List<String> items = new ArrayList<>();
                for (ItemStack item : player.getInventory().getContents()) if (item != null) items.add(item.toString());
                server.print(player.getName() + ": " + player.getLocation() + ", " + player.getGameMode() + ", health " + player.getHealth()
                        + ", food " + player.getFoodLevel() + ", level " + player.getLevel() + ", exp " + player.getExp() + ", items " + items);
            }
            case "kill" -> {
                Player player = online(words.get(1));
                player.setKiller(words.size() > 2 ? online(words.get(2)) : null);
                player.setHealth(0);
                server.print(player.getName() + " died");
                // Right after the death event the player is alive again with full health, in the
                // same place. A Paper server instead waits for the player to respawn and fires a
                // respawn event.
                server.getPluginManager().callEvent(new PlayerDeathEvent(player));
                player.setKiller(null);
                player.setHealth(player.getAttribute(Attribute.MAX_HEALTH).getValue());
            }
            case "place" -> {
                Player player = online(words.get(1));
                Block block = block(player.getWorld(), words);
                BlockState before = block.getState();
                block.setType(material(words.get(5)));
                BlockPlaceEvent event = new BlockPlaceEvent(block, player);
                server.getPluginManager().callEvent(event);
                if (event.isCancelled()) before.update(true, false);
                server.print(event.isCancelled() ? "The block was not placed" : "Placed " + block.getType());
            }
            case "break" -> {
                Player player = online(words.get(1));
                Block block = block(player.getWorld(), words);
                BlockBreakEvent event = new BlockBreakEvent(block, player);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) block.setType(Material.AIR);
                server.print(event.isCancelled() ? "The block was not broken" : "Broke the block");
            }
            case "setblock" -> block(world(words.get(1)), words).setType(material(words.get(5)));
            case "block" -> server.print(block(world(words.get(1)), words).getType().toString());
            case "mv" -> multiverse(words);
            case "papi" -> server.print(PlaceholderAPI.setPlaceholders(server.getPlayerRecord(words.get(1)), String.join(" ", words.subList(2, words.size()))));
            default -> command(consoleSender, words);
        }
    }

    private void multiverse(List<String> words) {
        try {
            boolean done = switch (words.get(1)) {
                case "create" -> MultiverseCoreApi.get().getWorldManager().createWorld(words.get(2)) != null;
                case "delete" -> MultiverseCoreApi.get().getWorldManager().deleteWorld(words.get(2));
                default -> throw new IllegalArgumentException("Usage: mv create|delete WORLD");
            };
            server.print((done ? "Done: " : "Could not ") + words.get(1) + " " + words.get(2));
        } catch (IOException exception) {
            throw new IllegalStateException(exception.toString(), exception);
        }
    }

    private void command(CommandSender sender, List<String> words) {
        pluginCommand(words.get(0)).execute(sender, words.get(0), words.subList(1, words.size()).toArray(String[]::new));
    }

    private PluginCommand pluginCommand(String name) {
        PluginCommand command = server.getPluginManager().getPluginCommand(name);
        if (command == null) throw new IllegalArgumentException("Unknown command: " + name);
        return command;
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) throw new IllegalArgumentException("No loaded world " + name);
        return world;
    }

    private Block block(World world, List<String> words) {
        return world.getBlockAt(Integer.parseInt(words.get(2)), Integer.parseInt(words.get(3)), Integer.parseInt(words.get(4)));
    }

    private static double number(String word) {
        return Double.parseDouble(word);
    }

    private static Material material(String name) {
        return Material.valueOf(name.toUpperCase());
    }

    public static void main(String[] args) throws InterruptedException {
        Console console = new Console(new File("").getAbsoluteFile(), System.out::println);
        for (String jar : args) {
            try {
                console.load(new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, Console.class.getClassLoader()));
            } catch (Exception exception) {
                console.server.getLogger().log(Level.SEVERE, "Could not load " + jar, exception);
            }
        }
        console.server.print("Done. Type a console line, or stop.");
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (IOException exception) {
                console.server.getLogger().log(Level.SEVERE, "Console input failed", exception);
            }
            input.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long next = System.nanoTime() + 50_000_000L;
            console.server.getScheduler().tick();
            for (String line; (line = input.poll()) != null; ) {
                if (line.strip().equals("stop")) {
                    console.stop();
                    return;
                }
                console.run(line);
            }
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
        }
    }
}
