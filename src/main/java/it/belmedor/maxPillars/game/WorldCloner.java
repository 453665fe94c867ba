package it.belmedor.maxPillars.game;

import it.belmedor.maxPillars.MaxPillars;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.stream.Stream;

/**
 * Copies and deletes world folders off the main thread. Each operation runs on a thread of its
 * own, which the server waits for when it stops, so a delete started while disabling still ends.
 */
public final class WorldCloner {

    /**
     * The server refuses to load a world whose uid.dat matches a loaded world's, and session.lock
     * belongs to the running world, so the copy leaves both out.
     */
    private static final Set<String> SKIPPED_FILES = Set.of("uid.dat", "session.lock");
    private static final Executor THREAD_PER_TASK = task -> new Thread(task, "MaxPillars world copy").start();

    private final MaxPillars plugin;

    public WorldCloner(MaxPillars plugin) {
        this.plugin = plugin;
    }

    /** Completes with destination once the whole folder is copied, or exceptionally with the failure. */
    public CompletableFuture<Path> cloneAsync(Path source, Path destination) {
        return CompletableFuture.supplyAsync(() -> {
            try (Stream<Path> paths = Files.walk(source)) {
                for (Path path : paths.toList()) {
                    Path relative = source.relativize(path);
                    if (SKIPPED_FILES.contains(relative.toString())) continue;
                    Path target = destination.resolve(relative.toString());
                    if (Files.isDirectory(path)) Files.createDirectories(target);
                    else Files.copy(path, target);
                }
                return destination;
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }, THREAD_PER_TASK);
    }

    /** Removes the folder and everything in it; a failure is logged. */
    public CompletableFuture<Void> deleteAsync(Path folder) {
        return CompletableFuture.runAsync(() -> {
            if (Files.notExists(folder)) return;
            try (Stream<Path> paths = Files.walk(folder)) {
                List<Path> deepestFirst = paths.sorted(Comparator.reverseOrder()).toList();
                for (Path path : deepestFirst) Files.delete(path);
            } catch (IOException exception) {
                plugin.getLogger().log(Level.SEVERE, "Failed to delete world folder " + folder, exception);
            }
        }, THREAD_PER_TASK);
    }
}
