// Stand-in for Multiverse-Core 5's LoadedMultiverseWorld (no registry here serves it): a managed
// world that is loaded.
package org.mvplugins.multiverse.core.world;

public class LoadedMultiverseWorld extends MultiverseWorld {

    LoadedMultiverseWorld(String name) {
        super(name);
    }
}
