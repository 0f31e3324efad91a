// Stand-in for the Bukkit server API, written from its callers in MelreVio and bStats.
package org.bukkit.inventory;

import java.util.HashMap;

/** A player's 36 slots. */
public class PlayerInventory {

    private final ItemStack[] contents = new ItemStack[36];

    /** The first empty slot, or -1 when the inventory is full. */
    public synchronized int firstEmpty() {
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /** Puts each item in the first empty slot; returns those that did not fit, by argument index. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int slot = firstEmpty();
            if (slot == -1) {
                leftover.put(i, items[i]);
            } else {
                contents[slot] = items[i];
            }
        }
        return leftover;
    }

    public synchronized ItemStack[] getContents() {
        return contents.clone();
    }
}
