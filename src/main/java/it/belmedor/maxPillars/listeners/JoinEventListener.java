/*
 * Makes sure every player joining the server has an account with the star currency service,
 * creating one only when none exists.
 */
package it.belmedor.maxPillars.listeners;

import it.belmedor.maxPillars.MaxPillars;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class JoinEventListener implements Listener {

    private final MaxPillars plugin;

    public JoinEventListener(MaxPillars plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Returns early when no currency service is available, so joins still work without it.
        if (plugin.getStarCurrency() == null) return;

        if (!plugin.getStarCurrency().hasAccount(event.getPlayer())) {
            plugin.getStarCurrency().createPlayerAccount(event.getPlayer());
        }
    }
}
