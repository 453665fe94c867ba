// Stand-in for a Bukkit block state (no registry here serves the API): a snapshot of a block's
// type that update writes back.
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {

    private final Block block;
    private final Material type;

    BlockState(Block block, Material type) {
        this.block = block;
        this.type = type;
    }

    /** Writes the snapshot back; without force, only while the block still has the same type. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != type) return false;
        block.setType(type);
        return true;
    }
}
