/*
 * Builds the message store and the arena store when constructed and exposes them with the plugin's
 * main config. Reloading refreshes the main config, messages and arenas in turn.
 */
package it.belmedor.maxPillars.utilities;

import it.belmedor.maxPillars.MaxPillars;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * This class is for various configurations.
 */
public class Config {

    private final MaxPillars plugin;

    private final Messages messages;
    private final Arenas arenas;

    public Config(MaxPillars plugin) {

        this.plugin = plugin;

        this.messages = new Messages(plugin);
        this.arenas = new Arenas(plugin);
    }

    public FileConfiguration getMessages() {
        return messages.getMessages();
    }

    public FileConfiguration getConfig() {
        return plugin.getConfig();
    }

    public Arenas getArenas() {
        return arenas;
    }

    public void reloadConfiguration() {

        plugin.reloadConfig();
        messages.reloadMessages();
        arenas.reloadArenas();
    }
}
