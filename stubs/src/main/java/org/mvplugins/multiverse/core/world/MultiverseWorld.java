// Stand-in for Multiverse-Core 5's MultiverseWorld (no registry here serves it): a world that
// Multiverse manages.
package org.mvplugins.multiverse.core.world;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public class MultiverseWorld {

    private final String name;

    MultiverseWorld(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
    }
}
