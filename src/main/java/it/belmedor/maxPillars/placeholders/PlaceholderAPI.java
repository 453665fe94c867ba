/*
 * Serves two PlaceholderAPI values under the identifier maxpillars, read fresh on each request:
 * the player total from a static count on Game, and the number of games from the game manager.
 * Author and version come from the plugin's description.
 */
package it.belmedor.maxPillars.placeholders;

import it.belmedor.maxPillars.MaxPillars;
import it.belmedor.maxPillars.game.Game;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * Serves %maxpillars_playing% (players in games now) and %maxpillars_games% (games now).
 */
public class PlaceholderAPI extends PlaceholderExpansion {

    private final MaxPillars plugin;

    public PlaceholderAPI(MaxPillars plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "maxpillars";
    }

    @Override
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        return switch (params) {
            case "playing" -> String.valueOf(Game.getPlayingPlayersTotal());
            case "games" -> String.valueOf(plugin.getGameManager().getGameCount());
            // Returning null leaves any other key unreplaced, so %maxpillars_other% shows as
            // written, as LifecycleTest checks.
            default -> null;
        };
    }
}
