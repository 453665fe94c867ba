/*
 * Turns a message key into finished chat text by looking it up in the messages configuration,
 * inserting the prefix and any placeholders, then converting ampersand colour codes.
 */
package it.belmedor.maxPillars.utilities;

import it.belmedor.maxPillars.MaxPillars;

import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Small helper that looks up messages from the messages configuration,
 * fills in placeholders and translates colour codes.
 */
public final class MessageUtil {

    private MessageUtil() {
    }

    public static String get(MaxPillars plugin, String key) {
        return get(plugin, key, Map.of());
    }

    /**
     * Example: "%prefix%&a%player% joined" with player=Steve becomes the prefix, then "Steve
     * joined" in green. The prefix is substituted before the caller's placeholders, and colour
     * codes are translated last, so codes in the prefix or in placeholder values are coloured too.
     */
    public static String get(MaxPillars plugin, String key, Map<String, String> placeholders) {
        String raw = plugin.getConfiguration().getMessages().getString(key);
        if (raw == null) {
            // A missing key returns visible red text naming the key instead of null, so callers
            // never need a null check.
            return ChatColor.RED + "Missing message: " + key;
        }

        String prefix = plugin.getConfiguration().getMessages().getString("prefix", "");
        raw = raw.replace("%prefix%", prefix);

        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            raw = raw.replace("%" + entry.getKey() + "%", entry.getValue());
        }

        return ChatColor.translateAlternateColorCodes('&', raw);
    }

    public static void send(MaxPillars plugin, CommandSender sender, String key) {
        send(plugin, sender, key, Map.of());
    }

    public static void send(MaxPillars plugin, CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(get(plugin, key, placeholders));
    }
}
