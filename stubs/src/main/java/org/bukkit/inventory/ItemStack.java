// Stand-in for Bukkit's ItemStack (no registry here serves the API): an amount of one material.
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * Holds only a material and an amount, with no item meta as Bukkit's has.
 */
public class ItemStack implements Cloneable {

    private final Material type;
    private int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount);
    }

    @Override
    public String toString() {
        return amount + " " + type;
    }
}
