/*
 * Drives /maxpillars setup. A session takes the admin to 0.5 65 0.5 in the named world, records a
 * waiting position and numbered spawns from where the admin stands, and save writes them to
 * arenas.yml, where a reload finds the arena ready. Cancel drops a session's changes, save refuses
 * fewer than two spawns, and each kind of wrong input gets its own reply.
 */
package it.belmedor.maxPillars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class SetupTest extends PluginTestBase {

    @Test
    void aSessionEditsACopyAndSaveWritesArenasYml() throws Exception {
        run("mv create arena", "login Admin", "op Admin");
        assertEquals("[Admin] [MaxPillars] Configurazione di arena avviata.", run("as Admin maxpillars setup arena"));
        assertTrue(run("info Admin").startsWith("Admin: arena 0.5 65.0 0.5"));
        run("move Admin 2.5 66 3.5", "as Admin maxpillars setup waiting");
        // Two spawns are added at 5.5 and 7.5; the next addspawn, from the same spot, becomes
        // spawn 3.
        run("move Admin 5.5 65 0.5", "as Admin maxpillars setup addspawn", "move Admin 7.5 65 0.5", "as Admin maxpillars setup addspawn");
        assertEquals("[Admin] [MaxPillars] Spawn 3 aggiunto.", run("as Admin maxpillars setup addspawn"));
        assertEquals("[Admin] [MaxPillars] Spawn 3 rimosso.", run("as Admin maxpillars setup removespawn 3"));
        assertEquals("[Admin] [MaxPillars] Arena arena:\n[Admin] Posizione di attesa: impostata\n[Admin] Spawn: 2", run("as Admin maxpillars setup list"));
        assertEquals("[Admin] [MaxPillars] Arena arena salvata con 2 spawn.", run("as Admin maxpillars setup save"));

        String arenas = Files.readString(root.resolve("plugins/MaxPillars/arenas.yml"));
        // The waiting position is stored with an enabled flag and its coordinates under positions.
        assertTrue(arenas.contains("waiting_location:\n    enabled: true\n    positions:\n      x: 2.5\n      y: 66.0\n      z: 3.5"), arenas);
        // Spawn numbers are written as quoted string keys.
        assertTrue(arenas.contains("'2':\n      x: 7.5"), arenas);
        run("maxpillars reload");
        assertEquals("[MaxPillars] Arene:\n- arena (0/2) pronta", run("maxpillars list"));
    }

    @Test
    void cancelDropsTheChangesAndSaveNeedsTwoSpawns() throws Exception {
        arena("arena", 2);
        // Removing one of the two saved spawns leaves one, below the minimum.
        run("as Admin maxpillars setup arena", "as Admin maxpillars setup removespawn 1");
        assertTrue(run("as Admin maxpillars setup save").contains("Servono almeno 2 spawn"));
        assertTrue(run("as Admin maxpillars setup cancel").contains("Configurazione annullata."));
        // Cancel keeps the saved arena with both of its spawns.
        assertTrue(run("maxpillars list").contains("(0/2) pronta"));
    }

    @Test
    void wrongInputGetsItsReply() {
        run("mv create arena", "login Admin", "op Admin", "login Alice");
        assertTrue(run("as Admin maxpillars setup nowhere").contains("Mondo non trovato."));
        // addspawn with no open session is refused.
        assertTrue(run("as Admin maxpillars setup addspawn").contains("Nessuna configurazione attiva."));
        assertTrue(run("as Alice maxpillars setup arena").contains("Non hai il permesso"));
        assertTrue(run("maxpillars setup arena").contains("solo da un giocatore"));
        assertTrue(run("as Admin maxpillars setup").contains("Uso: /maxpillars setup"));
        run("as Admin maxpillars setup arena");
        // A spawn number that is not a number gets its own reply, separate from a number that does
        // not exist.
        assertTrue(run("as Admin maxpillars setup removespawn x").contains("non è valido"));
        assertTrue(run("as Admin maxpillars setup removespawn 1").contains("Lo spawn 1 non esiste."));
        assertTrue(run("as Admin maxpillars setup removespawn").contains("Uso: /maxpillars setup"));
        assertTrue(run("as Admin maxpillars setup world").contains("Uso: /maxpillars setup"));
    }
}
