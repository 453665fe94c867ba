package it.belmedor.maxPillars.game;

import it.belmedor.maxPillars.MaxPillars;
import it.belmedor.maxPillars.states.GameState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.mvplugins.multiverse.core.world.MultiverseWorld;

/**
 * Keeps track of all the {@link Game games} currently managed by the plugin
 * and the relationship between players and games.
 *
 * <p>Methods that change state must be called from the main server thread.</p>
 */
public final class GameManager {

    /**
     * Delay between join attempts in server ticks. With 60 retries, a queued join gives up after
     * 600 ticks, about 30 seconds at 20 ticks per second.
     */
    private static final long JOIN_RETRY_DELAY = 10L;
    private static final int MAX_JOIN_RETRIES = 60;
    private final MaxPillars plugin;
    /**
     * Keyed by cloned world UUID, the same key getGameByUUID and deleteGame use.
     */
    private final Map<UUID, Game> games;
    /**
     * Keyed by player UUID. A player appears here only once the game reports them as playing.
     */
    private final Map<UUID, Game> playerGames;
    /**
     * Holds at most one queued retry task per player. Every scheduling path cancels the old entry
     * first.
     */
    private final Map<UUID, BukkitTask> pendingJoins;

    /**
     * Creates a new {@link GameManager}.
     *
     * @param plugin owning plugin instance
     */
    public GameManager(MaxPillars plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.games = new ConcurrentHashMap<>();
        this.playerGames = new ConcurrentHashMap<>();
        this.pendingJoins = new ConcurrentHashMap<>();
    }

    /**
     * Creates and registers a new {@link Game}.
     *
     * @param arena arena used as the template world
     * @return created game
     */
    public Game createGame(MultiverseWorld arena) {
        requireMainThread();

        Objects.requireNonNull(arena, "arena");

        Game game = new Game(plugin, arena);
        games.put(game.getClonedWorldUUID(), game);
        return game;
    }

    /**
     * Joins the player to a {@link Game} for the arena, unless the player is
     * already in one.
     *
     * @param player player that should join
     * @param arena arena used as the template world
     */
    public void createGameAndJoin(Player player, MultiverseWorld arena) {
        requireMainThread();

        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(arena, "arena");

        if (playerGames.containsKey(player.getUniqueId())) return;

        joinGame(player, arena);
    }

    /**
     * Makes the player join the suitable existing {@link Game} or creates a new
     * one if needed.
     *
     * @param player player that should join
     * @param arena arena used as the template world
     * @return {@code true} if the player has already been recorded as joined
     * synchronously, {@code false} otherwise. The player may still fail to join
     * if the current game has become full.
     */
    public boolean joinGame(Player player, MultiverseWorld arena) {
        requireMainThread();

        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(arena, "arena");

        UUID playerUUID = player.getUniqueId();
        if (playerGames.containsKey(playerUUID)) return false;

        Game game = findOrCreateGame(arena);
        // makePlayerJoin does not always add the player. Only isPlayerPlaying decides whether the
        // join took effect right away.
        game.makePlayerJoin(player);

        if (game.isPlayerPlaying(playerUUID)) {
            playerGames.put(playerUUID, game);
            // A retry queued by an earlier call is no longer needed once the player is assigned.
            cancelPendingJoin(playerUUID);
            return true;
        }

        // The join did not take effect yet, so it is retried against this same game rather than
        // searching again.
        scheduleJoinRetry(player, game, 0);
        return false;
    }

    /**
     * Chooses a WAITING or STARTING game of the same arena name whose world exists and has a free
     * slot. Otherwise it takes a CREATING game, and as a last resort a new one. A CREATING game is
     * returned without a capacity check.
     */
    private Game findOrCreateGame(MultiverseWorld arena) {
        requireMainThread();

        Game creatingGame = null;

        for (Game game : games.values()) {
            if (!game.getArena().getName().equals(arena.getName())) continue;

            GameState state = game.getGameState();

            if ((state == GameState.WAITING || state == GameState.STARTING) && game.isClonedWorldCreated()) {
                // For example, with capacity 8 and 8 playing players, this game is skipped.
                if (game.getPlayingPlayers().size() < game.getCapacity()) {
                    return game;
                }
            } else if (state == GameState.CREATING) {
                creatingGame = game;
            }
        }

        if (creatingGame != null) {
            return creatingGame;
        }

        return createGame(arena);
    }

    /**
     * Returns without scheduling once attempt reaches 60. The player then stays unassigned and
     * only a warning is logged.
     */
    private void scheduleJoinRetry(Player player, Game game, int attempt) {
        requireMainThread();

        UUID playerUUID = player.getUniqueId();
        cancelPendingJoin(playerUUID);

        if (attempt >= MAX_JOIN_RETRIES) {
            plugin.getLogger().warning("Player " + player.getName() + " could not join game " + game.getClonedWorldName() + " after " + MAX_JOIN_RETRIES + " attempts.");
            return;
        }

        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The task has fired, so its entry is removed before any early return.
            pendingJoins.remove(playerUUID);

            Player onlinePlayer = Bukkit.getPlayer(playerUUID);
            if (onlinePlayer == null) return;
            if (playerGames.containsKey(playerUUID)) return;
            // Stops if the game was removed from the manager while the join was queued.
            if (!games.containsValue(game)) return;

            game.makePlayerJoin(onlinePlayer);

            if (game.isPlayerPlaying(playerUUID)) {
                playerGames.put(playerUUID, game);
                return;
            }

            // Uses the fresh Player reference looked up by UUID for the next attempt.
            scheduleJoinRetry(onlinePlayer, game, attempt + 1);
        }, JOIN_RETRY_DELAY);

        // Stored after scheduling. The task runs on the main thread at least 10 ticks later, so
        // this put always happens before it can remove itself.
        pendingJoins.put(playerUUID, task);
    }

    /**
     * Makes the player leave their current {@link Game}.
     *
     * <p>If the game is currently running and the player was still alive, the
     * player is eliminated before leaving.</p>
     *
     * @param player player that should leave
     */
    public void leaveGame(Player player) {
        requireMainThread();

        Objects.requireNonNull(player, "player");

        UUID playerUUID = player.getUniqueId();
        // A queued join is cancelled even when the player was never assigned.
        cancelPendingJoin(playerUUID);

        Game game = playerGames.remove(playerUUID);
        if (game == null) {
            // A player queued for a game whose world is still being copied leaves its queue.
            games.values().forEach(queued -> queued.makePlayerLeave(player));
            return;
        }

        // Elimination runs before makePlayerLeave, while the game still lists the player.
        eliminateIfAliveAndPlaying(player, game);
        game.makePlayerLeave(player);
    }

    /**
     * Resolves the {@link Game} associated with the player.
     *
     * @param player player to resolve
     * @return associated game or {@code null} if not found
     */
    public Game getGame(Player player) {
        Objects.requireNonNull(player, "player");

        return getGame(player.getUniqueId());
    }

    /**
     * Resolves the {@link Game} linked to the player UUID.
     *
     * @param playerUUID player UUID to resolve
     * @return associated game or {@code null} if not found
     */
    public Game getGame(UUID playerUUID) {
        Objects.requireNonNull(playerUUID, "playerUUID");

        return playerGames.get(playerUUID);
    }

    /**
     * Resolves the {@link Game} managing the given cloned world UUID.
     *
     * @param gameUUID cloned world UUID to resolve
     * @return associated game or {@code null} if not found
     */
    public Game getGameByUUID(UUID gameUUID) {
        Objects.requireNonNull(gameUUID, "gameUUID");

        return games.get(gameUUID);
    }

    /**
     * Checks if the player is currently playing (already assigned to a game).
     *
     * @param player player to check
     * @return {@code true} if the player is playing
     */
    public boolean isPlaying(Player player) {
        return playerGames.containsKey(player.getUniqueId());
    }

    /**
     * Checks if the player waits for a join that is retried until the game's world is ready.
     *
     * @param player player to check
     * @return {@code true} if the player is queued
     */
    public boolean isQueued(Player player) {
        return pendingJoins.containsKey(player.getUniqueId());
    }

    /**
     * Checks if the player is currently playing (already assigned to a game).
     *
     * @param playerUUID player UUID to check
     * @return {@code true} if the player is playing
     */
    public boolean isPlaying(UUID playerUUID) {
        return playerGames.containsKey(playerUUID);
    }

    /**
     * Handle a player quitting the server while in or queued for a {@link Game}.
     *
     * @param player player that quit
     */
    public void handlePlayerQuit(Player player) {
        requireMainThread();

        Objects.requireNonNull(player, "player");

        UUID playerUUID = player.getUniqueId();
        cancelPendingJoin(playerUUID);

        Game game = playerGames.remove(playerUUID);
        if (game != null) {
            eliminateIfAliveAndPlaying(player, game);
            game.makePlayerLeave(player);
        } else {
            games.values().forEach(queued -> queued.makePlayerLeave(player));
        }
    }

    /**
     * Only a PLAYING game with the player still alive eliminates them. In any other state the
     * player just leaves.
     */
    private void eliminateIfAliveAndPlaying(Player player, Game game) {
        if (game.getGameState() == GameState.PLAYING && game.getAlivePlayers().containsKey(player.getUniqueId())) {
            game.eliminatePlayer(player);
        }
    }

    /**
     * Deletes a {@link Game} by UUID.
     *
     * @param gameUUID cloned world UUID of the game to delete
     */
    public void deleteGame(UUID gameUUID) {
        requireMainThread();

        // Removed first, so queued retries fail their containsValue check and findOrCreateGame no
        // longer picks this game.
        Game game = games.remove(gameUUID);
        if (game == null) return;

        // Iterates a copy of the keys, because makePlayerLeave is called on this same game inside
        // the loop. Offline players are only unmapped.
        for (UUID playerUUID : new ArrayList<>(game.getPlayingPlayers().keySet())) {
            playerGames.remove(playerUUID);
            cancelPendingJoin(playerUUID);

            Player player = Bukkit.getPlayer(playerUUID);

            if (player != null) {
                eliminateIfAliveAndPlaying(player, game);
                game.makePlayerLeave(player);
            }
        }

        // While still CREATING, deleteClonedWorld is not called here. The game is only told
        // through cancelIfCreating.
        if (game.getGameState() == GameState.CREATING) {
            game.cancelIfCreating();
            plugin.getLogger().warning("Game " + game.getClonedWorldName() + " was removed from manager while its world was still being created. It will be cleaned up automatically once the world creation finishes.");
            return;
        }

        game.deleteClonedWorld();
    }

    /**
     * Deletes a {@link Game} instance.
     *
     * @param game game to delete
     */
    public void deleteGame(Game game) {
        requireMainThread();

        Objects.requireNonNull(game, "game");

        deleteGame(game.getClonedWorldUUID());
    }

    /**
     * Gets an unmodifiable view of all currently managed games.
     *
     * @return live unmodifiable view backed by a thread-safe registry
     */
    public Collection<Game> getGames() {
        // The view is live. Iterating a ConcurrentHashMap view does not throw
        // ConcurrentModificationException.
        return Collections.unmodifiableCollection(games.values());
    }

    /**
     * Gets how many games are currently registered.
     *
     * @return registered game count
     */
    public int getGameCount() {
        return games.size();
    }

    /**
     * Deletes all {@link Game games} and clears all internal maps.
     *
     * <p>Used during plugin shutdown to free resources 
     * and ensure clean stop.</p>
     */
    public void shutdown() {
        requireMainThread();

        // Tasks are cancelled first so no retry fires while games are being deleted.
        for (BukkitTask task : pendingJoins.values()) {
            task.cancel();
        }
        pendingJoins.clear();

        // Copies the keys, since deleteGame removes from games. A failure is logged and the
        // remaining games are still processed.
        for (UUID gameUUID : new ArrayList<>(games.keySet())) {
            try {
                deleteGame(gameUUID);
            } catch (Exception exception) {
                plugin.getLogger().log(Level.SEVERE, "Failed to clean up game " + gameUUID + " during shutdown", exception);
            }
        }

        // Cleared unconditionally, so entries of games that failed to delete are dropped too.
        playerGames.clear();
        games.clear();
    }

    private void cancelPendingJoin(UUID playerUUID) {
        BukkitTask task = pendingJoins.remove(playerUUID);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Throws IllegalStateException off the main thread. The read-only getters do not call this
     * check.
     */
    private void requireMainThread() {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("GameManager operation must run on the main thread");
        }
    }
}
