/*
 * Handles the /maxpillars command and its tab completion. onCommand lowercases the first word and
 * routes it to a handler, and the admin-only branches check one permission node. Setup keeps a
 * per-player session in memory, keyed by UUID, that holds an arena working copy: edits change only
 * that copy, save writes it through the arena store and closes the session, and cancel drops it.
 * Join and leave check arguments, permissions and arena state before they delegate to the game
 * manager. onTabComplete follows the same argument layout, so its suggestions match what onCommand
 * accepts.
 */
package it.belmedor.maxPillars.commands;

import it.belmedor.maxPillars.MaxPillars;
import it.belmedor.maxPillars.game.Game;
import it.belmedor.maxPillars.utilities.Arena;
import it.belmedor.maxPillars.utilities.MessageUtil;
import it.belmedor.maxPillars.utilities.Position;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.mvplugins.multiverse.core.MultiverseCoreApi;
import org.mvplugins.multiverse.core.world.MultiverseWorld;

/** Command handler for {@code /maxpillars}, a single entry point for all plugin commands. */
public class MainCommand implements TabExecutor
{
    /**
     * Gates reload, setup, setlobby, joining or removing another player, and the admin entries in
     * help and tab completion.
     */
    private static final String ADMIN_PERMISSION = "maxpillars.admin";

    private final MaxPillars plugin;
    /**
     * Only the save and cancel actions remove an entry, so a session stays open until the player
     * ends it.
     */
    private final Map<UUID, SetupSession> setupSessions;

    public MainCommand(MaxPillars plugin)
    {
        this.plugin = plugin;
        this.setupSessions = new HashMap<>();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        if (args.length == 0)
        {
            sendHelpMessage(sender);
            return true;
        }

        // Locale.ROOT keeps case folding independent of the server locale; under a Turkish locale,
        // "JOIN" would not lowercase to "join".
        String subCommand = args[0].toLowerCase(Locale.ROOT);
        switch (subCommand)
        {
            case "help" -> sendHelpMessage(sender);
            case "reload" -> handleReload(sender);
            case "setup" -> handleSetup(sender, args);
            case "join" -> handleJoin(sender, args);
            case "leave" -> handleLeave(sender, args);
            case "list" -> handleList(sender);
            case "setlobby" -> handleSetLobby(sender);
            default -> MessageUtil.send(plugin, sender, "unknown-command");
        }
        return true;
    }

    private void handleReload(CommandSender sender)
    {
        if (!sender.hasPermission(ADMIN_PERMISSION))
        {
            MessageUtil.send(plugin, sender, "no-permission");
            return;
        }
        plugin.getConfiguration().reloadConfiguration();
        MessageUtil.send(plugin, sender, "reload-success");
    }

    private void handleList(CommandSender sender)
    {
		// Several games can run on the same arena, so the player count sums every game whose arena
		// name matches the arena's world name.
		Collection<Arena> arenas = plugin.getConfiguration().getArenas().getArenas();
        if (arenas.isEmpty())
        {
            MessageUtil.send(plugin, sender, "list-empty");
            return;
        }

        MessageUtil.send(plugin, sender, "list-header");
        
		for (Arena arena : arenas)
		{
			// One line per arena, with the number of players currently in its games
			int players = 0;
			for (Game game : plugin.getGameManager().getGames())
			{
				if (game.getArena().getName().equals(arena.getWorldName())) players += game.getPlayingPlayers().size();
			}

			String statusKey = arena.isReady() ? "list-status-ready" : "list-status-not-ready";
			sender.sendMessage(MessageUtil.get(plugin, "list-entry", Map.of("arena", arena.getWorldName(), "players", String.valueOf(players), "capacity", String.valueOf(arena.getCapacity()), "status", MessageUtil.get(plugin, statusKey))));
		}
    }

    private void handleSetup(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission(ADMIN_PERMISSION))
        {
            MessageUtil.send(plugin, sender, "no-permission");
            return;
        }

        if (!(sender instanceof Player player))
        {
            MessageUtil.send(plugin, sender, "console-not-allowed");
            return;
        }

        if (args.length < 2)
        {
            MessageUtil.send(plugin, sender, "setup-usage");
            return;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        // A word that is not a session action, from a player with no session, is taken as a world
        // name; args[1] is passed with its original case, not the lowercased action.
        if (!isSessionAction(action) && !setupSessions.containsKey(player.getUniqueId()))
		{
            // No session: start one and teleport the player to the specified world
            startSetupSession(player, args[1]);
            return;
        }

        SetupSession session = setupSessions.get(player.getUniqueId());
        // Here either the action is a session word or a session already exists. With no session,
        // words such as "save" get setup-not-active, so a world named like an action cannot be set
        // up.
        if (session == null)
        {
            if (isSessionAction(action))
            {
                MessageUtil.send(plugin, sender, "setup-not-active");
                return;
            }

            startSetupSession(player, args[1]);
            return;
        }

        // While a session is open, a world name falls through to the default branch: "/maxpillars
        // setup arena2" during a session on arena1 only shows setup-usage, so the player must save
        // or cancel first.
        switch (action)
        {
            case "waiting" -> handleSetupWaiting(player, session);
            case "addspawn" -> handleSetupAddSpawn(player, session);
            case "removespawn" -> handleSetupRemoveSpawn(player, args, session);
            case "list" -> handleSetupList(player, session);
            case "save" -> handleSetupSave(player, session);
            case "cancel" ->
            {
                // Discard changes to the working copy without touching the persisted arena
                setupSessions.remove(player.getUniqueId());
                MessageUtil.send(plugin, sender, "setup-cancelled");
            }
            default -> MessageUtil.send(plugin, sender, "setup-usage");
        }
    }

    private boolean isSessionAction(String action)
    {
        return switch (action)
        {
            case "waiting", "addspawn", "removespawn", "list", "save", "cancel" -> true;
            default -> false;
        };
    }

    /**
     * Starts a setup session for the given world and teleports the player to its spawn. While active, every {@code /maxpillars setup}
     * command operates on a mutable working copy of the arena: the persisted file is written only on save.
     */
    private void startSetupSession(Player player, String worldName)
    {
        // Only a world that is currently loaded in Bukkit can be set up; otherwise the player is
        // told it was not found and no session starts.
        World world = Bukkit.getWorld(worldName);
        if (world == null)
        {
            MessageUtil.send(plugin, player, "setup-world-not-found");
            return;
        }

        if (setupSessions.containsKey(player.getUniqueId()))
        {
            MessageUtil.send(plugin, player, "setup-already-active", Map.of("world", setupSessions.get(player.getUniqueId()).getWorldName()));
            return;
        }

		// Load the existing configuration (if any), otherwise start an empty working copy
		Arena existing = plugin.getConfiguration().getArenas().getArena(worldName);
		Arena workingCopy = existing != null ? existing.copy() : new Arena(worldName);
        setupSessions.put(player.getUniqueId(), new SetupSession(workingCopy));

		// The player is moved to the world's spawn so that positions recorded with later actions
		// are taken in that world.
		player.teleport(world.getSpawnLocation());
		MessageUtil.send(plugin, player, "setup-started", Map.of("world", worldName));
    }

    private void handleSetupWaiting(Player player, SetupSession session)
    {
        // Each call replaces any earlier waiting position with the player's current location.
        session.getWorkingCopy().setWaitingPosition(Position.fromLocation(player.getLocation()));
        MessageUtil.send(plugin, player, "setup-waiting-set");
    }

    private void handleSetupAddSpawn(Player player, SetupSession session)
    {
        session.getWorkingCopy().addSpawnPoint(Position.fromLocation(player.getLocation()));
        // The reported index is the list size after adding, so the first spawn reports 1, matching
        // the 1-based numbers that tab completion offers for removespawn.
        MessageUtil.send(plugin, player, "setup-spawn-added", Map.of("index", String.valueOf(session.getWorkingCopy().getSpawnPoints().size())));
    }

    private void handleSetupRemoveSpawn(Player player, String[] args, SetupSession session)
    {
        if (args.length < 3)
        {
            MessageUtil.send(plugin, player, "setup-usage");
            return;
        }

        int index;
        try
        {
            // A non-number such as "two" gets setup-spawn-invalid-index; whether a numeric value
            // is in range is decided by removeSpawnPoint, whose false result gets
            // setup-spawn-not-found.
            index = Integer.parseInt(args[2]);
        }
        catch (NumberFormatException exception)
        {
            MessageUtil.send(plugin, player, "setup-spawn-invalid-index");
            return;
        }

        if (session.getWorkingCopy().removeSpawnPoint(index)) MessageUtil.send(plugin, player, "setup-spawn-removed", Map.of("index", String.valueOf(index)));
        else MessageUtil.send(plugin, player, "setup-spawn-not-found", Map.of("index", String.valueOf(index)));
    }

    private void handleSetupList(Player player, SetupSession session)
    {
        Arena arena = session.getWorkingCopy();
        MessageUtil.send(plugin, player, "setup-list-header", Map.of("world", arena.getWorldName()));
        // The status words are fixed here rather than read from the messages file, and %status% is
        // replaced before the & colour codes are translated.
        String waitingStatus = arena.getWaitingPosition() != null ? ChatColor.GREEN + "impostata" : ChatColor.RED + "non impostata";
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', MessageUtil.get(plugin, "setup-list-waiting").replace("%status%", waitingStatus)));
        // Only the number of spawn points is shown, not their coordinates.
        player.sendMessage(MessageUtil.get(plugin, "setup-list-spawns", Map.of("count", String.valueOf(arena.getSpawnPoints().size()))));
    }

    private void handleSetupSave(Player player, SetupSession session)
    {
        Arena arena = session.getWorkingCopy();

        // At least two spawn points are required before saving
        if (arena.getSpawnPoints().size() < 2)
        {
			MessageUtil.send(plugin, player, "setup-need-spawns");
            return;
        }

        // Only save upon command: persist the working copy and close the session
        plugin.getConfiguration().getArenas().saveArena(arena);
        // Removing the session after saving makes the next setup of this world start from a fresh
        // copy of the saved arena.
        setupSessions.remove(player.getUniqueId());
        MessageUtil.send(plugin, player, "setup-saved", Map.of("world", arena.getWorldName(), "count", String.valueOf(arena.getSpawnPoints().size())));
        if (arena.getWaitingPosition() == null) MessageUtil.send(plugin, player, "setup-no-waiting-notice"); // Warn about the missing waiting position
    }

	private void handleJoin(CommandSender sender, String[] args)
	{
		// The argument count picks the mode: "join <player> <arena>" forces another player in and
		// needs admin; "join <arena>" joins the sender; a bare "join" picks an arena
		// automatically. Only the forced form works from the console.
		if (args.length >= 3)
		{
			// Forcing a target player into the chosen arena requires admin permission
			if (!sender.hasPermission(ADMIN_PERMISSION))
			{
				MessageUtil.send(plugin, sender, "no-permission");
				return;
			}

			Player target = Bukkit.getPlayerExact(args[1]);
			if (target == null)
			{
				MessageUtil.send(plugin, sender, "player-not-found", Map.of("player", args[1]));
				return;
			}

			joinArena(sender, target, args[2]);
			return;
		}

		if (!(sender instanceof Player player))
		{
			MessageUtil.send(plugin, sender, "console-not-allowed");
			return;
		}

		if (args.length == 2)
		{
			// Players may only choose between the ready arenas
			joinArena(sender, player, args[1]);
			return;
		}

		// Automatic choice: the first ready arena that isn't full, otherwise just the first ready arena
		Optional<String> arenaName = findAvailableArena();
		if (arenaName.isEmpty())
		{
			MessageUtil.send(plugin, sender, "no-arenas-available");
			return;
		}

		joinArena(sender, player, arenaName.get());
	}

    private void handleSetLobby(CommandSender sender)
    {
        // Console and non-admin senders are ignored without any message, and a successful call
        // sends no confirmation either.
        if (!(sender instanceof Player player)) return;
        if (!player.hasPermission(ADMIN_PERMISSION)) return;
        Location location = player.getLocation();
        // The lobby is written as world name, coordinates, yaw and pitch under the lobby section
        // of the main config, and it is saved to disk immediately.
        plugin.getConfiguration().getConfig().set("lobby.enabled", true);
        plugin.getConfiguration().getConfig().set("lobby.world", location.getWorld().getName());
        plugin.getConfiguration().getConfig().set("lobby.x", location.getX());
        plugin.getConfiguration().getConfig().set("lobby.y", location.getY());
        plugin.getConfiguration().getConfig().set("lobby.z", location.getZ());
        plugin.getConfiguration().getConfig().set("lobby.yaw", location.getYaw());
        plugin.getConfiguration().getConfig().set("lobby.pitch", location.getPitch());
        plugin.saveConfig();
    }

	/** Finds a ready arena that still has room, falling back to the first ready arena. */
	private Optional<String> findAvailableArena()
	{
		// First pass: an arena that is ready and not full
		for (Arena arena : plugin.getConfiguration().getArenas().getArenas())
		{
			if (!arena.isReady()) continue;
			int playing = 0;
			for (Game game : plugin.getGameManager().getGames())
			{
				if (game.getArena().getName().equals(arena.getWorldName())) playing += game.getPlayingPlayers().size();
			}
			// The comparison uses the arena's capacity against players summed over all of its
			// games. Example: with A ready at 4 of 4 and B ready at 1 of 4, B is returned; if both
			// are full, the second pass returns A.
			if (playing < arena.getCapacity()) return Optional.of(arena.getWorldName());
		}
		// Second pass: just the first ready arena
		return plugin.getConfiguration().getArenas().getArenas().stream().filter(Arena::isReady).map(Arena::getWorldName).findFirst();
	}

	/** Puts the target player into the given arena. */
	private void joinArena(CommandSender sender, Player target, String arenaName)
	{
		// The check is done against the target, not the sender, so an admin can force-join a
		// player while being in a game themselves.
		if (plugin.getGameManager().isPlaying(target))
		{
			MessageUtil.send(plugin, sender, "already-in-game");
			return;
		}

		Arena arenaConfig = plugin.getConfiguration().getArenas().getArena(arenaName);
		if (arenaConfig == null)
		{
			MessageUtil.send(plugin, sender, "arena-not-found", Map.of("arena", arenaName));
			return;
		}

		if (!arenaConfig.isReady())
		{
			MessageUtil.send(plugin, sender, "arena-not-ready", Map.of("arena", arenaName));
			return;
		}

		// The arena must also be a world known to Multiverse, because the game manager is given
		// the Multiverse world and not the name.
		MultiverseWorld multiverseWorld = resolveMultiverseWorld(arenaName);
		if (multiverseWorld == null)
		{
			MessageUtil.send(plugin, sender, "setup-world-not-found");
			return;
		}

		// On refusal the sender is told only when the arena is full; any other refusal gets no
		// message from this method.
		boolean joined = plugin.getGameManager().joinGame(target, multiverseWorld);
		if (!joined)
		{
			// Report a full arena only when every game of it is at capacity
			List<Game> arenaGames = plugin.getGameManager().getGames().stream().filter(game -> game.getArena().getName().equals(arenaName)).toList();
			// The arena counts as full only if it has at least one game and all of them are at
			// capacity. With two games of capacity 4 holding 4 and 2 players it is not full, and
			// with no games it is never full.
			boolean full = !arenaGames.isEmpty() && arenaGames.stream().allMatch(game -> game.getPlayingPlayers().size() >= game.getCapacity());
			if (full) MessageUtil.send(plugin, sender, "arena-full", Map.of("arena", arenaName));
			return;
		}

		// The admin gets a confirmation only when forcing someone else; a self-join sends nothing
		// here.
		if (!sender.equals(target)) MessageUtil.send(plugin, sender, "forced-join", Map.of("player", target.getName(), "arena", arenaName));
	}

	/** Resolves the Multiverse definition of the given world, or null if Multiverse doesn't know it. */
	private MultiverseWorld resolveMultiverseWorld(String worldName)
	{
		MultiverseCoreApi api = plugin.getMultiverseCoreApi();
		for (MultiverseWorld world : api.getWorldManager().getWorlds())
		{
			// The name must match exactly, including case, so an arena whose name differs only in
			// case from its world resolves to null.
			if (world.getName().equals(worldName)) return world;
		}
		return null;
	}

	private void handleLeave(CommandSender sender, String[] args)
	{
		// Any second word is read as a player name for a forced leave, which the console can also
		// run.
		if (args.length >= 2)
		{
			// Forcing another player out of their game is an admin power
			if (!sender.hasPermission(ADMIN_PERMISSION))
			{
				MessageUtil.send(plugin, sender, "no-permission");
				return;
			}

			Player target = Bukkit.getPlayerExact(args[1]);
			if (target == null)
			{
				MessageUtil.send(plugin, sender, "player-not-found", Map.of("player", args[1]));
				return;
			}

			leaveGame(sender, target);
			return;
		}

		if (!(sender instanceof Player player))
		{
			MessageUtil.send(plugin, sender, "console-not-allowed");
			return;
		}

		leaveGame(sender, player);
	}

	/** Removes the target player from the game they play in or are queued for. */
	private void leaveGame(CommandSender sender, Player target)
	{
		// Both playing and queued players may leave, so one command also withdraws a player from a
		// queue.
		if (!plugin.getGameManager().isPlaying(target) && !plugin.getGameManager().isQueued(target))
		{
			MessageUtil.send(plugin, sender, "not-in-game");
			return;
		}

		plugin.getGameManager().leaveGame(target);
		// The message goes to the target, so an admin who forces a leave gets no confirmation.
		MessageUtil.send(plugin, target, "left-arena");
	}

    private void sendHelpMessage(CommandSender sender)
    {
        sender.sendMessage(MessageUtil.get(plugin, "help-header"));
        sender.sendMessage(MessageUtil.get(plugin, "help-help"));
		sender.sendMessage(MessageUtil.get(plugin, "help-join"));

		sender.sendMessage(MessageUtil.get(plugin, "help-leave"));

		sender.sendMessage(MessageUtil.get(plugin, "help-list"));

		if (sender.hasPermission(ADMIN_PERMISSION))
        {
            sender.sendMessage(MessageUtil.get(plugin, "help-setup"));
			sender.sendMessage(MessageUtil.get(plugin, "help-join-admin"));
            sender.sendMessage(MessageUtil.get(plugin, "help-reload"));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args)
    {
        boolean isAdmin = sender.hasPermission(ADMIN_PERMISSION);

        // args includes the word being typed, so length 1 means the subcommand itself is being
        // completed.
        if (args.length == 1)
        {
            List<String> options = new ArrayList<>(List.of("help", "join", "leave", "list"));
            if (isAdmin) options.addAll(List.of("setup", "reload", "setlobby"));
            return filterPrefix(options, args[0]);
        }

        if (args.length == 2)
        {
			String subCommand = args[0].toLowerCase(Locale.ROOT);
			return switch (subCommand)
			{
				case "setup" -> isAdmin ? completeSetupSecondArg(sender, args[1]) : List.of();
				case "join" -> completeJoinSecondArg(sender, args[1], isAdmin);
				// Only admins get player names for leave, since a plain leave takes no argument.
				case "leave" -> isAdmin ? filterPrefix(onlinePlayerNames(), args[1]) : List.of();
				default -> List.of();
			};
        }

		// In the admin form "join <player> <arena>" the third word is the arena, so only ready
		// arenas are offered.
		if (args.length == 3 && args[0].toLowerCase(Locale.ROOT).equals("join") && isAdmin)
		{
			return filterPrefix(readyArenaNames(), args[2]);
		}

        if (args.length == 3 && args[0].toLowerCase(Locale.ROOT).equals("setup") && isAdmin && args[1].equalsIgnoreCase("removespawn") && sender instanceof Player player)
        {
            SetupSession session = setupSessions.get(player.getUniqueId());
            if (session != null)
            {
                List<String> indices = new ArrayList<>();
                // Indices run from 1 to the spawn count: with 3 spawns the suggestions are "1",
                // "2" and "3".
                for (int i = 1; i <= session.getWorkingCopy().getSpawnPoints().size(); i++) indices.add(String.valueOf(i));
                return filterPrefix(indices, args[2]);
            }
        }

        return List.of();
    }

    private List<String> completeSetupSecondArg(CommandSender sender, String input)
    {
        // An open session means the second word is an action; otherwise it is a world name, taken
        // from the world names recorded when the plugin was enabled.
        if (sender instanceof Player player && setupSessions.containsKey(player.getUniqueId()))
        {
            return filterPrefix(List.of("waiting", "addspawn", "removespawn", "list", "save", "cancel"), input);
        }
        // No active session: suggest the names of the Multiverse worlds
        return filterPrefix(new ArrayList<>(plugin.worlds.values()), input);
    }

	/** Collects the possible arguments for {@code /maxpillars join <arena/player>}, also folding in online names for admins. */
	private List<String> completeJoinSecondArg(CommandSender sender, String input, boolean isAdmin)
	{
		// The second word of join can be an arena, or for admins a player, so both kinds of names
		// are offered in one list.
		List<String> options = new ArrayList<>(readyArenaNames());
		if (isAdmin) options.addAll(onlinePlayerNames());
		return filterPrefix(options, input);
	}

	private List<String> readyArenaNames()
	{
		List<String> names = new ArrayList<>();
		for (Arena arena : plugin.getConfiguration().getArenas().getArenas())
		{
			if (arena.isReady()) names.add(arena.getWorldName());
		}
		return names;
	}

	private List<String> onlinePlayerNames()
	{
		List<String> names = new ArrayList<>();
		for (Player player : plugin.getServer().getOnlinePlayers()) names.add(player.getName());
		return names;
	}

    private List<String> filterPrefix(List<String> options, String input)
    {
        // Matching is a case-insensitive prefix test: "Se" matches "setup" and "setlobby", and
        // empty input keeps every option.
        String needle = input.toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(needle)).toList();
    }
}
