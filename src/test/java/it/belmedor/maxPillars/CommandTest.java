/*
 * Exercises /maxpillars through console lines. Help and tab completion hide admin entries from
 * non-operators. Reload reads messages.yml, arenas.yml and config.yml again. Setlobby writes the
 * lobby to config.yml and sends leaving players there. List shows each arena's players, capacity
 * and readiness. Setup completion follows worlds created and deleted with Multiverse commands.
 * Each test starts from the fresh plugin folder that PluginTestBase prepares.
 */
package it.belmedor.maxPillars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CommandTest extends PluginTestBase {

    @Test
    void helpShowsTheAdminLinesOnlyToAdmins() {
        // Alice is logged in but never made operator, so she sees only the player lines.
        run("login Alice");
        String player = run("as Alice maxpillars");
        assertTrue(player.contains("[Alice] /maxpillars leave - esci dalla partita"));
        assertFalse(player.contains("/maxpillars reload"));
        // A line without "as" runs from the console, which is shown the admin lines.
        assertTrue(run("maxpillars help").contains("/maxpillars reload"));
        assertEquals("[Alice] [MaxPillars] Comando sconosciuto. Usa /maxpillars help.", run("as Alice maxpillars dance"));
    }

    @Test
    void reloadReadsTheThreeFilesAgainForAdminsOnly() throws Exception {
        Path folder = root.resolve("plugins/MaxPillars");
        Files.writeString(folder.resolve("messages.yml"), Files.readString(folder.resolve("messages.yml")).replace("Configurazione ricaricata.", "Ricaricato!"));
        // The new arenas.yml gives sky a single spawn, so after the reload it lists as 0/1 and not
        // ready.
        Files.writeString(folder.resolve("arenas.yml"), "sky:\n  game_spawn_locations:\n    '1': {x: 1, y: 65, z: 1, yaw: 0, pitch: 0}\n");
        // config.yml is cut down to winner-reward alone, and the last assertion reads 7 back
        // through the plugin's configuration.
        Files.writeString(folder.resolve("config.yml"), "winner-reward: 7\n");
        run("login Alice");
        assertTrue(run("as Alice maxpillars reload").contains("Non hai il permesso"));
        assertTrue(run("maxpillars reload").contains("Ricaricato!"));
        assertTrue(run("maxpillars list").contains("- sky (0/1) non pronta"));
        assertEquals(7, plugin.getConfiguration().getConfig().getInt("winner-reward", 0));
    }

    @Test
    void setLobbyIsWhereLeavingPlayersGo() throws Exception {
        arena("arena", 2);
        // Admin stands at 3 70 4 in hub when running setlobby, so config.yml must name hub and be
        // enabled, and Alice must land on that spot when she leaves.
        run("mv create hub", "move Admin 3 70 4 hub", "as Admin maxpillars setlobby");
        String config = Files.readString(root.resolve("plugins/MaxPillars/config.yml"));
        assertTrue(config.contains("enabled: true") && config.contains("world: hub"), config);
        join("arena", "Alice");
        run("as Alice maxpillars leave");
        assertTrue(run("info Alice").startsWith("Alice: hub 3.0 70.0 4.0"));
    }

    @Test
    void listShowsEachArenaWithPlayersCapacityAndStatus() throws Exception {
        assertEquals("[MaxPillars] Nessuna arena configurata.", run("maxpillars list"));
        arena("arena", 3);
        join("arena", "Alice");
        // One of the arena's three spawns is taken, so it shows 1/3 and is still ready.
        assertEquals("[MaxPillars] Arene:\n- arena (1/3) pronta", run("maxpillars list"));
    }

    @Test
    void tabCompletionFollowsPermissionsAndSessions() throws Exception {
        arena("arena", 2);
        run("login Alice");
        // A non-operator gets only the four player subcommands.
        assertEquals("[help, join, leave, list]", run("tab Alice maxpillars "));
        assertEquals("[setup, setlobby]", run("tab Admin maxpillars se"));
        assertEquals("[world, arena]", run("tab Admin maxpillars setup "));
        assertEquals("[arena]", run("tab Alice maxpillars join "));
        // From the console, join takes a player name first, so both the arena and the online
        // players are offered; once a name is given, only arenas follow.
        assertEquals("[arena, Admin, Alice]", run("tab console maxpillars join "));
        assertEquals("[arena]", run("tab console maxpillars join Alice a"));
        assertEquals("[]", run("tab Alice maxpillars leave "));
        run("as Admin maxpillars setup arena");
        // While a session is open, setup completes to the session's actions, and removespawn
        // offers the existing spawn numbers 1 and 2.
        assertEquals("[waiting, addspawn, removespawn, list, save, cancel]", run("tab Admin maxpillars setup "));
        assertEquals("[1, 2]", run("tab Admin maxpillars setup removespawn "));
    }

    @Test
    void worldsMultiverseMakesOrDeletesComeAndGoInSetupCompletion() {
        run("login Admin", "op Admin", "mv create sky");
        assertEquals("[sky]", run("tab Admin maxpillars setup s"));
        run("mv delete sky");
        assertEquals("[]", run("tab Admin maxpillars setup s"));
        // mv delete also removes the world folder from the server root.
        assertFalse(Files.exists(root.resolve("sky")));
    }
}
