/*
 * Bootstraps the plugin. On enable it copies the bundled resource files into the data folder and
 * builds the configuration wrapper. It then hooks PlaceholderAPI and registers the Star currency
 * as a Vault economy when those plugins are enabled, creates the game manager, records each
 * Multiverse world's key and name, and registers the command and listeners. Other classes reach
 * this shared state through the getters and the public worlds map. onDisable shuts the games down
 * before it unregisters the services and closes the currency.
 */
package it.belmedor.maxPillars;

import it.belmedor.maxPillars.commands.MainCommand;
import it.belmedor.maxPillars.game.GameManager;
import it.belmedor.maxPillars.listeners.GameListener;
import it.belmedor.maxPillars.listeners.JoinEventListener;
import it.belmedor.maxPillars.listeners.WorldCreationListener;
import it.belmedor.maxPillars.placeholders.PlaceholderAPI;
import it.belmedor.maxPillars.utilities.Config;
import it.belmedor.maxPillars.vault.StarCurrency;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.mvplugins.multiverse.core.MultiverseCoreApi;
import org.mvplugins.multiverse.core.world.MultiverseWorld;

public final class MaxPillars extends JavaPlugin
{
    private Config config;
    private MultiverseCoreApi multiverseCoreApi;
    public Map<NamespacedKey, String> worlds;
    private StarCurrency starCurrency;
    private GameManager gameManager;

    @Override
    public void onEnable() {
        if (!getDataFolder().exists()) getDataFolder().mkdirs();
        saveDefaultConfig();
        saveResource("messages.yml", false);
        // saveResource with replace set to false keeps any file already in the data folder, so
        // edited messages, arenas and the data.db database are not overwritten on later starts.
        saveResource("arenas.yml", false);
        saveResource("data.db", false);

        config = new Config(this);

        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI"))
        {
            new PlaceholderAPI(this).register();
        }

        if (Bukkit.getPluginManager().isPluginEnabled("Vault"))
        {
            try
            {
                starCurrency = new StarCurrency(this);
                // Registering under Vault's Economy interface lets other plugins that look up the
                // Economy service receive the Star currency.
                getServer().getServicesManager().register(Economy.class, starCurrency, this, ServicePriority.Normal);
                getLogger().info("Hooked into Vault for the Star economy.");
            }
            catch (SQLException exception)
            {
                // Cleared so that getStarCurrency returns null and onDisable skips close; callers
                // must treat null as currency being disabled.
                starCurrency = null;
                getLogger().log(Level.SEVERE, "Could not initialize the Star economy database. Currency rewards will be disabled.", exception);
            }
        }
        else getLogger().warning("Vault was not found or is disabled: currency rewards will be disabled.");

        gameManager = new GameManager(this);

        worlds = new HashMap<>();
        // Filled once at enable from the Multiverse world manager; MainCommand reads its names for
        // setup tab completion.
        multiverseCoreApi = MultiverseCoreApi.get();
        for (MultiverseWorld world : multiverseCoreApi.getWorldManager().getWorlds())
            worlds.put(world.getKey(), world.getName());

        MainCommand mainCommand = new MainCommand(this);
        // The command must be declared in plugin.yml, otherwise getCommand returns null here.
        getCommand("maxpillars").setExecutor(mainCommand);
        getCommand("maxpillars").setTabCompleter(mainCommand);

        getServer().getPluginManager().registerEvents(new WorldCreationListener(this), this);
        getServer().getPluginManager().registerEvents(new JoinEventListener(this), this);
        getServer().getPluginManager().registerEvents(new GameListener(this), this);

        getLogger().info("Plugin \"MaxPillars\" has been enabled.");
    }

    @Override
    public void onDisable() {
        // The null checks cover an enable that stopped before these fields were assigned.
        if (gameManager != null) gameManager.shutdown();
        getServer().getServicesManager().unregisterAll(this);
        if (starCurrency != null) starCurrency.close();
        getLogger().info("Plugin \"MaxPillars\" has been disabled.");
    }

    public Config getConfiguration() {
        return config;
    }

    public MultiverseCoreApi getMultiverseCoreApi() { return multiverseCoreApi; }

    public StarCurrency getStarCurrency() { return starCurrency; }

    public GameManager getGameManager() { return gameManager; }
}
