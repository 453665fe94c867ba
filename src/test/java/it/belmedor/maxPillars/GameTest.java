/*
 * Plays games end to end with the scheduler ticked by hand. Joining copies the arena into a folder
 * whose name contains _game_, and a full game sends the next player to a second copy. Leaving or
 * quitting restores the player, even during the copy. A round runs from a 15-second countdown
 * through release to elimination and reward, an empty game is removed after a timeout, and the
 * in-game rules hold for movement, deaths and blocks. Timings are counted in ticks, 20 to a
 * second.
 */
package it.belmedor.maxPillars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class GameTest extends PluginTestBase {

    /**
     * This is the first game folder's name; the tests that use it have exactly one game running.
     */
    private String copy() throws Exception {
        return gameFolders().get(0).getFileName().toString();
    }

    @Test
    void joinPlacesPlayersInOneCopyOfTheArena() throws Exception {
        // No arena exists yet, so a join without a name finds nothing to offer.
        assertTrue(run("login Alice", "as Alice maxpillars join").contains("Nessuna arena disponibile."));
        arena("arena", 2);
        run("setblock arena 0 70 0 COBBLESTONE");
        run("as Alice maxpillars join");
        await("Alice è entrato (1/2)");
        String copy = copy();
        // A block set in the source world shows up in the copy, so the world's contents were
        // copied.
        assertEquals("COBBLESTONE", run("block " + copy + " 0 70 0"));
        // WorldCloner leaves uid.dat out of the copy, so the uid.dat found in the loaded copy is a
        // new one that differs from the source's.
        assertFalse(Files.readString(root.resolve(copy + "/uid.dat")).equals(Files.readString(root.resolve("arena/uid.dat"))));
        // arena() puts the spawns at x 5.5 and 10.5, and either one may be given to Alice.
        assertTrue(run("info Alice").matches("Alice: " + copy + " (5|10)\\.5 65\\.0 0\\.5, ADVENTURE, .*"));

        run("login Bob");
        assertTrue(run("maxpillars join Bob arena").endsWith("[MaxPillars] Bob è entrato nell'arena arena."));
        await("Bob è entrato (2/2)");
        ticks(10);
        // Both players share one game, so there is a single folder.
        assertEquals(1, gameFolders().size());
        // A full game leaves the next player to a second game of the arena, so arena-full never shows.
        run("login Carol", "as Carol maxpillars join arena");
        await("Carol è entrato (1/2)");
        ticks(10);
        assertEquals(2, gameFolders().size());
        assertTrue(run("as Alice maxpillars join arena").contains("Sei già in una partita."));
        run("login Dave");
        assertTrue(run("as Dave maxpillars join nowhere").contains("L'arena nowhere non esiste."));
        assertTrue(run("as Dave maxpillars join Bob arena").contains("Non hai il permesso"));
        assertTrue(run("maxpillars join Nobody arena").contains("Giocatore Nobody non trovato."));
        assertTrue(run("maxpillars join").contains("solo da un giocatore"));

        // With one spawn the arena falls below the two that setup requires, so after the reload a
        // join reports it as not ready.
        Files.writeString(root.resolve("plugins/MaxPillars/arenas.yml"), "arena:\n  game_spawn_locations:\n    '1': {x: 1, y: 65, z: 1}\n");
        run("maxpillars reload");
        assertTrue(run("as Dave maxpillars join arena").contains("L'arena arena non è pronta."));
    }

    @Test
    void aFailedCopyIsLoggedAndLeavesNoWorld() throws Exception {
        arena("arena", 2);
        // Resolving "arena/" with the empty name gives the folder itself, which can be deleted
        // once its three files are gone; with no source left, the copy fails.
        for (String file : new String[] {"blocks.txt", "uid.dat", "session.lock", ""}) Files.delete(root.resolve("arena/" + file));
        run("login Alice", "as Alice maxpillars join arena");
        await("[SEVERE] [MaxPillars] Failed to create game world: arena_game_");
        // The failed copy moved nobody, so Alice is still in world.
        assertTrue(run("info Alice").startsWith("Alice: world"));
        assertTrue(gameFolders().isEmpty());
    }

    @Test
    void leaveRestoresThePlayer() throws Exception {
        arena("arena", 2);
        run("login Alice", "give Alice ENDER_PEARL 20", "move Alice 3.5 65 2.5");
        String before = run("info Alice");
        // Leaving while the arena is being copied takes the player out of the queue.
        assertTrue(run("as Alice maxpillars join arena", "as Alice maxpillars leave").endsWith("[Alice] [MaxPillars] Hai lasciato la partita."));
        // The copy still finishes after Alice leaves the queue, and 20 ticks later she matches her
        // state from before joining.
        await("Successfully created game world");
        ticks(20);
        assertEquals(before, run("info Alice"));
        join("arena", "Alice");
        // Joining resets the player: ADVENTURE, full health and food, no experience, an empty
        // inventory.
        assertTrue(run("info Alice").contains("ADVENTURE, health 20.0, food 20, level 0, exp 0.0, items []"));
        assertEquals("[Alice] [MaxPillars] Hai lasciato la partita.", run("as Alice maxpillars leave"));
        assertEquals(before, run("info Alice"));
        assertTrue(run("as Alice maxpillars leave").contains("Non sei in una partita."));

        join("arena", "Bob");
        assertTrue(run("as Alice maxpillars leave Bob").contains("Non hai il permesso"));
        assertEquals("[Bob] [MaxPillars] Hai lasciato la partita.", run("maxpillars leave Bob"));
    }

    @Test
    void aRoundRunsFromCountdownToReward() throws Exception {
        arena("arena", 2);
        join("arena", "Alice", "Bob");
        assertTrue(String.join("\n", output).contains("[Alice] [MaxPillars] La partita inizia tra 15 secondi!"));
        // With only Alice left, the countdown stops.
        assertTrue(run("as Bob maxpillars leave").contains("Conto alla rovescia annullato"));
        join("arena", "Bob");
        // join() ticked 10 after Bob entered, so 10 + 289 + 1 = 300 ticks, which is the 15
        // seconds, comes exactly at the start message.
        ticks(289);
        assertFalse(String.join("\n", output).contains("La partita è iniziata!"));
        ticks(1);
        assertTrue(String.join("\n", output).contains("[Bob] [MaxPillars] La partita è iniziata!"));
        String copy = copy();
        String alice = run("info Alice");
        int x = alice.contains(" 5.5 65.0") ? 5 : 10;
        assertTrue(alice.contains("SURVIVAL, health 20.0, food 20"), alice);
        // At the start, barriers block Alice's spawn on the x+1 side and the z+1 side, and at y 67
        // above her head.
        assertEquals("BARRIER\nBARRIER\nBARRIER", run("block " + copy + " " + (x + 1) + " 65 0", "block " + copy + " " + x + " 65 1", "block " + copy + " " + x + " 67 0"));
        ticks(30);
        // 30 ticks later the barrier is gone and items have been handed out.
        assertEquals("AIR", run("block " + copy + " " + (x + 1) + " 65 0"));
        assertFalse(run("info Alice").endsWith("items []"));
        assertNotEquals("0.0", run("info Bob").replaceAll(".*exp ([0-9.]+),.*", "$1"));

        // Bob is moved far below the arena, and within 10 ticks this counts as his elimination.
        run("move Bob 10 -70 0");
        ticks(10);
        String end = String.join("\n", output);
        assertTrue(end.contains("[Alice] [MaxPillars] Bob è stato eliminato! Rimasti: 1"));
        assertTrue(end.contains("[Bob] [MaxPillars] Alice ha vinto la partita e riceve 100.0 ☆!"));
        assertTrue(end.contains("[Alice] (title) Hai vinto la partita!"));
        assertTrue(run("info Bob").contains("SPECTATOR"));
        // The 100.0 in the win message is credited to Alice's row in data.db.
        assertEquals(100.0, balance("Alice"));
        assertEquals(0.0, balance("Bob"));

        // 100 ticks after the win, players are back at world's spawn, the counts are 0, and the
        // copies are deleted on their own thread, hence the wait.
        ticks(100);
        assertTrue(run("info Bob").startsWith("Bob: world 0.5 65.0 0.5, SURVIVAL"));
        assertEquals("0 0", run("papi Bob %maxpillars_playing% %maxpillars_games%"));
        awaitGameFoldersDeleted();
        assertTrue(gameFolders().isEmpty());
    }

    @Test
    void anEmptyGameIsRemovedAfterTheTimeout() throws Exception {
        arena("arena", 2);
        join("arena", "Alice");
        run("as Alice maxpillars leave");
        // The emptied game still counts after 1199 ticks and is gone at 1200, one minute.
        ticks(1199);
        assertEquals("1", run("papi Alice %maxpillars_games%"));
        ticks(1);
        assertEquals("0", run("papi Alice %maxpillars_games%"));
    }

    @Test
    void inAGamePlayersKeepToTheRules() throws Exception {
        arena("arena", 2);
        join("arena", "Alice", "Bob");
        // This keeps the x and z of Alice's spawn.
        String spawn = run("info Alice").replaceAll("Alice: \\S+ (\\S+) \\S+ (\\S+),.*", "$1 $2");
        assertTrue(run("move Alice 20 65 20").contains("cannot move"));
        // The same x and z at y 66 is not a walk-off, so the move passes.
        assertFalse(run("move Alice " + spawn.replace(" ", " 66 ")).contains("cannot move"));
        run("kill Alice");
        assertTrue(run("info Alice").contains("ADVENTURE"));

        // The countdown is ticked past its start and release, so Bob can build.
        ticks(300);
        String copy = copy();
        assertTrue(run("place Bob 0 80 0 OAK_PLANKS", "break Bob 0 80 0").contains("Broke the block"));
        // The STONE under spawn 1 belongs to the arena, so the break is cancelled.
        assertTrue(run("break Bob 5 64 0").contains("The block was not broken"));
        assertEquals("STONE", run("block " + copy + " 5 64 0"));
        run("kill Bob Alice");
        assertTrue(String.join("\n", output).contains("Bob è stato eliminato! Rimasti: 1"));
        // After the elimination, Bob's world and coordinates equal Alice's.
        assertEquals(run("info Alice").replaceAll(".*: (\\S+ \\S+ \\S+ \\S+),.*", "$1"), run("info Bob").replaceAll(".*: (\\S+ \\S+ \\S+ \\S+),.*", "$1"));
    }

    @Test
    void quittingTheServerLeavesTheGame() throws Exception {
        arena("arena", 2);
        // Quitting while the arena is being copied, then coming back, leaves the player out of it.
        run("login Carol", "as Carol maxpillars join arena", "quit Carol", "login Carol");
        await("Successfully created game world");
        ticks(20);
        assertTrue(run("info Carol").startsWith("Carol: world"));
        join("arena", "Alice", "Bob");
        ticks(300);
        // Bob quits in the middle of the round, which makes Alice the winner; she still counts as
        // playing.
        run("quit Bob");
        assertTrue(String.join("\n", output).contains("[Alice] [MaxPillars] Alice ha vinto la partita"));
        assertEquals("1", run("papi Alice %maxpillars_playing%"));
    }
}
