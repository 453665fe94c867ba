// Stand-in for Bukkit's Material (no registry here serves the API): only the materials that the
// code, config.yml and the stand-in name, with their maximum stack sizes.
package org.bukkit;

public enum Material {
    AIR(64),
    STONE(64),
    BARRIER(64),
    COBBLESTONE(64),
    OAK_PLANKS(64),
    ENDER_PEARL(16),
    DIAMOND_SWORD(1);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
