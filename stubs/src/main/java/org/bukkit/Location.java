package org.bukkit;

// Stand-in for Bukkit's Location.
public record Location(World getWorld) {
}
