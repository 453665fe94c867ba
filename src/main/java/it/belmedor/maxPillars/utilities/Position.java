package it.belmedor.maxPillars.utilities;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A place in an arena world without the world itself, so that it can be put in any copy of the
 * arena. Two positions with the same values are equal.
 */
public record Position(double x, double y, double z, float yaw, float pitch) {

    public static Position fromLocation(Location location) {
        return new Position(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    public Location toLocation(World world) {
        return new Location(world, x, y, z, yaw, pitch);
    }

    /** Writes the keys x, y, z, yaw and pitch, as the lobby's keys in config.yml. */
    public void save(ConfigurationSection section) {
        section.set("x", x);
        section.set("y", y);
        section.set("z", z);
        section.set("yaw", yaw);
        section.set("pitch", pitch);
    }

    /** Null for a missing section. */
    public static Position load(ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        return new Position(section.getDouble("x"), section.getDouble("y"), section.getDouble("z"),
                (float) section.getDouble("yaw"), (float) section.getDouble("pitch"));
    }
}
