// Stand-in for a Bukkit world (no registry here serves the API). A world is a folder in the
// server's root; its blocks are kept in blocks.txt there, one "x y z MATERIAL" line a block that
// is not AIR, read when the world loads and written when a block changes, so that a copy of the
// folder is a copy of the world. uid.dat holds the world's id and session.lock marks it in use.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class World {

    private final String name;
    private final File folder;
    private final UUID uid;
    private final Map<String, Material> blocks = new TreeMap<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private long time;

    /** Loads the world in the folder, or makes a new one there: spawn 0.5 65 0.5 on a STONE block. */
    public World(String name, File folder) {
        this.name = name;
        this.folder = folder;
        try {
            Path blockFile = folder.toPath().resolve("blocks.txt");
            if (Files.exists(blockFile)) {
                for (String line : Files.readAllLines(blockFile)) {
                    int split = line.lastIndexOf(' ');
                    if (split > 0) blocks.put(line.substring(0, split), Material.valueOf(line.substring(split + 1)));
                }
            } else {
                Files.createDirectories(folder.toPath());
                setType(0, 64, 0, Material.STONE);
            }
            Path uidFile = folder.toPath().resolve("uid.dat");
            if (!Files.exists(uidFile)) Files.writeString(uidFile, UUID.randomUUID().toString());
            this.uid = UUID.fromString(Files.readString(uidFile).trim());
            Files.writeString(folder.toPath().resolve("session.lock"), String.valueOf(ProcessHandle.current().pid()));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public File getWorldFolder() {
        return folder;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 65, 0.5);
    }

    public int getMinHeight() {
        return -64;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(x + " " + y + " " + z, Material.AIR);
    }

    public synchronized void setType(int x, int y, int z, Material type) {
        if (type.isAir()) blocks.remove(x + " " + y + " " + z);
        else blocks.put(x + " " + y + " " + z, type);
        List<String> lines = new ArrayList<>();
        blocks.forEach((key, material) -> lines.add(key + " " + material));
        try {
            Files.write(folder.toPath().resolve("blocks.txt"), lines);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Leaves the item on the ground at the location; the stand-in only says so on the console. */
    public void dropItemNaturally(Location location, ItemStack item) {
        Bukkit.getServer().print("[" + name + "] " + item + " dropped at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
    }
}
