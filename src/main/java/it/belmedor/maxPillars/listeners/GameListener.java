/*
 * Sends the server's events to the game that holds the player, found through the game manager on
 * each event. Quits always go to the manager. Deaths eliminate a player only while the game is
 * PLAYING. Moves are cancelled for frozen players who change x or z. Placed blocks are recorded
 * against the placing player, and a break is allowed only on a recorded block, which is then
 * unmarked so the record holds just the blocks still standing.
 */
package it.belmedor.maxPillars.listeners;

import it.belmedor.maxPillars.MaxPillars;
import it.belmedor.maxPillars.game.Game;
import it.belmedor.maxPillars.states.GameState;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Hands the server's events to the game of the player; players in no game are left alone.
 */
public class GameListener implements Listener {

    private final MaxPillars plugin;

    public GameListener(MaxPillars plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // This is called for every quitting player without a game lookup, so the manager alone
        // decides what happens to a player in no game.
        plugin.getGameManager().handlePlayerQuit(event.getPlayer());
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        Game game = plugin.getGameManager().getGame(player);
        // A death in any other state eliminates nobody; GameTest kills a player before the round
        // starts and finds them still in ADVENTURE.
        if (game != null && game.getGameState() == GameState.PLAYING) {
            game.eliminatePlayer(player);
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Game game = plugin.getGameManager().getGame(event.getPlayer());
        if (game == null || !game.isFrozen(event.getPlayer().getUniqueId())) return;

        // Only walking off the spawn is stopped; turning the head stays free.
        Location from = event.getFrom();
        Location to = event.getTo();
        // Rotation keeps x and z, so it passes, and so does a change of y alone; GameTest moves a
        // frozen player to the spawn's x and z at y 66 without being stopped.
        if (from.getX() != to.getX() || from.getZ() != to.getZ()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Game game = plugin.getGameManager().getGame(event.getPlayer());
        if (game != null) {
            game.markBlockPlaced(event.getBlock(), event.getPlayer().getUniqueId());
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Game game = plugin.getGameManager().getGame(event.getPlayer());
        if (game == null) return;

        // Blocks placed by players may be broken; the arena's own stay.
        if (game.isPlacedBlock(event.getBlock())) {
            // Once unmarked, the same spot has to be placed again before it can be broken again.
            game.unmarkBlockPlaced(event.getBlock());
        } else {
            event.setCancelled(true);
        }
    }
}
