// Stand-in for a Bukkit player (no registry here serves the API). What the server sends a player
// is printed on the console as "[NAME] text", titles marked as such; an operator holds every
// permission, other players none.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/**
 * Holds a player's state in plain fields that setters change directly; no events fire and nothing
 * reaches a client.
 */
public class Player implements CommandSender, OfflinePlayer {

    private static final double MAX_HEALTH = 20.0;

    private final String name;
    private final UUID uniqueId;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean online;
    private boolean op;
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = MAX_HEALTH;
    private int foodLevel = 20;
    private float saturation = 5.0f;
    private int totalExperience;
    private float exp;
    private int level;
    private Player killer;

    public Player(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Ignores the permission name, unlike Bukkit, which checks permission defaults and
        // attachments.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        if (online) Bukkit.getServer().print("[" + name + "] " + ChatColor.stripColor(message));
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (online) Bukkit.getServer().print("[" + name + "] (title) " + ChatColor.stripColor(title)
                + (subtitle == null || subtitle.isEmpty() ? "" : " / " + ChatColor.stripColor(subtitle)));
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Always true and fires no teleport event, unlike Bukkit, where a cancelled event makes it
     * fail.
     */
    public boolean teleport(Location destination) {
        this.location = destination.clone();
        return true;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Sends the inventory to the client; the stand-in has no client to send it to. */
    public void updateInventory() {
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Ignores which attribute is asked for and makes a new instance on each call, unlike
        // Bukkit.
        return new AttributeInstance(MAX_HEALTH);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        if (health < 0 || health > MAX_HEALTH) throw new IllegalArgumentException("Health must be between 0 and " + MAX_HEALTH);
        this.health = health;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public void setTotalExperience(int totalExperience) {
        this.totalExperience = totalExperience;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }
}
