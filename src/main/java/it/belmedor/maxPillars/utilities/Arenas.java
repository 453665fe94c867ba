/*
 * Keeps every arena in memory, keyed by world name, and mirrors them in arenas.yml in the plugin
 * data folder. The file is read once at construction and again on reload. Each save or removal
 * rewrites the whole file from the map.
 */
package it.belmedor.maxPillars.utilities;

import it.belmedor.maxPillars.MaxPillars;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class Arenas {

    private final MaxPillars plugin;
    /**
     * LinkedHashMap keeps the file's order, so persist writes arenas back in the order they were
     * read or added.
     */
    private final Map<String, Arena> arenas;
    private File file;

    public Arenas(MaxPillars plugin) {
        this.plugin = plugin;
        this.arenas = new LinkedHashMap<>();
        this.file = new File(plugin.getDataFolder(), "arenas.yml");

        load();
    }

    private void load() {
        // Clearing first means that on reload, arenas deleted from the file also disappear from
        // memory.
        arenas.clear();
        FileConfiguration configuration = YamlConfiguration.loadConfiguration(file);

        for (String worldName : configuration.getKeys(false)) {
            ConfigurationSection section = configuration.getConfigurationSection(worldName);
            arenas.put(worldName, Arena.load(worldName, section));
        }
    }

    public void reloadArenas() {
        this.file = new File(plugin.getDataFolder(), "arenas.yml");
        load();
    }

    public Arena getOrCreateArena(String worldName) {
        // A newly created arena lives only in memory until saveArena is called with it.
        return arenas.computeIfAbsent(worldName, Arena::new);
    }

    public Arena getArena(String worldName) {
        return arenas.get(worldName);
    }

    public boolean hasArena(String worldName) {
        return arenas.containsKey(worldName);
    }

    public Collection<Arena> getArenas() {
        // A live view of the map, so it reflects later additions and removals.
        return arenas.values();
    }

    public void saveArena(Arena arena) {
        Objects.requireNonNull(arena, "arena");
        arenas.put(arena.getWorldName(), arena);
        persist();
    }

    public void removeArena(String worldName) {
        arenas.remove(worldName);
        persist();
    }

    private void persist() {
        YamlConfiguration configuration = new YamlConfiguration();
        for (Arena arena : arenas.values()) {
            ConfigurationSection section = configuration.createSection(arena.getWorldName());
            arena.save(section);
        }

        // A failed write is only logged, leaving the in-memory change in place while the file
        // keeps its old contents.
        try {
            configuration.save(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save arenas.yml", exception);
        }
    }
}
