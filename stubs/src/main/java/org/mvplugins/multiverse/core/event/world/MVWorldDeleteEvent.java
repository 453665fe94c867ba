// Stand-in for Multiverse-Core 5's MVWorldDeleteEvent (no registry here serves it).
package org.mvplugins.multiverse.core.event.world;

import org.bukkit.event.Event;
import org.mvplugins.multiverse.core.world.MultiverseWorld;

public class MVWorldDeleteEvent extends Event {

    private final MultiverseWorld world;

    public MVWorldDeleteEvent(MultiverseWorld world) {
        this.world = world;
    }

    public MultiverseWorld getWorld() {
        return world;
    }
}
