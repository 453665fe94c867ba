// Stand-in for Multiverse-Core 5's WorldManager (no registry here serves it): the main world
// "world" and the worlds Multiverse made, remembered across restarts in worlds.txt in its data
// folder, one name a line.
package org.mvplugins.multiverse.core.world;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.mvplugins.multiverse.core.event.world.MVWorldCreatedEvent;
import org.mvplugins.multiverse.core.event.world.MVWorldDeleteEvent;

public class WorldManager {

    private final Path listFile;
    private final Map<String, MultiverseWorld> worlds = new LinkedHashMap<>();

    public WorldManager(File dataFolder) {
        this.listFile = dataFolder.toPath().resolve("worlds.txt");
        try {
            List<String> names = Files.exists(listFile) ? Files.readAllLines(listFile) : List.of("world");
            for (String name : names) {
                if (!name.isBlank() && Bukkit.createWorld(WorldCreator.name(name)) != null) worlds.put(name, new MultiverseWorld(name));
            }
            save();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public Collection<MultiverseWorld> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    /** Makes and loads a world, then fires MVWorldCreatedEvent; null when the name is taken. */
    public MultiverseWorld createWorld(String name) throws IOException {
        if (worlds.containsKey(name) || Bukkit.createWorld(WorldCreator.name(name)) == null) return null;
        MultiverseWorld world = new MultiverseWorld(name);
        worlds.put(name, world);
        save();
        Bukkit.getPluginManager().callEvent(new MVWorldCreatedEvent(world));
        return world;
    }

    /** Fires MVWorldDeleteEvent, unloads the world and removes its folder; false when that cannot be done. */
    public boolean deleteWorld(String name) throws IOException {
        MultiverseWorld world = worlds.get(name);
        World bukkitWorld = Bukkit.getWorld(name);
        if (world == null || name.equals("world")) return false;
        Bukkit.getPluginManager().callEvent(new MVWorldDeleteEvent(world));
        if (bukkitWorld != null && !Bukkit.unloadWorld(bukkitWorld, false)) return false;
        worlds.remove(name);
        save();
        try (Stream<Path> paths = Files.walk(new File(Bukkit.getServer().getWorldContainer(), name).toPath())) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
        return true;
    }

    private void save() throws IOException {
        Files.createDirectories(listFile.getParent());
        Files.write(listFile, worlds.keySet());
    }
}
