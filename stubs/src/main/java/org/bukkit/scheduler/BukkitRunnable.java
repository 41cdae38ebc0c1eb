package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

// Stand-in for Bukkit's BukkitRunnable.
public abstract class BukkitRunnable implements Runnable {

    public JavaPlugin plugin;
    public long nextTick;
    public long period;

    /**
     * No scheduled-twice check and no task returned, unlike Bukkit.
     */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        this.plugin = plugin;
        nextTick = Bukkit.server.ticks + delay;
        this.period = period;
        Bukkit.server.tasks.add(this);
    }
}
