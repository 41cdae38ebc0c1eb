package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

// Stand-in for Bukkit's EntityDamageByEntityEvent.
public record EntityDamageByEntityEvent(Entity getDamager, Entity getEntity, boolean isCancelled) {
}
