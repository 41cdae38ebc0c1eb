package org.bukkit;

import org.bukkit.inventory.ItemStack;

// Stand-in for Bukkit's World.
public class World {

    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        // Only prints; unlike Bukkit, no item entity is spawned.
        Bukkit.server.print("[" + name + "] dropped " + item);
    }
}
