package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

// Stand-in for Bukkit's Bukkit.
public final class Bukkit {

    public static Server server;

    /**
     * Exact, case-sensitive match only; Bukkit also matches name prefixes.
     */
    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }
}
