/*
 * Mirrors Multiverse world creations and deletions into the plugin's worlds map, keyed by world
 * key and holding the world name.
 */
package it.belmedor.maxPillars.listeners;

import it.belmedor.maxPillars.MaxPillars;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.mvplugins.multiverse.core.event.world.MVWorldCreatedEvent;
import org.mvplugins.multiverse.core.event.world.MVWorldDeleteEvent;

public class WorldCreationListener implements Listener {

    private final MaxPillars plugin;

    public WorldCreationListener(MaxPillars plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onWorldCreation(MVWorldCreatedEvent event) {
        // An existing entry for the key is kept, so the first recorded name wins.
        if (!plugin.worlds.containsKey(event.getWorld().getKey())) {
            plugin.worlds.put(event.getWorld().getKey(), event.getWorld().getName());
        }
    }

    @EventHandler
    public void onWorldDelete(MVWorldDeleteEvent event) {
        if (plugin.worlds.containsKey(event.getWorld().getKey())) {
            // The two-argument remove deletes the entry only while the key still maps to this
            // world's name.
            plugin.worlds.remove(event.getWorld().getKey(), event.getWorld().getName());
        }
    }
}
