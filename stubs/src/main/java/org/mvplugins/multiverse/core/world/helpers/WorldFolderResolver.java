// Stand-in for Multiverse-Core 5's WorldFolderResolver (no registry here serves it): the folder
// of a world, in the server's root.
package org.mvplugins.multiverse.core.world.helpers;

import java.io.File;

import org.bukkit.Bukkit;
import org.mvplugins.multiverse.core.world.MultiverseWorld;

public final class WorldFolderResolver {

    private WorldFolderResolver() {
    }

    public static File resolve(MultiverseWorld world) {
        return new File(Bukkit.getServer().getWorldContainer(), world.getName());
    }
}
