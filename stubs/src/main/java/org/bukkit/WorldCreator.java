// Stand-in for Bukkit's WorldCreator (no registry here serves the API): names the world to load.
package org.bukkit;

public final class WorldCreator {

    private final String name;

    private WorldCreator(String name) {
        this.name = name;
    }

    public static WorldCreator name(String name) {
        return new WorldCreator(name);
    }

    public String name() {
        return name;
    }
}
