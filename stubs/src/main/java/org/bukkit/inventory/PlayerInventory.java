// Stand-in for Bukkit's PlayerInventory (no registry here serves the API): 36 slots, 4 armour
// slots and the off hand; an empty slot holds null.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;

public class PlayerInventory {

    private ItemStack[] contents = new ItemStack[36];
    private ItemStack[] armorContents = new ItemStack[4];
    private ItemStack offHand;

    /** Copies of the items held, so that changing them does not change the inventory. */
    public ItemStack[] getContents() {
        return Arrays.stream(contents).map(item -> item == null ? null : item.clone()).toArray(ItemStack[]::new);
    }

    public void setContents(ItemStack[] items) {
        contents = Arrays.copyOf(items, 36);
    }

    public ItemStack[] getArmorContents() {
        return armorContents.clone();
    }

    public void setArmorContents(ItemStack[] items) {
        armorContents = Arrays.copyOf(items, 4);
    }

    /** The item in the off hand; an empty hand holds AIR. */
    public ItemStack getItemInOffHand() {
        return offHand != null ? offHand : new ItemStack(Material.AIR, 0);
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item == null || item.getType().isAir() ? null : item;
    }

    public void clear() {
        Arrays.fill(contents, null);
        Arrays.fill(armorContents, null);
        offHand = null;
    }

    /**
     * Fills stacks of the same material up to their maximum size, then empty slots; answers with
     * what did not fit, keyed by the index of the item given.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            int remaining = items[index].getAmount();
            int max = items[index].getMaxStackSize();
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                ItemStack stack = contents[slot];
                if (stack != null && stack.getType() == items[index].getType() && stack.getAmount() < max) {
                    int moved = Math.min(remaining, max - stack.getAmount());
                    stack.setAmount(stack.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                if (contents[slot] == null) {
                    int moved = Math.min(remaining, max);
                    contents[slot] = new ItemStack(items[index].getType(), moved);
                    remaining -= moved;
                }
            }
            if (remaining > 0) leftover.put(index, new ItemStack(items[index].getType(), remaining));
        }
        return leftover;
    }
}
