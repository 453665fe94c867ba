/*
 * Loads messages.yml from the data folder once at construction and again on each reloadMessages
 * call, replacing the held configuration; getMessages returns whichever load came last.
 */
package it.belmedor.maxPillars.utilities;

import it.belmedor.maxPillars.MaxPillars;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds messages.yml from the plugin's data folder.
 */
public class Messages {

    private final MaxPillars plugin;
    private FileConfiguration messages;

    public Messages(MaxPillars plugin) {
        this.plugin = plugin;
        reloadMessages();
    }

    public FileConfiguration getMessages() {
        return messages;
    }

    public void reloadMessages() {
        this.messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }
}
