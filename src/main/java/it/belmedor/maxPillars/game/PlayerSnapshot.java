/*
 * Saves a player's location, game mode, inventory, health, hunger and experience into an immutable
 * object, and later writes them back. capture reads all the values at once and copies the location
 * and the item arrays. restore applies them in a fixed order and then teleports the player. The
 * destination is the captured location, or a lobby read from the plugin configuration when the
 * lobby is enabled.
 */
package it.belmedor.maxPillars.game;

import it.belmedor.maxPillars.MaxPillars;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Snapshot of a player state, used to save and restore the player environment.
 */
public final class PlayerSnapshot {

    /**
     * Cloned at capture so this position stays put when the player moves; it is used only when the
     * lobby is disabled.
     */
    private final Location location;
    private final GameMode gameMode;

    /**
     * These are new arrays, but the ItemStack entries inside are the ones the inventory returned,
     * since an array clone is shallow.
     */
    private final ItemStack[] inventoryContents;
    private final ItemStack[] armorContents;
    private final ItemStack offHand;

    /**
     * Restored capped at the player's maximum health at restore time, not the maximum at capture.
     */
    private final double health;
    private final int foodLevel;
    private final float saturation;
    /**
     * The total points, the progress fraction within the level and the level are kept separately
     * because Bukkit stores each one on its own.
     */
    private final int totalExperience;
    private final float experience;
    private final int level;
    /**
     * Used only by restore, to read the lobby settings and look up the lobby world.
     */
    private final MaxPillars plugin;

    /**
     * Private, so instances are built only through capture.
     */
    private PlayerSnapshot(Location location, GameMode gameMode,
                           ItemStack[] inventoryContents,
                           ItemStack[] armorContents,
                           ItemStack offHand,
                           double health,
                           int foodLevel,
                           float saturation,
                           int totalExperience,
                           float experience,
                           int level, MaxPillars plugin) {
        this.location = location;
        this.gameMode = gameMode;
        this.inventoryContents = inventoryContents;
        this.armorContents = armorContents;
        this.offHand = offHand;
        this.health = health;
        this.foodLevel = foodLevel;
        this.saturation = saturation;
        this.totalExperience = totalExperience;
        this.experience = experience;
        this.level = level;
        this.plugin = plugin;
    }

    /**
     * Captures a snapshot of the player current state.
     *
     * @param player player whose state should be captured
     * @param plugin owning plugin instance
     * @return player snapshot
     */
    public static PlayerSnapshot capture(Player player, MaxPillars plugin) {
        return new PlayerSnapshot(
                player.getLocation().clone(),
                player.getGameMode(),
                player.getInventory().getContents().clone(),
                player.getInventory().getArmorContents().clone(),
                player.getInventory().getItemInOffHand().clone(),
                player.getHealth(),
                player.getFoodLevel(),
                player.getSaturation(),
                player.getTotalExperience(),
                player.getExp(),
                player.getLevel(),
                plugin
        );
    }

    /**
     * Restores the captured state into the player. The player is teleported to
     * the configured lobby when it is enabled, otherwise to the captured location.
     *
     * @param player player to restore
     */
    public void restore(Player player) {
        // Clearing first empties every slot, armor and off hand included, before the saved
        // contents are written back.
        player.getInventory().clear();
        player.getInventory().setContents(inventoryContents);
        player.getInventory().setArmorContents(armorContents);
        player.getInventory().setItemInOffHand(offHand);
        player.setGameMode(gameMode);

        // Falls back to 20 when the player has no max health attribute. Bukkit rejects health
        // above the maximum, so a captured 30 with a maximum of 20 restores 20.
        double maxHealth = 20.0D;
        if (player.getAttribute(Attribute.MAX_HEALTH) != null) {
            maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
        }
        player.setHealth(Math.min(health, maxHealth));

        player.setFoodLevel(foodLevel);
        player.setSaturation(saturation);
        // Experience is zeroed first and then the fraction, level and total are set, so values
        // left from the game do not mix with the captured ones.
        player.setTotalExperience(0);
        player.setExp(0.0f);
        player.setLevel(0);
        player.setExp(experience);
        player.setLevel(level);
        player.setTotalExperience(totalExperience);
        // A missing lobby.enabled key reads as false, which sends the player back to the captured
        // location.
        if(!plugin.getConfiguration().getConfig().getBoolean("lobby.enabled")) {
            player.teleport(this.location);
        } else {
            // Absent coordinate keys read as 0, and yaw and pitch are narrowed to float for the
            // Location constructor.
            String worldName = plugin.getConfiguration().getConfig().getString("lobby.world");
            World world = plugin.getServer().getWorld(worldName);
            double x = plugin.getConfiguration().getConfig().getDouble("lobby.x");
            double y = plugin.getConfiguration().getConfig().getDouble("lobby.y");
            double z = plugin.getConfiguration().getConfig().getDouble("lobby.z");
            float yaw = (float) plugin.getConfiguration().getConfig().getDouble("lobby.yaw");
            float pitch = (float) plugin.getConfiguration().getConfig().getDouble("lobby.pitch");

            plugin.getConfiguration().getConfig().set("lobby.enabled", true);
            plugin.getConfiguration().getConfig().set("lobby.x", x);
            plugin.getConfiguration().getConfig().set("lobby.y", y);
            plugin.getConfiguration().getConfig().set("lobby.z", z);
            plugin.getConfiguration().getConfig().set("lobby.yaw", yaw);
            plugin.getConfiguration().getConfig().set("lobby.pitch", pitch);

            player.teleport(new Location(world, x, y, z, yaw, pitch));
        }
        // Pushes the restored inventory to the client.
        player.updateInventory();
    }
}
