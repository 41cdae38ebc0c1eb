package org.bukkit.inventory;

import java.util.Arrays;

// Stand-in for Bukkit's PlayerInventory.
public class PlayerInventory {

    private final ItemStack[] contents = new ItemStack[36];

    public ItemStack[] getContents() {
        return contents.clone();
    }

    public void addItem(ItemStack item) {
        // Takes the first empty slot without stacking; throws when full.
        contents[Arrays.asList(contents).indexOf(null)] = item;
    }

    public void clear() {
        Arrays.fill(contents, null);
    }
}
