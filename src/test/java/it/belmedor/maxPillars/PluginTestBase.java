package it.belmedor.maxPillars;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * Starts the stand-in server in a temporary folder, loads the plug-in from its plugin.yml as the
 * server does, and plays the players' part through console lines; the test advances the ticks.
 */
abstract class PluginTestBase {

    @TempDir
    Path root;
    Console console;
    MaxPillars plugin;
    final List<String> output = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        console = new Console(root.toFile(), output::add);
        plugin = (MaxPillars) console.load(getClass().getClassLoader());
    }

    /** Disables the plug-in and waits for the game copies to be deleted. */
    @AfterEach
    void stop() throws Exception {
        console.stop();
        awaitGameFoldersDeleted();
    }

    /** Gives the delete threads up to two seconds to remove the game copies. */
    void awaitGameFoldersDeleted() throws Exception {
        for (int i = 0; i < 200 && !gameFolders().isEmpty(); i++) Thread.sleep(10);
    }

    /** Runs console lines and answers with what they printed. */
    String run(String... lines) {
        int from = output.size();
        for (String line : lines) console.run(line);
        return String.join("\n", output.subList(from, output.size()));
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) console.getServer().getScheduler().tick();
    }

    /** Ticks, giving the world copy's thread time, until the output holds the text. */
    void await(String text) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (String.join("\n", output).contains(text)) return;
            ticks(1);
            Thread.sleep(2);
        }
        fail("Never printed: " + text + "\n" + String.join("\n", output));
    }

    /** An arena world with a STONE block under each spawn, set up and saved by the operator Admin. */
    void arena(String name, int spawns) {
        run("mv create " + name, "login Admin", "op Admin", "as Admin maxpillars setup " + name);
        for (int i = 1; i <= spawns; i++) {
            run("setblock " + name + " " + i * 5 + " 64 0 STONE", "move Admin " + (i * 5 + 0.5) + " 65 0.5", "as Admin maxpillars setup addspawn");
        }
        run("as Admin maxpillars setup save", "move Admin 0.5 65 0.5 world");
    }

    /** Logs the players in and has each join the arena, waiting until the game holds them. */
    void join(String arena, String... players) throws InterruptedException {
        for (String player : players) {
            run("login " + player, "as " + player + " maxpillars join " + arena);
            await(player + " è entrato");
        }
        ticks(10);
    }

    List<Path> gameFolders() throws IOException {
        try (Stream<Path> files = Files.list(root)) {
            return files.filter(path -> path.getFileName().toString().contains("_game_")).toList();
        }
    }

    /** The balance that data.db holds for the player, or null without an account. */
    Double balance(String player) throws SQLException {
        String uuid = console.getServer().getPlayerRecord(player).getUniqueId().toString();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + root.resolve("plugins/MaxPillars/data.db"));
             PreparedStatement statement = connection.prepareStatement("SELECT balance FROM accounts WHERE uuid = ?")) {
            statement.setString(1, uuid);
            ResultSet result = statement.executeQuery();
            return result.next() ? result.getDouble(1) : null;
        }
    }
}
