// Stand-in for Multiverse-Core 5's API (no registry here serves it): the worlds Multiverse manages.
package org.mvplugins.multiverse.core;

import java.io.File;

import org.mvplugins.multiverse.core.world.WorldManager;

public final class MultiverseCoreApi {

    private static MultiverseCoreApi instance;

    private final WorldManager worldManager;

    private MultiverseCoreApi(WorldManager worldManager) {
        this.worldManager = worldManager;
    }

    /** Starts the stand-in plug-in with its data folder: the worlds it remembers are loaded. */
    public static MultiverseCoreApi load(File dataFolder) {
        instance = new MultiverseCoreApi(new WorldManager(dataFolder));
        return instance;
    }

    public static MultiverseCoreApi get() {
        if (instance == null) throw new IllegalStateException("Multiverse-Core is not loaded");
        return instance;
    }

    public WorldManager getWorldManager() {
        return worldManager;
    }
}
