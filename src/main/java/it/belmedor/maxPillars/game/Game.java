package it.belmedor.maxPillars.game;

import it.belmedor.maxPillars.MaxPillars;
import it.belmedor.maxPillars.states.GameState;
import it.belmedor.maxPillars.utilities.Arena;
import it.belmedor.maxPillars.utilities.MessageUtil;
import it.belmedor.maxPillars.utilities.Position;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.mvplugins.multiverse.core.world.MultiverseWorld;
import org.mvplugins.multiverse.core.world.helpers.WorldFolderResolver;

/**
 * Represents a single active clone of an arena.
 * Owns all per-game state: the player tracking maps, the cloned world,
 * and the state machine.
 *
 * <p><strong>Thread-safety:</strong> every mutation must run on the server
 * main thread. Async helpers marshal back with
 * {@link org.bukkit.scheduler.BukkitScheduler#runTask(org.bukkit.plugin.Plugin, Runnable)}.
 */
public class Game {

    /** Total players currently joined across all loaded games. */
    private static volatile int playingPlayersTotal = 0;

    private final MaxPillars plugin;
    private final MultiverseWorld arena;
    private final Arena arenaData;
    private final String clonedWorldName;
    private final UUID clonedWorldUUID;
    private final WorldCloner worldCloner;

    // ── Player tracking. Map value = player name (retained for offline edge cases).
    private final Map<UUID, String> playingPlayers;
    private final Map<UUID, String> alivePlayers;
    private final Map<UUID, String> deadPlayers;

    /** Player state snapshots taken on join; restored on leave. */
    private final Map<UUID, PlayerSnapshot> playerSnapshots;

    /**
     * Each in-game player is assigned a unique random spawn point for this game;
     * no two players share a spawn. Freed (rolled) when the player leaves.
     */
    private final Map<UUID, Position> assignedSpawnPoints;

    /** Blocks placed by players, to prevent breaking map blocks. */
    private final Map<Location, UUID> placedBlocks;

    /** Players who joined before the world was ready and will be placed into it once it is loaded. */
    private final Map<UUID, Player> pendingPlayers;

    private GameState gameState;
    private World clonedWorld;
    private UUID winnerUUID;
    private BukkitTask countdownTask;
    private int countdownSecondsRemaining;
    private BukkitTask voidCheckTask;
    private BukkitTask fortuneTask;

    /** Idle-shutdown task; only pending during WAITING/STARTING with zero players. */
    private BukkitTask emptyTimeoutTask;

    /**
     * Volatile so a read from another thread sees the cached destination.
     */
    private volatile Path resolvedClonedWorldPath;
    private volatile boolean cancelled;

    /**
     * Creates an idle game shell; the cloned world is built lazily by
     * {@link #makePlayerJoin(Player)}.
     */
    public Game(MaxPillars plugin, MultiverseWorld arena) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.arena = Objects.requireNonNull(arena, "arena");
        // Null when the arena has no configuration; the methods below check for that.
        this.arenaData = plugin.getConfiguration().getArenas().getArena(arena.getName());
        this.worldCloner = new WorldCloner(plugin);
        this.playingPlayers = new HashMap<>();
        this.alivePlayers = new HashMap<>();
        this.deadPlayers = new HashMap<>();
        this.playerSnapshots = new HashMap<>();
        this.assignedSpawnPoints = new HashMap<>();
        this.placedBlocks = new HashMap<>();
        this.pendingPlayers = new HashMap<>();

        this.clonedWorldUUID = UUID.randomUUID();
        // The random UUID keeps two games of the same arena from sharing a world name.
        this.clonedWorldName = "%s_game_%s".formatted(arena.getName(), this.clonedWorldUUID);
        this.gameState = GameState.WAITING;
        this.clonedWorld = null;
        this.winnerUUID = null;
        this.resolvedClonedWorldPath = null;
        this.cancelled = false;
    }

    public static int getPlayingPlayersTotal() {
        return playingPlayersTotal;
    }

    public GameState getGameState() {
        return gameState;
    }

    public void setGameState(GameState state) {
        requireMainThread();
        this.gameState = Objects.requireNonNull(state, "state");
    }

    public Arena getArenaData() {
        return arenaData;
    }

    /** True when this arena is fully configured and may host games. */
    public boolean isReady() {
        return arenaData != null && arenaData.isReady();
    }

    public int getCapacity() {
        return arenaData != null ? arenaData.getCapacity() : 0;
    }

    /**
     * Starts asynchronous world cloning for this game.
     * The copy runs off the main thread; everything else stays on it.
     */
    public void createClonedWorld(Player target) {
        requireMainThread();
        if (this.gameState != GameState.WAITING && this.gameState != GameState.STARTING) {
            return;
        }
        if (this.clonedWorld != null) {
            return;
        }

        // While CREATING, makePlayerJoin returns at its state check. Only the player who triggered
        // the copy sits in pendingPlayers, and a second call here cannot start another copy.
        this.gameState = GameState.CREATING;

        Path source;
        Path destination;
        // Path errors are raised here, before anything runs off the main thread.
        try {
            source = getArenaWorldPath();
            destination = resolveClonedWorldPath(source);
        } catch (Exception exception) {
            handleWorldCreationFailure(exception);
            return;
        }

        CompletableFuture<Path> cloneFuture = this.worldCloner.cloneAsync(source, destination);

        // Re-sent every tick while the copy runs, so even the 2-tick title stays on screen until
        // the task is cancelled. The config is re-read each time.
        BukkitTask titleTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!plugin.getConfiguration().getMessages().getBoolean("world-creation-message.enabled")) {
                return;
            }

            if (plugin.getConfiguration().getMessages().getBoolean("world-creation-message.subtitle.enabled")) {
                target.sendTitle(
                        ChatColor.translateAlternateColorCodes('&', plugin.getConfiguration().getMessages().getString("world-creation-message.title.content")),
                        ChatColor.translateAlternateColorCodes('&', plugin.getConfiguration().getMessages().getString("world-creation-message.subtitle.content")),
                        0, 40, 0);
            } else {
                target.sendTitle(
                        ChatColor.translateAlternateColorCodes('&', plugin.getConfiguration().getMessages().getString("world-creation-message.title.content")),
                        "",
                        0, 2, 0);
            }
        }, 0L, 1L);

        // The future completes on the cloner's thread, so the world load is handed back to the
        // main thread with runTask. exceptionally is chained after thenRun, so it fires both when
        // the copy fails and when this stage throws.
        cloneFuture.thenRun(() -> {
                    Bukkit.getScheduler().runTask(plugin, this::loadClonedWorld);
                    titleTask.cancel();
                })
                .exceptionally(throwable -> {
                    Bukkit.getScheduler().runTask(plugin, () -> handleWorldCreationFailure(unwrapCompletionException(throwable)));
                    titleTask.cancel();
                    return null;
                });
    }

    private Path getArenaWorldPath() {
        return WorldFolderResolver.resolve(arena).toPath().toAbsolutePath().normalize();
    }

    /**
     * Resolving here also caches the result, and throws if the arena folder has no parent.
     */
    public Path getClonedWorldPath() {
        Path cached = this.resolvedClonedWorldPath;
        if (cached != null) {
            return cached;
        }
        return resolveClonedWorldPath(getArenaWorldPath());
    }

    private Path resolveClonedWorldPath(Path arenaPath) {
        Path cached = this.resolvedClonedWorldPath;
        if (cached != null) {
            return cached;
        }

        Path parent = arenaPath.getParent();
        if (parent == null) {
            throw new IllegalStateException("Arena world has no parent directory: " + arenaPath);
        }

        // For an arena folder /worlds/pillars this yields /worlds/pillars_game_ followed by this
        // game's UUID, a sibling of the arena.
        Path destination = parent.resolve(this.clonedWorldName).toAbsolutePath().normalize();
        if (destination.equals(arenaPath)) {
            throw new IllegalStateException("Clone destination is the same as arena: " + destination);
        }
        // Path.startsWith compares whole name elements, so a sibling such as pillars_game_... next
        // to pillars is not treated as inside it.
        if (destination.startsWith(arenaPath)) {
            throw new IllegalStateException("Clone destination cannot be inside arena: " + destination);
        }

        // Cached so every later call, including the delete paths, uses the same folder.
        this.resolvedClonedWorldPath = destination;
        return destination;
    }

    private void loadClonedWorld() {
        requireMainThread();
        if (this.gameState != GameState.CREATING) {
            return;
        }
        if (this.clonedWorld != null) {
            return;
        }

        // A cancel requested during the copy discards the copied folder instead of loading it.
        if (this.cancelled) {
            this.gameState = GameState.WAITING;
            Path path = this.resolvedClonedWorldPath;
            if (path != null) {
                this.worldCloner.deleteAsync(path);
            }
            return;
        }

        try {
            // The world is loaded by name, which must match the folder the copy produced.
            WorldCreator creator = WorldCreator.name(this.clonedWorldName);
            World world = Bukkit.createWorld(creator);
            if (world == null) {
                throw new IllegalStateException("Bukkit failed to load world " + this.clonedWorldName);
            }

            // cancelled is checked again after the load. If it is set, the new world is unloaded
            // without saving, its folder is deleted, and the game drops back to WAITING with
            // clonedWorld still null.
            if (this.cancelled) {
                Bukkit.unloadWorld(world, false);
                this.gameState = GameState.WAITING;
                Path path = this.resolvedClonedWorldPath;
                if (path != null) {
                    this.worldCloner.deleteAsync(path);
                }
                return;
            }

            this.clonedWorld = world;
            // The clock is set to time 1500 and stays there, since the daylight cycle is disabled
            // below.
            this.clonedWorld.setTime(1500);

            this.clonedWorld.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            this.clonedWorld.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
            this.clonedWorld.setGameRule(GameRule.DO_FIRE_TICK, false);

            // World is ready; promote back to WAITING so normal join flow proceeds.
            this.gameState = GameState.WAITING;

            // Teleport any players who joined while the world was cloning.
            for (Player player : new ArrayList<>(this.pendingPlayers.values())) {
                if (player != null && player.isOnline()) {
                    makePlayerJoin(player);
                }
            }
            this.pendingPlayers.clear();

            this.plugin.getLogger().info("Successfully created game world: " + this.clonedWorldName);
            // Arms the idle timer if nobody ended up joining, for example when the queued player
            // went offline.
            updateEmptyTimeout();
        } catch (Exception exception) {
            handleWorldCreationFailure(exception);
        }
    }

    /**
     * Leaves clonedWorld null and the state WAITING, so the next join tries the copy again. Any
     * partial copy is deleted off the main thread.
     */
    private void handleWorldCreationFailure(Throwable throwable) {
        requireMainThread();
        this.gameState = GameState.WAITING;
        this.plugin.getLogger().log(Level.SEVERE, "Failed to create game world: " + this.clonedWorldName, throwable);

        Path path = this.resolvedClonedWorldPath;
        if (path != null) {
            this.worldCloner.deleteAsync(path);
        }
    }

    /**
     * Adds a player to this game, capturing their snapshot and teleporting them to the arena lobby.
     * No-op if the player is already playing. Starts the cloned world on first arrival.
     */
    public void makePlayerJoin(Player player) {
        requireMainThread();
        Objects.requireNonNull(player, "player");

        if (this.gameState != GameState.WAITING && this.gameState != GameState.STARTING) {
            return;
        }

        // An arena that is unconfigured or not ready ignores joins.
        if (this.arenaData == null || !this.arenaData.isReady()) {
            return;
        }

        // The first joiner is queued and the copy started. No snapshot is taken yet, since
        // loadClonedWorld calls this method again once the world exists.
        if (this.clonedWorld == null) {
            this.pendingPlayers.put(player.getUniqueId(), player);
            createClonedWorld(player);
            return;
        }

        UUID playerUUID = player.getUniqueId();
        if (this.playingPlayers.containsKey(playerUUID)) {
            return;
        }

        // A full game refuses further joins without a message.
        if (this.playingPlayers.size() >= this.arenaData.getCapacity()) {
            return;
        }

        // Capture state BEFORE any mutation so it can be restored on leave.
        this.playerSnapshots.put(playerUUID, PlayerSnapshot.capture(player, this.plugin));

        this.playingPlayers.put(playerUUID, player.getName());
        this.alivePlayers.put(playerUUID, player.getName());
        this.deadPlayers.remove(playerUUID);
        // The global counter moves once per entry added to playingPlayers; makePlayerLeave and
        // clearPlayers take it back.
        playingPlayersTotal++;

        // Claim this player's unique spawn now (used for teleport on start).
        Position assignedSpawn = claimSpawnPoint();
        if (assignedSpawn != null) {
            this.assignedSpawnPoints.put(playerUUID, assignedSpawn);
        }

        // Prefer the dedicated lobby position in the waiting room; fall back to spawn.
        Position waitingPosition = this.arenaData.getWaitingPosition();
        if (waitingPosition != null) {
            player.teleport(waitingPosition.toLocation(this.clonedWorld));
        } else if (assignedSpawn != null) {
            player.teleport(assignedSpawn.toLocation(this.clonedWorld));
        }

        player.setGameMode(GameMode.ADVENTURE);
        player.getInventory().clear();

        broadcast("player-joined-broadcast", Map.of(
                "player", player.getName(),
                "players", String.valueOf(this.playingPlayers.size()),
                "capacity", String.valueOf(this.arenaData.getCapacity())
        ));
        evaluateState();

        updateEmptyTimeout();
    }

    /**
     * Removes a player from this game and restores their snapshot.
     * Triggers a win-condition check when the game was {@link GameState#PLAYING}.
     * Status checks:
     *
     * <p>WAITING/STARTING
     * <p>- Broadcasts that a player left;
     * <p>- Evaluates the game state (player < min to start {i.e STARTING becomes WAITING});
     *
     * <p>PLAYING
     * <p>- Evaluates the game state (win condition) if the player was still alive.
     */
    public void makePlayerLeave(Player player) {
        requireMainThread();
        Objects.requireNonNull(player, "player");

        UUID playerUUID = player.getUniqueId();
        // Read before removal, because the removals below erase the alive flag needed for the win
        // check.
        boolean wasAlive = this.alivePlayers.containsKey(playerUUID);

        // A player queued while the world is copied leaves the queue, so the load does not pull them in.
        this.pendingPlayers.remove(playerUUID);
        // Leaving twice is a no-op, which keeps playingPlayersTotal from being decremented twice.
        if (this.playingPlayers.remove(playerUUID) == null) {
            return;
        }

        this.alivePlayers.remove(playerUUID);
        this.deadPlayers.remove(playerUUID);

        // Release the spawn point back to the pool.
        this.assignedSpawnPoints.remove(playerUUID);

        playingPlayersTotal--;
        if (playingPlayersTotal < 0) {
            playingPlayersTotal = 0;
        }

        // Restore saved state BEFORE broadcasting.
        PlayerSnapshot snapshot = this.playerSnapshots.remove(playerUUID);
        // A player who is offline here gets no restore, and the snapshot is dropped.
        if (snapshot != null && player.isOnline()) {
            snapshot.restore(player);
        }

        if (this.gameState == GameState.WAITING || this.gameState == GameState.STARTING) {
            broadcast("player-left-broadcast", Map.of("player", player.getName()));
        }

        // Only check win; a non-starter dying must NOT flip WAITING/STARTING to PLAYING.
        if (wasAlive && this.gameState == GameState.PLAYING) {
            checkWinCondition();
        }
        // In STARTING this cancels the countdown once the count drops below the minimum.
        evaluateState();

        updateEmptyTimeout();
    }

    /**
     * Starts a grace timer that shuts the game down if it ends up empty
     * (no players and never started) for too long. Cancels a pending
     * timeout when the game is no longer empty and idle.
     */
    private void updateEmptyTimeout() {
        requireMainThread();
        boolean shouldTrack = this.playingPlayers.isEmpty()
                && (this.gameState == GameState.WAITING || this.gameState == GameState.STARTING);

        if (!shouldTrack) {
            if (this.emptyTimeoutTask != null) {
                this.emptyTimeoutTask.cancel();
                this.emptyTimeoutTask = null;
            }
            return;
        }

        if (this.emptyTimeoutTask != null) {
            return; // already armed
        }

        // Never shorter than 5 seconds; the default 60 seconds is 1200 ticks.
        int timeoutSeconds = Math.max(5, this.plugin.getConfiguration().getConfig().getInt("empty-world-timeout-seconds", 60));
        this.emptyTimeoutTask = Bukkit.getScheduler().runTaskLater(this.plugin, () -> {
            // Cleared first so a later updateEmptyTimeout can arm a new timer. The check is
            // repeated at fire time because players may have joined or the game may have started.
            // It also passes in CREATING, since only PLAYING and ENDGAME are excluded.
            this.emptyTimeoutTask = null;
            boolean stillEmptyAndIdle = this.playingPlayers.isEmpty()
                    && this.gameState != GameState.PLAYING
                    && this.gameState != GameState.ENDGAME;
            if (stillEmptyAndIdle) {
                this.plugin.getGameManager().deleteGame(this);
            }
        }, timeoutSeconds * 20L);
    }

    /** Claims a random arena spawn not yet assigned to another player in this game. Null if none. */
    private Position claimSpawnPoint() {
        if (this.arenaData == null) {
            return null;
        }
        // Free spawns are the arena list minus the ones already assigned, compared by Position
        // equality. With 8 spawn points and 3 assigned, the pick is among the other 5.
        List<Position> available = new ArrayList<>(this.arenaData.getSpawnPoints());
        available.removeAll(this.assignedSpawnPoints.values());
        if (available.isEmpty()) {
            return null;
        }
        return available.get(ThreadLocalRandom.current().nextInt(available.size()));
    }

    /** True if the player is pre-game and this arena has no dedicated waiting room. */
    public boolean isFrozen(UUID uuid) {
        // Covers only alive players before the game starts, in an arena without a waiting
        // position; such players wait on their assigned spawn.
        return this.arenaData != null
                && this.arenaData.getWaitingPosition() == null
                && (this.gameState == GameState.WAITING || this.gameState == GameState.STARTING)
                && this.alivePlayers.containsKey(uuid);
    }

    private void evaluateState() {
        requireMainThread();

        // Never fewer than 2, even if the config sets 1 or 0.
        int minPlayers = Math.max(2, this.plugin.getConfiguration().getConfig().getInt("min-players", 2));

        if (this.gameState == GameState.WAITING) {
            if (this.playingPlayers.size() >= minPlayers) {
                startCountdown();
            }
            return;
        }

        // Falling below the minimum during the countdown stops it and returns to WAITING.
        if (this.gameState == GameState.STARTING && this.playingPlayers.size() < minPlayers) {
            cancelCountdown();
        }
    }

    private void startCountdown() {
        requireMainThread();
        if (this.countdownTask != null) {
            return;
        }

        this.gameState = GameState.STARTING;
        // At least 1 second. With the default 15, the first tick comes 20 ticks later. Messages go
        // out at 10 and at 5 down to 1, and startGame runs when the count reaches 0, 15 seconds
        // after the start.
        this.countdownSecondsRemaining = Math.max(1, this.plugin.getConfiguration().getConfig().getInt("countdown-seconds", 15));
        broadcast("countdown-start", Map.of("time", String.valueOf(this.countdownSecondsRemaining)));

        this.countdownTask = Bukkit.getScheduler().runTaskTimer(this.plugin, () -> {
            this.countdownSecondsRemaining--;
            if (this.countdownSecondsRemaining <= 0) {
                if (this.countdownTask != null) {
                    this.countdownTask.cancel();
                    this.countdownTask = null;
                }
                startGame();
                return;
            }

            if (this.countdownSecondsRemaining <= 5 || this.countdownSecondsRemaining % 5 == 0) {
                broadcast("countdown-tick", Map.of("time", String.valueOf(this.countdownSecondsRemaining)));
            }
        }, 20L, 20L);
    }

    private void cancelCountdown() {
        requireMainThread();
        if (this.countdownTask != null) {
            this.countdownTask.cancel();
            this.countdownTask = null;
        }
        if (this.gameState == GameState.STARTING) {
            this.gameState = GameState.WAITING;
            broadcast("countdown-cancelled", Map.of());
        }
    }

    private void startGame() {
        requireMainThread();
        if (this.gameState != GameState.STARTING) {
            return;
        }

        if (this.arenaData == null || this.clonedWorld == null) {
            handleWorldCreationFailure(new IllegalStateException("Cannot start game: arena data or world missing for " + this.clonedWorldName));
            return;
        }

        this.gameState = GameState.PLAYING;

        // Iterates a copy. Offline players are skipped and keep their entry in alivePlayers.
        for (UUID uuid : new ArrayList<>(this.alivePlayers.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) {
                continue;
            }

            // Reuses the spawn claimed at join. A player who got none gets another try from the
            // free pool; without one they are left where they stand.
            Position spawn = this.assignedSpawnPoints.get(uuid);
            if (spawn == null) {
                spawn = claimSpawnPoint();
                if (spawn != null) {
                    this.assignedSpawnPoints.put(uuid, spawn);
                }
            }
            if (spawn == null) {
                continue;
            }

            player.teleport(spawn.toLocation(this.clonedWorld));

            // Briefly box the player in with barriers; they are restored after 30 ticks.
            placeBlocksAroundPlayer(player);

            // Hand over a survivable state only now that the match begins.
            preparePlayerForCombat(player);
        }

        broadcast("game-started", Map.of());
        startVoidCheckTask();
        startFortuneTask();
    }

    /**
     * Places five barrier blocks around the player (4 sides + 1 above the head)
     * for 30 ticks, then restores the original blocks.
     * <p>
     * Skipped when there is no block under the player's feet.
     */
    private void placeBlocksAroundPlayer(Player player) {
        Location loc = player.getLocation();
        Block below = loc.clone().subtract(0.0, 1.0, 0.0).getBlock();

        // Se sotto i piedi non c'è nessun blocco, niente barrier.
        if (below.getType().isAir()) {
            return;
        }

        // Snapshot delle transizioni blocco per blocco per un restore preciso
        // (ripristina esattamente ciò che c'era, materiale e dati).
        List<BlockState> originalBlocks = new ArrayList<>();

        // I posti dove posso fare i barrier intorno al player.
        List<Location> locations = List.of(
                loc.clone().add(1, 0, 0),   // lato destro
                loc.clone().add(-1, 0, 0),   // lato sinistro
                loc.clone().add(0, 0, 1),   // lato avanti
                loc.clone().add(0, 0, -1),  // lato dietro
                loc.clone().add(0, 2, 0)    // soffitto
        );

        // La conversione dei blocchi in barrier per ciascuna delle posizioni sopra.
        for (Location location : locations) {
            Block block = location.getBlock();
            // The state is saved before the block is overwritten, so the restore puts back the
            // exact material and data.
            originalBlocks.add(block.getState());
            block.setType(Material.BARRIER);
        }

        // Ripristino dei blocchi originali dopo 30 tick.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (BlockState state : originalBlocks) {
                    // force=true writes the saved state back even though the block is now a
                    // barrier. applyPhysics=false avoids neighbour updates while restoring.
                    state.update(true, false);
                }
            }
        }.runTaskLater(plugin, 30L);
    }

    /**
     * Hands the player the state required for the match to start:
     * survival mode, no inventory, full vitals.
     */
    private void preparePlayerForCombat(Player player) {
        player.setGameMode(GameMode.SURVIVAL);
        player.getInventory().clear();

        // 20 is used when the player has no max-health attribute.
        double maxHealth = 20.0;
        if (player.getAttribute(Attribute.MAX_HEALTH) != null) {
            maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
        }

        player.setHealth(maxHealth);
        player.setFoodLevel(20);
        player.setSaturation(20.0f);
    }

    /**
     * Starts the fortune-giving countdown task.
     * Every tick, the experience bar of each alive player is updated
     * to show the remaining time (drains progressively from full → 0).
     * <p>
     * When the counter drops below 0, {@link #giveFortuneItems()} is called.
     */
    private void startFortuneTask() {
        stopFortuneTask();

        ConfigurationSection config = this.plugin.getConfiguration().getConfig();
        long intervalTicks = Math.max(1, config.getInt("fortune.interval-seconds", 15)) * 20L;

        this.fortuneTask = Bukkit.getScheduler().runTaskTimer(this.plugin, new Runnable() {
            // Starting at 0 makes the first tick hand out loot straight away. After that each
            // cycle lasts intervalTicks + 1 ticks: with the default 15 seconds (300 ticks), the
            // bar drains from full to empty and loot arrives every 301 ticks.
            private long remainingTicks = 0L;   // starts at 0, reset to intervalTicks after each give

            @Override
            public void run() {
                // XP bar update for all alive players
                for (UUID uuid : new ArrayList<>(alivePlayers.keySet())) {
                    Player player = Bukkit.getPlayer(uuid);
                    if (player == null || !player.isOnline()) {
                        continue;
                    }

                    // Compute progress: 0 = empty bar, 1 = full bar
                    float progress = Math.max(0.0f, Math.min(1.0f, (float) remainingTicks / intervalTicks));
                    player.setExp(progress);
                }

                // Decrement counter
                remainingTicks--;

                // When it drops below zero, give loot
                if (remainingTicks < 0) {
                    giveFortuneItems();
                    remainingTicks = intervalTicks;   // reset for the next cycle
                }
            }
        }, 0L, 1L);   // runs every tick
    }

    /**
     * Stops the fortune task.
     */
    private void stopFortuneTask() {
        if (this.fortuneTask != null) {
            this.fortuneTask.cancel();
            this.fortuneTask = null;
        }
    }

    /**
     * Called every {@code fortune.interval-seconds}.
     * For each alive player, picks a random material from the whitelist,
     * defines a random stack size (if the item is stackable) within {@code fortune.min-amount}..{@code fortune.max-amount},
     * and gives it. If inventory is full, the item is dropped at the player's feet.
     */
    private void giveFortuneItems() {
        // Stops the timer on the first cycle after the game leaves PLAYING.
        if (this.gameState != GameState.PLAYING) {
            stopFortuneTask();
            return;
        }

        // Read on every cycle, so config changes apply to the next drop.
        List<String> whitelist = this.plugin.getConfiguration().getConfig().getStringList("whitelisted-items");
        if (whitelist.isEmpty()) {
            return;   // nothing to give
        }

        for (UUID uuid : new ArrayList<>(this.alivePlayers.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) {
                continue;
            }
            giveRandomFortuneItem(player, whitelist);
        }
    }

    /**
     * Gives exactly one random item to the player.
     * Item = random entry of the whitelist.
     * Amount = random between min and max (only if the material is stackable; otherwise 1).
     * Full inventory = drop at the player's feet.
     */
    private void giveRandomFortuneItem(Player player, List<String> whitelist) {
        // Pick a random material from the whitelist
        String entry = whitelist.get(ThreadLocalRandom.current().nextInt(whitelist.size()));
        // An unknown name logs a warning each time it is drawn, and that player gets nothing this
        // cycle.
        Material material = parseMaterial(entry, null);
        if (material == null) {
            return;   // skip invalid entries
        }

        // Random amount by max-stack-size
        int amount = 1;
        if (material.getMaxStackSize() > 1) {
            // only stackable items get a random quantity
            ConfigurationSection config = this.plugin.getConfiguration().getConfig();
            // min is at least 1 and max at least min. With the defaults 1 and 4, nextInt(1, 5)
            // yields 1 to 4.
            int min = Math.max(1, config.getInt("fortune.min-amount", 1));
            int max = Math.max(min, config.getInt("fortune.max-amount", 4));
            // inclusive range min..max
            amount = ThreadLocalRandom.current().nextInt(min, max + 1);
        }

        ItemStack item = new ItemStack(material, amount);

        // Give to inventory; inventory full → drop at feet
        // PlayerInventory#addItem returns a map of items that did NOT fit.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
        // Whatever did not fit is dropped at the player's position.
        for (ItemStack remaining : leftover.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), remaining);
        }
    }

    /**
     * Extracts a {@link Material} from its string name.
     * Returns {@code fallback} if the name is null, invalid, or unrecognized.
     * Sends a warning to the console if the name is not a valid material
     * ({@link IllegalArgumentException} from {@link Material#valueOf(String)}).
     *
     * @param name     material name (diamond → DIAMOND)
     * @param fallback material to use if extraction fails
     * @return the extracted material or the fallback
     */
    private Material parseMaterial(String name, Material fallback) {
        if (name == null) {
            return fallback;
        }
        try {
            // Accepts "DIAMOND", "diamond" (case-insensitive, surrounding spaces trimmed).
            return Material.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            String fallbackDescription = fallback != null
                    ? fallback.toString()
                    : "nothing (this entry will be skipped)";
            this.plugin.getLogger().warning("Unknown material '" + name + "' in config.yml, using "
                    + fallbackDescription + " instead.");
            return fallback;
        }
    }

    private void startVoidCheckTask() {
        stopVoidCheckTask();
        // Runs every 10 ticks, starting 10 ticks after the game begins.
        this.voidCheckTask = Bukkit.getScheduler().runTaskTimer(this.plugin, this::checkVoid, 10L, 10L);
    }

    private void stopVoidCheckTask() {
        if (this.voidCheckTask != null) {
            this.voidCheckTask.cancel();
            this.voidCheckTask = null;
        }
    }

    private void checkVoid() {
        // Stops itself once the game leaves PLAYING.
        if (this.gameState != GameState.PLAYING || this.clonedWorld == null) {
            stopVoidCheckTask();
            return;
        }

        int minHeight = this.clonedWorld.getMinHeight();
        for (UUID uuid : new ArrayList<>(this.alivePlayers.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline() || !player.getWorld().equals(this.clonedWorld)) {
                continue;
            }

            // With a minimum height of -64, a player is eliminated at Y -63 or lower. Later checks
            // on that player do nothing, since eliminatePlayer ignores anyone not alive.
            if (player.getLocation().getY() <= minHeight + 1) {
                eliminatePlayer(player);
            }
        }
    }

    /**
     * The player moves to deadPlayers first. The spectate target below is therefore never the
     * victim, and "remaining" already leaves them out.
     */
    public void eliminatePlayer(Player player) {
        requireMainThread();
        Objects.requireNonNull(player, "player");

        UUID playerUUID = player.getUniqueId();
        if (!this.alivePlayers.containsKey(playerUUID)) {
            return;
        }

        setDeadPlayer(player);

        Player killer = player.getKiller();

        if (player.isOnline()) {
            player.setGameMode(GameMode.SPECTATOR);

            // A killer who is no longer alive gives no teleport. Only a null killer falls back to
            // a random alive player.
            if (killer != null && this.alivePlayers.containsKey(killer.getUniqueId())) {
                player.teleport(killer.getLocation());
            } else if (killer == null && !this.alivePlayers.isEmpty()) {
                // Death by a non-player cause (void, fall, lava, neutral mob): pick a random alive opponent.
                List<UUID> uuids = new ArrayList<>(this.alivePlayers.keySet());
                UUID randomUUID = uuids.get(ThreadLocalRandom.current().nextInt(uuids.size()));
                Player randomPlayer = Bukkit.getPlayer(randomUUID);
                if (randomPlayer != null) {
                    player.teleport(randomPlayer.getLocation());
                }
            }
        }

        broadcast("player-eliminated", Map.of(
                "player", player.getName(),
                "remaining", String.valueOf(this.alivePlayers.size())
        ));
        checkWinCondition();
    }

    private void checkWinCondition() {
        if (this.gameState != GameState.PLAYING) {
            return;
        }

        if (this.alivePlayers.size() == 1) {
            UUID winner = this.alivePlayers.keySet().iterator().next();
            endGame(winner);
        } else if (this.alivePlayers.isEmpty()) {
            // Simultaneous-elimination draw: no winner, winnerUUID stays null.
            endGame(null);
        }
    }

    public void setDeadPlayer(Player player) {
        requireMainThread();
        Objects.requireNonNull(player, "player");

        UUID playerUUID = player.getUniqueId();
        if (this.alivePlayers.remove(playerUUID) != null) {
            this.deadPlayers.put(playerUUID, player.getName());
        }
    }

    public void setWinner(Player player) {
        requireMainThread();
        Objects.requireNonNull(player, "player");

        UUID playerUUID = player.getUniqueId();
        if (this.alivePlayers.containsKey(playerUUID)) {
            endGame(playerUUID);
        }
    }

    private void endGame(UUID winnerUUID) {
        requireMainThread();
        // Only the first call ends the game; later win checks or setWinner calls return here.
        if (this.gameState == GameState.ENDGAME) {
            return;
        }

        this.gameState = GameState.ENDGAME;
        stopVoidCheckTask();
        stopFortuneTask();
        // In PLAYING this only cancels the timer. No cancelled message is sent, because the state
        // is already ENDGAME.
        cancelCountdown();

        this.winnerUUID = winnerUUID;

        if (winnerUUID != null) {
            // Falls back to "?" if the name is found in neither map.
            String winnerName = this.alivePlayers.getOrDefault(winnerUUID, this.playingPlayers.get(winnerUUID));
            double reward = this.plugin.getConfiguration().getConfig().getDouble("winner-reward", 100.0);
            broadcast("player-won", Map.of(
                    "player", winnerName != null ? winnerName : "?",
                    "reward", String.valueOf(reward),
                    "symbol", this.plugin.getConfiguration().getConfig().getString("economy-symbol", "☆")
            ));

            // Title for the winner
            if (this.plugin.getConfiguration().getMessages().getBoolean("player-won-title.enabled", true)) {
                int endgameSeconds = Math.max(1, this.plugin.getConfiguration().getConfig().getInt("endgame-seconds", 5));
                Player winner = Bukkit.getPlayer(winnerUUID);
                // An offline winner gets no title; the reward and the reset still follow.
                if (winner != null) {
                    winner.sendTitle(
                            ChatColor.translateAlternateColorCodes('&', this.plugin.getConfiguration().getMessages().getString("player-won-title.content", "&a&lHai vinto la partita!")),
                            "",
                            10, endgameSeconds * 20, 0
                    );
                }
            }

            // Grant currency if the economy plugin is available.
            if (this.plugin.getStarCurrency() != null && reward > 0) {
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(winnerUUID);
                this.plugin.getStarCurrency().depositPlayer(offlinePlayer, reward);
            }
        } else {
            broadcast("game-draw", Map.of());
        }

        // At least 1 second; the default 5 means the reset runs after 100 ticks.
        int endgameSeconds = Math.max(1, this.plugin.getConfiguration().getConfig().getInt("endgame-seconds", 5));
        broadcast("game-resetting", Map.of(
                "time", String.valueOf(endgameSeconds)
        ));

        // After the endgame delay, eject players and dispose of the game.
        Bukkit.getScheduler().runTaskLater(this.plugin, this::resetAndDispose, endgameSeconds * 20L);
    }

    private void resetAndDispose() {
        requireMainThread();

        // Eject remaining players through the game manager.
        for (UUID uuid : new ArrayList<>(this.playingPlayers.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                this.plugin.getGameManager().leaveGame(player);
            }
        }

        this.plugin.getGameManager().deleteGame(this);
    }

    // ── Block tracking ─────────────────────────────────────────────────────────

    public void markBlockPlaced(Block block, UUID placer) {
        // Keyed by block location, so a block placed again at the same spot overwrites the earlier
        // placer.
        this.placedBlocks.put(block.getLocation(), placer);
    }

    public boolean isPlacedBlock(Block block) {
        return this.placedBlocks.containsKey(block.getLocation());
    }

    public UUID getBlockPlacer(Block block) {
        return this.placedBlocks.get(block.getLocation());
    }

    public void unmarkBlockPlaced(Block block) {
        this.placedBlocks.remove(block.getLocation());
    }

    // ── Queries ────────────────────────────────────────────────────────────────

    public boolean isPlayerPlaying(UUID uuid) {
        return this.playingPlayers.containsKey(uuid);
    }

    public UUID getWinnerUUID() {
        return winnerUUID;
    }

    public String getClonedWorldName() {
        return clonedWorldName;
    }

    public UUID getClonedWorldUUID() {
        return clonedWorldUUID;
    }

    public MultiverseWorld getArena() {
        return arena;
    }

    public World getClonedWorld() {
        return clonedWorld;
    }

    public boolean isClonedWorldCreated() {
        return this.clonedWorld != null;
    }

    /**
     * Only takes effect during CREATING; loadClonedWorld reads the flag when the copy finishes.
     * The flag is never reset.
     */
    public void cancelIfCreating() {
        requireMainThread();
        if (this.gameState == GameState.CREATING) {
            this.cancelled = true;
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public Map<UUID, String> getPlayingPlayers() {
        // Returns an immutable copy, so callers cannot change the game's tracking.
        return Map.copyOf(this.playingPlayers);
    }

    public Map<UUID, String> getAlivePlayers() {
        return Map.copyOf(this.alivePlayers);
    }

    public Map<UUID, String> getDeadPlayers() {
        return Map.copyOf(this.deadPlayers);
    }

    public void clearPlayers() {
        requireMainThread();
        stopVoidCheckTask();
        stopFortuneTask();
        cancelCountdown();
        if (this.emptyTimeoutTask != null) {
            this.emptyTimeoutTask.cancel();
            this.emptyTimeoutTask = null;
        }

        // Subtracts this game's players from the global count, clamped at 0.
        playingPlayersTotal -= this.playingPlayers.size();
        if (playingPlayersTotal < 0) {
            playingPlayersTotal = 0;
        }

        this.playingPlayers.clear();
        this.alivePlayers.clear();
        this.deadPlayers.clear();
        // Snapshots are discarded without restoring anyone.
        this.playerSnapshots.clear();
        this.assignedSpawnPoints.clear();
        this.placedBlocks.clear();
        this.winnerUUID = null;
    }

    /**
     * Unloads this game's world and removes its directory.
     * Call from the server main thread.
     */
    public void deleteClonedWorld() {
        requireMainThread();

        // Players and tasks are cleared before the world is touched.
        clearPlayers();

        World world = this.clonedWorld;
        if (world != null) {
            // Captured before unloading, while the world object is still loaded.
            Path worldPath = world.getWorldFolder().toPath().toAbsolutePath().normalize();
            // Unloaded without saving. If unloading fails, the method returns, keeping the world
            // loaded and its folder on disk.
            if (!Bukkit.unloadWorld(world, false)) {
                this.plugin.getLogger().warning("Could not unload game world: " + this.clonedWorldName);
                return;
            }
            this.clonedWorld = null;
            this.worldCloner.deleteAsync(worldPath);
            return;
        }

        // No world is loaded, for example after a failed or cancelled copy. Any folder at the
        // resolved path is still removed.
        Path path = this.resolvedClonedWorldPath;
        if (path != null) {
            this.worldCloner.deleteAsync(path);
        }
    }

    private void broadcast(String messageKey, Map<String, String> placeholders) {
        // The message is built once and sent to each online player in this game; offline entries
        // are skipped.
        String message = MessageUtil.get(this.plugin, messageKey, placeholders);
        for (UUID uuid : this.playingPlayers.keySet()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.sendMessage(message);
            }
        }
    }

    private Throwable unwrapCompletionException(Throwable throwable) {
        // Failures from a dependent stage arrive wrapped in a CompletionException, so the cause is
        // logged instead.
        if (throwable.getCause() != null) {
            return throwable.getCause();
        }
        return throwable;
    }

    private void requireMainThread() {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Game operation must run on the main thread");
        }
    }
}
