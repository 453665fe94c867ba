// Stand-in for Multiverse-Core 5's MVWorldCreatedEvent (no registry here serves it).
package org.mvplugins.multiverse.core.event.world;

import org.bukkit.event.Event;
import org.mvplugins.multiverse.core.world.MultiverseWorld;

public class MVWorldCreatedEvent extends Event {

    private final MultiverseWorld world;

    public MVWorldCreatedEvent(MultiverseWorld world) {
        this.world = world;
    }

    public MultiverseWorld getWorld() {
        return world;
    }
}
