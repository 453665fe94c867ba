/*
 * Holds one arena's setup in memory, keyed by world name: an optional waiting position and an
 * ordered list of spawn points. It reads and writes that data to a configuration section, so an
 * arena written by save can be rebuilt by load with its spawn order kept.
 */
package it.belmedor.maxPillars.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Represents an arena configuration for the plugin. Arenas are keyed by the world name
 * and hold an optional waiting position together with a list of spawn points.
 */
public final class Arena {

    private final String worldName;
    private Position waitingPosition;
    /**
     * Kept in insertion order, which is the order save numbers them and load restores them.
     */
    private final List<Position> spawnPoints;

    public Arena(String worldName) {
        this.worldName = Objects.requireNonNull(worldName, "worldName");
        this.waitingPosition = null;
        this.spawnPoints = new ArrayList<>();
    }

    /**
     * Takes the list as given without copying it, so callers must pass a list this arena alone
     * owns, as copy does.
     */
    private Arena(String worldName, Position waitingPosition, List<Position> spawnPoints) {
        this.worldName = worldName;
        this.waitingPosition = waitingPosition;
        this.spawnPoints = spawnPoints;
    }

    public String getWorldName() {
        return worldName;
    }

    /**
     * The spawn list is new, so adding or removing spawns on the copy leaves the original alone,
     * but the Position objects themselves are shared.
     */
    public Arena copy() {
        return new Arena(worldName, waitingPosition, new ArrayList<>(spawnPoints));
    }

    public Position getWaitingPosition() {
        return waitingPosition;
    }

    public void setWaitingPosition(Position waitingPosition) {
        this.waitingPosition = waitingPosition;
    }

    public List<Position> getSpawnPoints() {
        // List.copyOf returns an unmodifiable snapshot, so spawns can only be changed through
        // addSpawnPoint and removeSpawnPoint.
        return List.copyOf(spawnPoints);
    }

    public void addSpawnPoint(Position position) {
        this.spawnPoints.add(Objects.requireNonNull(position, "position"));
    }

    /**
     * Takes the number shown to users: 1 removes the first spawn, while 0 or a number above the
     * count returns false and changes nothing.
     */
    public boolean removeSpawnPoint(int oneBasedIndex) {
        int index = oneBasedIndex - 1;
        if (index < 0 || index >= this.spawnPoints.size()) {
            return false;
        }

        spawnPoints.remove(index);
        return true;
    }

    /**
     * A game needs at least two spawn points, one per player, since capacity equals the spawn
     * count.
     */
    public boolean isReady() {
        return this.spawnPoints.size() >= 2;
    }

    public int getCapacity() {
        return spawnPoints.size();
    }

    public void save(ConfigurationSection section) {
        section.set("waiting_location.enabled", waitingPosition != null);
        if (waitingPosition != null) {
            ConfigurationSection waitingSection = section.createSection("waiting_location.positions");
            waitingPosition.save(waitingSection);
        } else {
            section.set("waiting_location.positions", null);
        }

        // Clearing the old spawn section first stops stale entries from remaining, for example key
        // 3 after shrinking from three spawns to two.
        section.set("game_spawn_locations", null);
        for (int index = 0; index < spawnPoints.size(); index++) {
            ConfigurationSection spawnSection = section.createSection("game_spawn_locations." + (index + 1));
            spawnPoints.get(index).save(spawnSection);
        }
    }

    /**
     * A null section yields an empty arena with no waiting position, so worlds without saved data
     * still load.
     */
    public static Arena load(String worldName, ConfigurationSection section) {
        Arena arena = new Arena(worldName);
        if (section == null) {
            return arena;
        }

        boolean waitingEnabled = section.getBoolean("waiting_location.enabled", false);
        if (waitingEnabled) {
            Position position = Position.load(section.getConfigurationSection("waiting_location.positions"));
            arena.setWaitingPosition(position);
        }

        ConfigurationSection spawnsSection = section.getConfigurationSection("game_spawn_locations");
        if (spawnsSection != null) {
            spawnsSection.getKeys(false).stream()
                    .sorted((a, b) -> {
                        try {
                            return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
                        } catch (NumberFormatException exception) {
                            return a.compareTo(b);
                        }
                    })
                    .forEach(key -> {
                        Position position = Position.load(spawnsSection.getConfigurationSection(key));
                        // Entries whose position fails to load are skipped, so later spawns move
                        // up in numbering on the next save.
                        if (position != null) {
                            arena.addSpawnPoint(position);
                        }
                    });
        }

        return arena;
    }

}
