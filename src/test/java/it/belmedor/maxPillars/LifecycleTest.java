/*
 * Covers start and stop. Enabling writes the default files and data.db, registers the Star economy
 * with Vault, and hooks the command and placeholders. Disabling ends running games, gives players
 * back their place and items, and unregisters both the economy and the command. Other tests
 * restart the console over the same folder to check three things: that edited files are kept, that
 * an unusable data.db leaves the plugin running without an economy, and that each player has a
 * single account at 0.
 */
package it.belmedor.maxPillars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.belmedor.maxPillars.vault.StarCurrency;

import java.nio.file.Files;
import java.nio.file.Path;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import standin.Console;

class LifecycleTest extends PluginTestBase {

    @Test
    void enableCopiesTheDefaultFilesAndHooksEverythingDisableEndsTheGames() throws Exception {
        Path folder = root.resolve("plugins/MaxPillars");
        for (String file : new String[] {"config.yml", "messages.yml", "arenas.yml", "data.db"}) {
            assertTrue(Files.exists(folder.resolve(file)), file);
        }
        assertInstanceOf(StarCurrency.class, Bukkit.getServicesManager().load(Economy.class));
        assertTrue(run("maxpillars help").contains("/maxpillars join"));
        assertEquals("0 0", run("papi Admin %maxpillars_playing% %maxpillars_games%"));

        arena("arena", 2);
        run("login Alice", "give Alice COBBLESTONE 3");
        join("arena", "Alice");
        // Stopping with Alice in a game puts her back where she stood, with her three COBBLESTONE.
        console.stop();
        assertTrue(run("info Alice").contains("Alice: world 0.5 65.0 0.5, SURVIVAL, health 20.0, food 20, level 0, exp 0.0, items [3 COBBLESTONE]"));
        assertNull(Bukkit.getServicesManager().load(Economy.class));
        assertTrue(run("maxpillars help").contains("Unknown command"));
    }

    @Test
    void existingFilesAreKeptOnTheNextStart() throws Exception {
        console.stop();
        Path messages = root.resolve("plugins/MaxPillars/messages.yml");
        Files.writeString(messages, Files.readString(messages).replace("Comando sconosciuto.", "Comando ignoto."));
        // A new console over the same root acts as a restart; the edited messages.yml must be read
        // as it is rather than replaced by the defaults.
        console = new Console(root.toFile(), output::add);
        console.load(getClass().getClassLoader());
        assertTrue(run("maxpillars nothing").contains("Comando ignoto."));
    }

    @Test
    void withoutTheDatabaseThePluginRunsWithoutRewards() throws Exception {
        console.stop();
        Path database = root.resolve("plugins/MaxPillars/data.db");
        Files.delete(database);
        // A directory where data.db should be makes the SQLite connection fail, so the
        // StarCurrency constructor throws and the plugin logs the error and goes on without Vault.
        Files.createDirectory(database);
        console = new Console(root.toFile(), output::add);
        console.load(getClass().getClassLoader());
        assertTrue(String.join("\n", output).contains("[SEVERE] [MaxPillars] Could not initialize the Star economy database."));
        assertNull(Bukkit.getServicesManager().load(Economy.class));
        assertEquals("Alice joined the game", run("login Alice"));
    }

    @Test
    void joiningTheServerOpensOneStarAccount() throws Exception {
        run("login Alice");
        assertEquals(0.0, balance("Alice"));
        run("quit Alice", "login Alice");
        assertEquals(0.0, balance("Alice"));
        // Bob never logged in, so he has no row.
        assertNull(balance("Bob"));
    }

    @Test
    void placeholdersCountPlayersAndGames() throws Exception {
        arena("arena", 2);
        join("arena", "Alice", "Bob");
        // The unknown key stays as written, while the other two give 2 players and 1 game.
        assertEquals("2 1 %maxpillars_other%", run("papi Alice %maxpillars_playing% %maxpillars_games% %maxpillars_other%"));
    }
}
